/*
 * Lifecycle observer that decides on resume whether the user has been away long enough to start a
 * new analytics session. onPause stamps the time, and onResume compares the elapsed time against
 * two thresholds.
 */
package com.calletro.ui.utils

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.ui.quickbrick.utility.ActivityEx
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import analytics.Analytics

class SessionTracker(private val activity: Activity) : DefaultLifecycleObserver {
    companion object {
        private const val TAG = "SessionTracker"
        /**
         * 30 minutes is 1,800,000 ms, and the restart timeout of 12 hours is 43,200,000 ms.
         */
        private const val NEW_SESSION_TIMEOUT = 30 * 60 * 1000L
        private const val RESTART_APP_TIMEOUT = 12 * 60 * 60 * 1000L
    }

    /**
     * Zero means no pause has been seen yet, so a resume before any pause does nothing.
     */
    private var pausedAt: Long = 0

    override fun onPause(owner: LifecycleOwner) {
        pausedAt = System.currentTimeMillis()
    }

    override fun onResume(owner: LifecycleOwner) {
        if (pausedAt != 0L) {
            val now = System.currentTimeMillis()
            if (pausedAt + NEW_SESSION_TIMEOUT <= now) {
                // Only TV devices hot-reload. Elsewhere, even a 13-hour absence just starts a new
                // session. The session check uses <= but the restart check uses <.
                if (OSUtil.isTv() && pausedAt + RESTART_APP_TIMEOUT < now) {
                    APLogger.info(TAG, "App spent more that 12 h in background and will be restarted")
                    ActivityEx.hotReload(activity)
                } else {
                    Analytics.startSession()
                    APLogger.info(TAG, "New UI session started after returning from background state")
                    AnalyticsAgentUtil.logEvent("launch_app")
                }
            }
        }
    }
}
