package com.calletro.util

import android.util.Log
import com.calletro.xray.core.LogLevel
import logging.Logger

/**
 * The app's log: each entry goes to logcat and, as an X-Ray event whose category is the tag, to
 * every X-Ray sink.
 */
object APLogger {
    private val logger = Logger.get("App")

    @JvmStatic
    fun getLogger(): APLogger = this

    @JvmStatic
    @JvmOverloads
    fun debug(tag: String, message: String, data: Map<String, Any?>? = null) =
        log(LogLevel.debug, tag, message, null, data)

    @JvmStatic
    fun info(tag: String, message: String) = log(LogLevel.info, tag, message)

    @JvmStatic
    fun warn(tag: String, message: String) = log(LogLevel.warning, tag, message)

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String, throwable: Throwable? = null) =
        log(LogLevel.error, tag, message, throwable)

    private fun log(level: LogLevel, tag: String, message: String, throwable: Throwable? = null, data: Map<String, Any?>? = null) {
        // LogLevel follows logcat's order, from VERBOSE up.
        Log.println(Log.VERBOSE + level.ordinal, tag, throwable?.let { "$message\n${Log.getStackTraceString(it)}" } ?: message)
        @Suppress("UNCHECKED_CAST")
        logger.event(tag, level)
            .exception(throwable)
            .data(data?.filterValues { it != null } as Map<String, Any>?)
            .message(message)
    }
}
