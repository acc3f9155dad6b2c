/*
 * Collects values into one React Native WritableNativeArray in the order they arrive. It is the
 * array-level IWriter that ReactNativeWriter pushes on beginArray and takes back on endArray.
 */
package com.calletro.reactnative.utils.obj2rn

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray

internal class ArrayWriter : ReactNativeWriter.IWriter {
    private val array: WritableArray = WritableNativeArray()
    override fun get(): Any {
        return array
    }

    /**
     * Arrays have no keys, so a name call here means the caller's begin and end calls are out of
     * step.
     */
    override fun name(name: String) {
        throw IllegalStateException("Cant put name to array")
    }

    override fun put(value: String) {
        array.pushString(value)
    }

    override fun putNull() {
        array.pushNull()
    }

    override fun put(value: Double) {
        array.pushDouble(value)
    }

    override fun put(value: Int) {
        array.pushInt(value)
    }

    override fun put(value: Boolean) {
        array.pushBoolean(value)
    }

    override fun put(value: WritableMap) {
        array.pushMap(value)
    }

    override fun put(value: WritableArray) {
        array.pushArray(value)
    }
}
