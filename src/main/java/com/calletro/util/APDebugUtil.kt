/*
 * Tells whether the app is flagged debuggable in its application info.
 */
package com.calletro.util

import android.content.pm.ApplicationInfo

object APDebugUtil {
    @JvmStatic
    fun getIsInDebugMode(): Boolean = AppContext.get().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
