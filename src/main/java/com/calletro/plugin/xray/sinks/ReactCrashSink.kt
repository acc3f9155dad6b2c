/*
 * Keeps a bounded history of recent log events. When a JavaScript exception is logged under the
 * QuickBrickManager category, it writes a crash report containing that history to a file in app
 * storage. sendStoredReport() is a separate static step: it uploads the stored file in the
 * background, adds the package and app name, and then deletes the file. There is only one file, so
 * a new crash report replaces any unsent one.
 */
package com.calletro.plugin.xray.sinks

import android.widget.Toast

import com.calletro.util.APDebugUtil
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.OSUtil
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.core.LogLevel
import com.facebook.react.common.JavascriptException

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ReactCrashSink(private var settings: Settings) : ISink {
    companion object{
        const val TAG = "ReactCrashSink"

        private fun getReportFile() = File(AppContext.get().filesDir, "js_crash_report.json")

        /**
         * Does nothing without a token or a stored file. The file is deleted in finally, whether
         * the upload succeeds or parsing, reading or sending fails, so each report is attempted
         * only once.
         */
        fun sendStoredReport(settings: Settings) {
            if (settings.logzIoToken.isNullOrEmpty())
                return
            val dumpFile = getReportFile()
            if (!dumpFile.exists()){
                return
            }
            val context = AppContext.get()
            if (APDebugUtil.getIsInDebugMode()){
                Toast.makeText(context, "Sending stored JS crash report", Toast.LENGTH_SHORT).show()
            }
            APLogger.info(TAG, "Sending stored JS crash report")
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val text = dumpFile.readText()
                    val json = JSONObject(text)
                    json.put("package", OSUtil.getPackageName())
                    json.put("appName", OSUtil.getApplicationName())
                    APLogger.info(TAG, "Sending stored crash report: $text")
                    ReportUploader.send(
                        url = ReportUploader.buildUrl(null, settings.logzIoToken),
                        reportData = json.toString(),
                    )
                } catch (e: JSONException) {
                    APLogger.error(TAG, "Failed to parse stored crash report", e)
                } catch (e: IOException) {
                    APLogger.error(TAG, "Failed to read crash report from disk", e)
                } catch (e: Exception) {
                    APLogger.error(TAG, "Failed to send crash report", e)
                } finally {
                    dumpFile.delete()
                }
            }
        }
    }

    /**
     * A maxHistoryEvents of zero or less turns history off, and historyLevel sets the lowest level
     * kept.
     */
    data class Settings(
        val maxHistoryEvents: Int = 30,
        val historyLevel: LogLevel = LogLevel.debug,
        val logzIoToken: String? = null,
    )

    private val eventHistory = arrayListOf<Event>()

    fun saveReport(data: JSONObject) {
        try {
            getReportFile().writeText(data.toString())
        } catch (e: IOException) {
            APLogger.error(TAG, "Failed to save crash report to disk", e)
        }
    }

    /**
     * The history is copied under its lock, so concurrent log() calls can't change it while it is
     * serialized. Extra data that isn't valid JSON is left out, and the report is still saved.
     */
    fun reportJsException(e: JavascriptException) {
        val context = AppContext.get()
        val data = JSONObject()
        data.put("message", e.message)
        data.put("timestamp", System.currentTimeMillis())
        data.put("versionName", OSUtil.getAppVersion(context))
        data.put("versionCode", OSUtil.getAppVersionCode(context))
        data.put("events", synchronized(eventHistory) {
            JSONArray(eventHistory.map { it.message })
        })
        e.extraDataAsJson?.let {
            try {
                data.put("extraInfo", JSONObject(it))
            } catch (e: JSONException) {
                APLogger.error(TAG, "Failed to parse extraDataAsJson json", e)
            }
        }
        saveReport(data)
    }

    override fun log(event: Event) {
        val ex = event.exception

        // The crash event is reported instead of being added to the history.
        if (event.category == "QuickBrickManager" && ex is JavascriptException) {
            reportJsException(ex)
            return
        }

        if (settings.maxHistoryEvents <= 0 || event.level < settings.historyLevel.level) return

        synchronized(eventHistory) {
            // Trims the history to one below the limit before adding. With the default of 30 and a
            // full history, the oldest event is dropped and the new one becomes the 30th.
            while (eventHistory.size >= settings.maxHistoryEvents)
                eventHistory.removeAt(0)
            eventHistory.add(event)
        }
    }
}
