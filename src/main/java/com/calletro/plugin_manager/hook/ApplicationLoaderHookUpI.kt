package com.calletro.plugin_manager.hook

import android.content.Context

/** A plugin that runs at start-up; each call ends by invoking its listener once. */
interface ApplicationLoaderHookUpI {
    fun executeOnStartup(context: Context, listener: () -> Unit)
    fun executeOnApplicationReady(context: Context, listener: () -> Unit)
}
