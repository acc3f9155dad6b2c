/*
 * Sets the theme plugin's background color and attaches a session tracker, then runs three steps
 * in strict order. The steps are the consent plugins, the start-up hooks with false, and the same
 * hooks with true. Each step starts only when the previous one completes. An error in any step
 * skips the rest and is logged. When all steps succeed, the app_presented milestone is recorded.
 */
package com.calletro.ui

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import analytics.Analytics
import androidx.appcompat.app.AppCompatActivity
import com.calletro.plugin_manager.PluginManager
import com.calletro.ui.utils.SessionTracker
import com.calletro.ui.utils.ThemePlugin
import com.calletro.ui.utils.getConsentPlugins
import com.calletro.ui.utils.getStartupHookPlugins
import com.calletro.ui.utils.runAppHooks
import com.calletro.ui.utils.runConsent
import com.calletro.util.APLogger
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable

/** The launcher: themed by the default_theme plugin; runs consent, then the start-up hooks. */
class LaunchActivity : AppCompatActivity() {
    private var startup: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemePlugin.instance()?.getBackgroundColor()?.let { window.setBackgroundDrawable(ColorDrawable(it)) }
        lifecycle.addObserver(SessionTracker(this))

        val pluginManager = PluginManager.getInstance()
        // Fetched once, so both hook passes run the same list.
        val hooks = pluginManager.getStartupHookPlugins()
        // With no scheduler set, each step's body runs on the subscribing thread when it is
        // reached, so consent starts inside onCreate.
        startup = Completable.create { runConsent(this, pluginManager.getConsentPlugins(), it) }
            .andThen(Completable.create { runAppHooks(this, hooks, it, false) })
            .andThen(Completable.create { runAppHooks(this, hooks, it, true) })
            .subscribe(
                { Analytics.onMilestone("app_presented") },
                { APLogger.error(TAG, "Start-up stopped", it) },
            )
    }

    override fun onDestroy() {
        // Disposing ends the chain, so later steps don't start and neither the milestone nor the
        // error is reported after destruction.
        startup?.dispose()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "LaunchActivity"
    }
}
