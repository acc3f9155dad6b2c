/*
 * Turns values received from React Native back into Kotlin or Java objects. Strings, numbers and
 * booleans are returned as given. ReadableMap and ReadableArray values are first copied into a
 * Gson JSON tree by mapToJson and arrayToJson, which call each other for nested values. The Gson
 * from SerializationUtils then binds that tree to the requested class.
 */
package com.calletro.reactnative.utils.obj2rn

import com.calletro.util.serialization.SerializationUtils
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject

object ReactNativeDeserializer {
    @JvmStatic
    fun <T> fromRN(o: Any?, classOfT: Class<T>): T? {
        if (o == null)
            return null
        // Only boxed types match here, for example Int::class.javaObjectType is java.lang.Integer;
        // the generic cast is not checked at runtime, so o is handed back without conversion.
        when (classOfT) {
            String::class.java,
            Int::class.javaObjectType, Long::class.javaObjectType,
            Double::class.javaObjectType, Float::class.javaObjectType,
            Boolean::class.javaObjectType -> {
                return (o as T)
            }
        }
        if (o is ReadableArray)
            return deserializeArray(o, classOfT)
        if (o is ReadableMap) {
            return deserializeMap(o, classOfT)
        }
        // Any other input ends here, such as a String when a data class is requested.
        throw IllegalArgumentException("Unsupported type ${o::class.java.name}")
    }

    @JvmStatic
    inline fun <reified T> fromRN(o: Any?): T? {
        return fromRN(o, T::class.java)
    }

    @JvmStatic
    fun <T> deserializeMap(obj: ReadableMap, classOfT: Class<T>): T {
        val jobj = mapToJson(obj)
        return SerializationUtils.getGson().fromJson(jobj, classOfT)
    }

    @JvmStatic
    fun <T> deserializeArray(obj: ReadableArray, classOfT: Class<T>): T {
        val jobj = arrayToJson(obj)
        return SerializationUtils.getGson().fromJson(jobj, classOfT)
    }

    @JvmStatic
    fun arrayToJson(array: ReadableArray?): JsonArray? {
        if (array == null)
            return null
        val result = JsonArray()
        for (i in 0 until array.size()) {
            when (array.getType(i)) {
                ReadableType.Null -> result.add(JsonNull.INSTANCE)
                ReadableType.Boolean -> result.add(array.getBoolean(i))
                // React Native exposes one number type, so every number becomes a double, for
                // example 3 arrives as 3.0, and the target field's Gson mapping decides any
                // narrowing.
                ReadableType.Number -> result.add(array.getDouble(i))
                ReadableType.String -> result.add(array.getString(i))
                ReadableType.Map -> result.add(mapToJson(array.getMap(i)))
                ReadableType.Array -> result.add(arrayToJson(array.getArray(i)))
            }
        }
        return result
    }

    @JvmStatic
    fun mapToJson(map: ReadableMap?): JsonObject? {
        if (map == null)
            return null
        val result = JsonObject()
        // The takeIf turns an empty map into an empty JsonObject without entering the loop.
        map.keySetIterator().takeIf { it.hasNextKey() }?.apply {
            while (hasNextKey()) {
                val key = nextKey()
                when (map.getType(key)) {
                    ReadableType.Null -> result.add(key, JsonNull.INSTANCE)
                    ReadableType.Boolean -> result.addProperty(key, map.getBoolean(key))
                    ReadableType.Number -> result.addProperty(key, map.getDouble(key))
                    ReadableType.String -> result.addProperty(key, map.getString(key))
                    ReadableType.Map -> result.add(key, mapToJson(map.getMap(key)))
                    ReadableType.Array -> result.add(key, arrayToJson(map.getArray(key)))
                }
            }
        }
        return result
    }
}
