package com.calletro.util.serialization

import com.google.gson.Gson

/** The app's one shared Gson. */
object SerializationUtils {
    private val gson = Gson()

    @JvmStatic
    fun getGson(): Gson = gson
}
