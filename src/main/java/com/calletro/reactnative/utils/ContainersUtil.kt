/*
 * Converts plain Kotlin maps and lists into React Native writable maps and arrays, choosing the
 * entry type from each value's runtime type. The two overloads call each other for nested
 * containers.
 */
package com.calletro.reactnative.utils

import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap

/** Plain maps and lists to bridge containers; nested maps and lists are converted too. */
object ContainersUtil {
    @JvmStatic
    fun toRN(map: Map<String, *>): WritableNativeMap = WritableNativeMap().apply {
        for ((key, value) in map) {
            // Every Number is stored as a double, so a Long above 2^53 loses precision. Nested map
            // keys become their toString, and any other value, such as an enum, is stored as its
            // toString.
            when (value) {
                null -> putNull(key)
                is Boolean -> putBoolean(key, value)
                is Number -> putDouble(key, value.toDouble())
                is Map<*, *> -> putMap(key, toRN(value.mapKeys { it.key.toString() }))
                is List<*> -> putArray(key, toRN(value))
                else -> putString(key, value.toString())
            }
        }
    }

    @JvmStatic
    fun toRN(list: List<*>): WritableNativeArray = WritableNativeArray().apply {
        for (value in list) {
            // Same mapping as for map values; a null is pushed in place, which keeps later
            // elements at their positions.
            when (value) {
                null -> pushNull()
                is Boolean -> pushBoolean(value)
                is Number -> pushDouble(value.toDouble())
                is Map<*, *> -> pushMap(toRN(value.mapKeys { it.key.toString() }))
                is List<*> -> pushArray(toRN(value))
                else -> pushString(value.toString())
            }
        }
    }
}
