/*
 * Builds the crash-report upload URL and posts report JSON through the shared general HTTP client,
 * returning the client's response string.
 */
package com.calletro.plugin.xray.sinks

import com.calletro.debugging.DebugFeatures
import com.calletro.di.component.ComponentHolder

/** Uploads crash reports; the default address is the "crash_report_url" debug setting. */
object ReportUploader {
    const val URL_SETTING = "crash_report_url"
    private const val DEFAULT_URL = "https://listener.example/"

    /**
     * An explicit base wins, then the debug setting, then the default; a null token is written as
     * "token=null".
     */
    fun buildUrl(base: String?, token: String?): String =
        "${base ?: DebugFeatures.getStringValue(URL_SETTING) ?: DEFAULT_URL}?token=$token&type=js_crash"

    fun send(url: String, reportData: String): String =
        ComponentHolder.getInstance().getAppComponent().getGeneralHttpClient()
            .doPost(url, reportData, mapOf("Content-Type" to "application/json"))
}
