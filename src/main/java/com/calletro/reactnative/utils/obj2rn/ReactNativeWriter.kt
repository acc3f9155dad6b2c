/*
 * Acts as a Gson JsonWriter that builds React Native WritableMap and WritableArray values instead
 * of JSON text. Each beginObject or beginArray pushes a MapWriter or ArrayWriter, and names and
 * values go to the writer on top of the stack. Each endObject or endArray pops the top writer,
 * checks that it matches, and passes the finished container to its parent. At the outermost level
 * it stores the container as the result instead, and get() returns that result once every
 * container is closed.
 */
package com.calletro.reactnative.utils.obj2rn

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.io.Writer
import java.util.Stack

class ReactNativeWriter : BoxedBooleanJsonWriter(discardWriter) {
    companion object {
        // Values are collected on the writer stack; the underlying text output must never be used
        private val discardWriter: Writer = object : Writer() {
            // Any write, flush or close that reaches the text output throws, so a JsonWriter path
            // not overridden here fails loudly instead of emitting text.
            override fun close() {
                throw AssertionError()
            }

            override fun flush() {
                throw AssertionError()
            }

            override fun write(buffer: CharArray, offset: Int, length: Int) {
                throw AssertionError()
            }
        }
    }

    private var result: Any? = null
    private val writerStack = Stack<IWriter>()
    /**
     * Stack adds to the end of its list, so last() is the current top. On an empty stack it throws
     * NoSuchElementException, so a top-level primitive or nullValue outside any container fails
     * this way.
     */
    private fun peekWriter(): IWriter {
        return writerStack.last()
    }

    override fun beginArray(): JsonWriter {
        writerStack.push(ArrayWriter())
        return this
    }

    override fun beginObject(): JsonWriter {
        writerStack.push(MapWriter())
        return this
    }

    @Throws(IOException::class)
    override fun close() {
        if (!writerStack.isEmpty()) {
            throw IOException("Incomplete serialization")
        }
    }

    override fun endArray(): JsonWriter {
        check(!writerStack.isEmpty())
        // The writer is popped before its type is checked, so a mismatched endArray throws and
        // leaves the stack one level shorter.
        when (val writer = writerStack.pop()) {
            is ArrayWriter -> {
                if (!writerStack.isEmpty()) {
                    peekWriter().put(writer.get() as WritableArray)
                } else {
                    // Each completed top-level container overwrites result, so after several of
                    // them only the last is kept.
                    result = writer.get()
                }
            }
            else -> {
                throw IllegalStateException()
            }
        }
        return this
    }

    override fun endObject(): JsonWriter {
        check(!writerStack.isEmpty())
        when (val writer = writerStack.pop()) {
            is MapWriter -> {
                if (!writerStack.isEmpty()) {
                    peekWriter().put(writer.get() as WritableMap)
                } else {
                    result = writer.get()
                }
            }
            else -> {
                throw IllegalStateException()
            }
        }
        return this
    }

    override fun flush() {}
    fun get(): Any? {
        check(writerStack.isEmpty()) { "Expected empty stack but was ${writerStack.size}" }
        return result
    }

    override fun name(name: String): JsonWriter {
        check(!writerStack.isEmpty())
        peekWriter().name(name)
        return this
    }

    override fun nullValue(): JsonWriter {
        peekWriter().putNull()
        return this
    }

    override fun value(s: String?): JsonWriter {
        if (s == null)
            return nullValue()
        peekWriter().put(s)
        return this
    }

    override fun value(b: Boolean?): JsonWriter {
        if (b == null)
            return nullValue()
        peekWriter().put(b)
        return this
    }

    @Throws(IOException::class)
    override fun value(d: Double): JsonWriter {
        require(!d.isNaN() && !d.isInfinite()) { "RN forbids NaN and infinities: $d" }
        peekWriter().put(d)
        return this
    }

    /**
     * Longs beyond 2^53 in magnitude can round, for example 9007199254740993 becomes
     * 9007199254740992.
     */
    override fun value(l: Long): JsonWriter {
        // Sent as double, like every JS number, so values beyond Int's range keep their sign.
        peekWriter().put(l.toDouble())
        return this
    }

    override fun value(number: Number?): JsonWriter {
        if (number == null) return nullValue()
        return value(number.toDouble())
    }

    interface IWriter {
        fun get(): Any
        fun name(name: String)
        fun put(value: String)
        fun putNull()
        fun put(value: Double)
        fun put(value: Int)
        fun put(value: Boolean)
        fun put(value: WritableMap)
        fun put(value: WritableArray)
    }
}
