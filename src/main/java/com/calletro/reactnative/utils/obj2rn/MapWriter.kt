/*
 * Builds one WritableNativeMap from alternating name and put calls, as the object-level IWriter
 * that ReactNativeWriter pushes on beginObject. A name is held until the next put uses it, so each
 * key pairs with exactly one value.
 */
package com.calletro.reactnative.utils.obj2rn

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap

internal class MapWriter : ReactNativeWriter.IWriter {
    private var pendingName: String? = null
    private val map: WritableMap = WritableNativeMap()

    /**
     * Returns and clears the held key; with no key held the !! throws NullPointerException, so a
     * put without a name before it fails.
     */
    private fun takePendingName(): String {
        return pendingName!!.also {
            pendingName = null
        }
    }

    override fun get(): Any {
        if (pendingName != null)
            throw IllegalStateException("Map object is not closed")
        return map
    }

    override fun name(name: String) {
        // Two names in a row would lose the first key, so the second is refused.
        if (pendingName != null)
            throw IllegalStateException("Another name is pending")
        pendingName = name
    }

    override fun put(value: String) {
        map.putString(takePendingName(), value)
    }

    override fun putNull() {
        map.putNull(takePendingName())
    }

    override fun put(value: Double) {
        map.putDouble(takePendingName(), value)
    }

    override fun put(value: Int) {
        map.putInt(takePendingName(), value)
    }

    override fun put(value: Boolean) {
        map.putBoolean(takePendingName(), value)
    }

    override fun put(value: WritableMap) {
        map.putMap(takePendingName(), value)
    }

    override fun put(value: WritableArray) {
        map.putArray(takePendingName(), value)
    }
}
