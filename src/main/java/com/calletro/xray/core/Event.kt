package com.calletro.xray.core

/** One logged X-Ray event. The exception stays out of the JSON sent to remote sinks. */
class Event(
    val subsystem: String,
    val category: String,
    val level: Int,
    val message: String,
    @Transient val exception: Throwable? = null,
    val data: Map<String, Any>? = null,
    val context: Map<String, Any>? = null,
) {
    override fun toString(): String =
        "${LogLevel.values().getOrNull(level) ?: level} $subsystem/$category: $message"
}
