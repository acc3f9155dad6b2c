/*
 * Contract for one plugin step, which signals the end of its work through onComplete or onError.
 */
package com.calletro.ui.utils

import com.calletro.plugin_manager.PluginManager

internal fun interface HookCallback {
    fun call(
        plugin: PluginManager.InitiatedPlugin,
        onComplete: () -> Unit,
        onError: (String, Throwable?) -> Unit
    )
}
