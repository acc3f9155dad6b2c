/*
 * Sends each named event to the app log at info level, under the tag AnalyticsAgentUtil, and can
 * also show the name as a toast. The toast level is kept on the one shared instance.
 */
package com.calletro.analytics

import android.widget.Toast
import com.calletro.util.APLogger
import com.calletro.util.AppContext

/** Logs analytics events; a debug toast names each one unless the toast level is none. */
class AnalyticsAgentUtil private constructor() {
    enum class ToastLevel { none, short, long }

    /**
     * Starts at none, so no toast appears until setToastLevel changes it.
     */
    private var toastLevel = ToastLevel.none

    fun getToastLevel(): ToastLevel = toastLevel

    fun setToastLevel(level: ToastLevel) {
        toastLevel = level
    }

    companion object {
        private val instance = AnalyticsAgentUtil()

        @JvmStatic
        fun getInstance(): AnalyticsAgentUtil = instance

        @JvmStatic
        fun logEvent(name: String) {
            APLogger.info("AnalyticsAgentUtil", "Event: $name")
            // Read from the shared instance, so setToastLevel on getInstance() governs every later
            // logEvent call.
            val level = instance.toastLevel
            if (level != ToastLevel.none) {
                Toast.makeText(AppContext.get(), name, if (level == ToastLevel.long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
            }
        }
    }
}
