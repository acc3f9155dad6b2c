/*
 * Checks each logged event against size limits and reports oversized ones as new events through
 * its own logger. A message longer than 2 KB characters, or a data or context map whose Gson JSON
 * is longer than 16 KB characters, triggers one warning event each. Any exception raised while
 * checking is caught and written to Android Log, not passed back to the caller of log.
 */
package com.calletro.plugin.xray.sinks

import logging.Logger
import android.util.Log
import com.calletro.debugging.DebugFeatures
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.core.LogLevel
import com.calletro.util.serialization.SerializationUtils

class ValidationSink : ISink {

    companion object {
        const val TAG = "ValidationSink"
        /**
         * Compared with the character length of the JSON text, so 16 * 1024 = 16384 characters; a
         * map serializing to 20000 characters is reported.
         */
        const val PAYLOAD_SIZE_THRESHOLD = 16 * 1024
        /**
         * 2 * 1024 = 2048 characters of message text; a 3000-character message is reported and a
         * 2048-character one is not.
         */
        const val MESSAGE_SIZE_THRESHOLD = 2 * 1024

        /**
         * Reads the flag under the same key that registerSizeValidationFlag registers; log does
         * not consult it, so whether validation runs depends on callers of this method.
         */
        fun isSizeValidationEnabled(): Boolean {
            return DebugFeatures.isFeatureFlagEnabled("enable_log_messages_size_validation")
        }

        fun registerSizeValidationFlag() {
            DebugFeatures.registerFeatureFlag(
                DebugFeatures.FeatureFlag(
                    "enable_log_messages_size_validation",
                    TAG,
                    "Warn when log messages or data size is larger than recommended thresholds (requires restart)",
                    true
                )
            )
        }
    }

    private val logger = Logger.get("ValidationSink")

    override fun log(event: Event) {
        // skip this sink's own events and events at warning level or above
        if (event.subsystem == TAG || event.level >= LogLevel.warning.level) return

        try {
            // 1. message length
            if (event.message.length > MESSAGE_SIZE_THRESHOLD) {
                // The report embeds the full oversized message, so the new event is itself long,
                // but the subsystem check above keeps it from being validated again.
                logger.event(TAG).message(
                    "Event '${event.message}' message size ${event.message.length} " +
                            "is larger than threshold ${MESSAGE_SIZE_THRESHOLD} " +
                            "and will cause readability issues"
                )
            }

            // 2. data and context payload size
            event.data?.let { checkPayloadSize(it, event, "data") }
            // Each map goes through its own try block, so a data map that fails to serialize does
            // not stop the context check.
            event.context?.let { checkPayloadSize(it, event, "context") }
        } catch (e: Exception) {
            // Catches failures from the message check or the logger call and keeps them away from
            // the caller.
            Log.e(TAG, "Failed to validate event '${event.message}'", e)
        }
    }

    private fun checkPayloadSize(map: Map<String, Any>, event: Event, label: String) {
        try {
            // Length of the JSON string, counted in characters.
            val bytes = SerializationUtils.getGson().toJson(map).length
            if (bytes > PAYLOAD_SIZE_THRESHOLD) {
                logger.event(TAG).message(
                    "Event '${event.message}' $label size $bytes " +
                            "is larger than threshold ${PAYLOAD_SIZE_THRESHOLD} " +
                            "and will cause performance issues"
                )
            }
        } catch (e: Exception) {
            Log.e(
                TAG,
                "Failed to serialize event property $label '${event.message}' for validation", e
            )
        }
    }

}
