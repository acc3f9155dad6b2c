package com.calletro.ui.quickbrick.utility

import android.app.Activity
import android.content.Intent

object ActivityEx {
    /** Restarts the app's launch activity in a new task and closes this one. */
    @JvmStatic
    fun hotReload(activity: Activity) {
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        activity.startActivity(Intent.makeRestartActivityTask(launch.component))
        activity.finish()
    }
}
