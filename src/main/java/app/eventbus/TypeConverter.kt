/*
 * Converts one event value among Gson JsonElement trees, React Native ReadableMap or ReadableArray
 * values, and plain Java classes. convert chooses by target class: React targets go through
 * toNativeValue, JSON targets through toJsonElement, and the rest through convertFallback, which
 * casts, deserializes, or round-trips through a JSON tree with a logged warning. When value is
 * null, convert and these helpers return null through withValue. The first JSON tree and each Gson
 * result per target class are cached under locks.
 */
package app.eventbus

import android.util.Log
import com.calletro.reactnative.utils.obj2rn.ReactNativeDeserializer
import com.calletro.reactnative.utils.obj2rn.ReactNativeSerializer
import com.calletro.reactnative.utils.obj2rn.ReactNativeWriter
import com.calletro.util.serialization.SerializationUtils
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import java.util.LinkedHashMap

open class TypeConverter<T>(val value: T) {

    companion object {
        val gson: Gson = GsonBuilder().create()

        internal fun <T> isJsonElementClass(cls: Class<T>): Boolean {
            return JsonElement::class.java.isAssignableFrom(cls)
        }

        internal fun <T> isReactClass(cls: Class<T>): Boolean {
            return ReadableMap::class.java.isAssignableFrom(cls) ||
                    ReadableArray::class.java.isAssignableFrom(cls)
        }
    }

    /**
     * Set by the first toJsonTree call and reused afterwards, guarded by the instance lock.
     */
    private var cachedJson: JsonElement? = null
    private val convertedCache = LinkedHashMap<Class<*>, Any>()

    fun toJsonElement(): JsonElement? {
        withValue { it ->
            return when {
                // An existing JsonElement is returned as is, React containers go through the
                // deserializer, and anything else is serialized by Gson.
                isJsonElementClass(it::class.java) -> {
                    it as JsonElement
                }
                ReadableMap::class.java.isAssignableFrom(it::class.java) -> {
                    ReactNativeDeserializer.mapToJson(it as ReadableMap)
                }
                ReadableArray::class.java.isAssignableFrom(it::class.java) -> {
                    ReactNativeDeserializer.arrayToJson(it as ReadableArray)
                }
                else -> {
                    toJsonTree(it)
                }
            }
        }
        return null
    }

    fun toNativeValue(): Any? {
        withValue { it ->
            return when {
                // React containers already are native and pass through unchanged; a JsonElement is
                // streamed into a React writer; other values go through the serializer.
                isReactClass(it::class.java) -> {
                    value
                }
                isJsonElementClass(it::class.java) -> {
                    jsonToReact(it as JsonElement)
                }
                else -> {
                    toReactNative(value)
                }
            }
        }
        return null
    }

    private fun <R : Any> convertFallback(c: Class<R>): R? {
        withValue { it ->
            return when {
                // A direct cast wins when the value already is an instance of the target, such as
                // a String asked for as CharSequence.
                c.isAssignableFrom(it::class.java) -> {
                    c.cast(it)
                }
                isJsonElementClass(it::class.java) -> {
                    fromJson(it as JsonElement, c)
                }
                isReactClass(it::class.java) -> {
                    ReactNativeDeserializer.fromRN(it, c)
                }
                else -> {
                    convertWithWarning(it, c)
                }
            }
        }
        return null
    }

    private fun <R : Any> convertWithWarning(o: Any, c: Class<R>): R {
        Log.w(
                "TypeConverter", "Event Java type was changed from " +
                "${o::class.java.canonicalName} to ${c.canonicalName}")
        // Round-trips through a JSON tree, so Gson maps fields by name between the two classes.
        return fromJson(toJsonTree(o), c)
    }

    fun <R : Any> convert(targetType: Class<R>): R? {
        return withValue { when {
            // The target class, not the value, picks the route here; the value's class is checked
            // only inside each route.
            isReactClass(targetType) -> {
                toNativeValue() as R
            }
            isJsonElementClass(targetType) -> {
                toJsonElement() as R
            }
            else -> {
                convertFallback(targetType)
            }
        }}
    }

    // Runs the block with the non-null value, or yields null when there is no value
    private inline fun <R> withValue(block: (Any) -> R): R? {
        val current = value ?: return null
        return block(current)
    }

    fun toJsonTree(o: Any): JsonElement {
        synchronized(this) {
            if (cachedJson == null) {
                // Uses the runtime class so subclass fields are serialized too.
                cachedJson = gson.toJsonTree(o, o::class.java)
            }
            return cachedJson!!
        }
    }

    fun toReactNative(o: T): Any {
        return ReactNativeSerializer.toRN(o)!!
    }

    // Converted results are cached per target class
    fun <R : Any> fromJson(element: JsonElement, c: Class<R>): R {
        synchronized(convertedCache) {
            // On a miss Gson parses element and stores the result; later calls for the same class
            // return that stored instance.
            return (convertedCache[c] ?: run {
                val result = gson.fromJson(element, c) as Any
                convertedCache[c] = result
                result
            }) as R
        }
    }

    fun jsonToReact(element: JsonElement): Any {
        val writer = ReactNativeWriter()
        // Gson streams the tree into the writer, which assembles the React value returned by get.
        SerializationUtils.getGson().toJson(element, writer)
        return writer.get()!!
    }

}
