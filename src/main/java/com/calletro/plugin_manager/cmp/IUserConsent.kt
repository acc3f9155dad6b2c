package com.calletro.plugin_manager.cmp

import android.app.Activity

/** A plugin that asks the user's consent before the app starts. */
interface IUserConsent {
    interface IListener {
        fun onComplete()
        fun onError(error: String, e: Throwable?)
    }

    fun presentStartupNotice(activity: Activity, listener: IListener)
}
