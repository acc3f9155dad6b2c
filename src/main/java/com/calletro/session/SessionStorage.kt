package com.calletro.session

import java.util.concurrent.ConcurrentHashMap

/** Values that last for the app's process, such as the session ID. */
object SessionStorage {
    private val values = ConcurrentHashMap<String, String>()

    @JvmStatic
    fun get(key: String): String? = values[key]

    @JvmStatic
    fun set(key: String, value: String) {
        values[key] = value
    }
}
