package reports

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object LogReportSender {
    /** Offers the file to the apps that take one (ACTION_SEND), through the app's FileProvider. */
    fun sendLogReport(activity: Activity, file: File) {
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, file.name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, file.name))
    }
}
