package helpers

import android.app.Activity
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import reports.LogReportSender
import java.io.File

object ExportManager {
    val gson: Gson = GsonBuilder().setPrettyPrinting().serializeNulls().create()

    /** Writes the JSON to a file and offers it to the apps that take one. */
    fun shareAsFile(activity: Activity, json: String) {
        val file = File(activity.cacheDir, "storages_export.json").apply { writeText(json) }
        LogReportSender.sendLogReport(activity, file)
    }

    fun copyToClipboard(activity: Activity, json: String) = ClipboardHelper.copyToClipboard(activity, json, "Storages")
}
