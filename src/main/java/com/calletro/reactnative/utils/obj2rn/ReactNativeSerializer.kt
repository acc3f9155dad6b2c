package com.calletro.reactnative.utils.obj2rn

import com.calletro.util.serialization.SerializationUtils

object ReactNativeSerializer {
    /**
     * Scalars are returned as they are; objects, maps and lists are written through the shared
     * Gson into bridge maps and arrays.
     */
    @JvmStatic
    fun toRN(o: Any?): Any? {
        if (o == null || o is String || o is Number || o is Boolean) return o
        val writer = ReactNativeWriter()
        SerializationUtils.getGson().toJson(o, o.javaClass, writer)
        return writer.get()
    }
}
