/*
 * Runs plugin hooks one after another on the UI thread and reports the whole chain through an
 * RxJava CompletableEmitter. Each queued hook receives a continue callback and an error callback.
 * Calling continue polls the next hook, so a hook that calls neither stalls the chain. runAppHooks
 * and runConsent wrap each plugin with callPlugin, which records analytics when the hook starts
 * and its duration when it succeeds.
 */
package com.calletro.ui.utils

import android.app.Activity
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.cmp.IUserConsent
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import io.reactivex.rxjava3.core.CompletableEmitter
import analytics.Analytics
import java.util.ArrayDeque

class HookExecutor(
    private val activity: Activity,
    private val hooks: ArrayDeque<(() -> Unit, (String, Throwable?) -> Unit) -> Unit>,
    private val onComplete: CompletableEmitter
) {

    init {
        // Constructing a HookExecutor immediately runs the first hook, because there is no
        // separate start call.
        next()
    }

    private fun next() {
        val hook = hooks.poll()
        if (hook != null) {
            activity.runOnUiThread { hook(::next, ::onError) }
        } else {
            // An empty queue completes the emitter at once, and so does an empty hook list.
            onComplete.onComplete()
        }
    }

    private fun onError(s: String, t: Throwable?) {
        // No further hooks are polled after an error, so the remaining queued hooks do not run.
        onComplete.onError(t ?: RuntimeException(s))
    }
}

private fun callPlugin(
    plugin: PluginManager.InitiatedPlugin,
    callback: HookCallback,
    hookType: String
): (() -> Unit, (String, Throwable?) -> Unit) -> Unit = { onComplete, onError ->
    val fields = mapOf("plugin_id" to plugin.plugin.identifier, "hook_type" to hookType)
    val start = System.currentTimeMillis()
    Analytics.record("hook_started", fields, start)
    callback.call(
        plugin,
        {
            val stop = System.currentTimeMillis()
            // Duration is in milliseconds as a string, so a start of 1000 and a stop of 1250 give
            // "250". Failures pass straight to onError and skip this milestone.
            Analytics.onMilestone(
                "hook_ended",
                fields + mapOf("hook_duration" to (stop - start).toString())
            )
            onComplete()
        },
        onError
    )
}

internal fun runAppHooks(
    activity: Activity,
    hooks: List<PluginManager.InitiatedPlugin>,
    onComplete: CompletableEmitter,
    post: Boolean
) {
    // The error callback is ignored here, so app hooks advance the chain only by completing.
    val callback: HookCallback = HookCallback { plugin, _onComplete, _ ->
        val hook = plugin.instance as ApplicationLoaderHookUpI
        if (post) {
            hook.executeOnApplicationReady(activity) { _onComplete() }
        } else {
            hook.executeOnStartup(activity) { _onComplete() }
        }
    }

    val hookType = if (post) "post" else "pre"
    HookExecutor(activity, ArrayDeque(hooks.map { callPlugin(it, callback, hookType) }), onComplete)
}

internal fun runConsent(
    activity: Activity,
    hooks: List<PluginManager.InitiatedPlugin>,
    onComplete: CompletableEmitter
) {
    val caller: HookCallback = HookCallback { plugin, _onComplete, onError ->
        (plugin.instance as IUserConsent).presentStartupNotice(
            activity,
            object : IUserConsent.IListener {
                override fun onComplete() {
                    _onComplete()
                }

                override fun onError(error: String, e: Throwable?) {
                    onError.invoke(error, e)
                }
            })
    }

    // Consent steps are tagged "post" in analytics.
    HookExecutor(activity, ArrayDeque(hooks.map { callPlugin(it, caller, "post") }), onComplete)
}
