package com.calletro.util

import android.content.Context

/** The application context, kept by the Application when it starts. */
object AppContext {
    private lateinit var context: Context

    @JvmStatic
    fun get(): Context = context

    @JvmStatic
    fun set(context: Context) {
        this.context = context.applicationContext
    }
}
