/*
 * Answers questions about the installed app and the device from the app's Context, its package
 * manager and Build fields; the TV and tablet checks read the current resource configuration.
 */
package com.calletro.util

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

object OSUtil {
    /**
     * A getter, so each call reads AppContext again; AppContext.set must have run before any
     * method here that uses it.
     */
    private val context get() = AppContext.get()

    @JvmStatic
    fun getPackageName(): String = context.packageName

    @JvmStatic
    fun getApplicationName(): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    @JvmStatic
    fun getAppVersion(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName

    @JvmStatic
    fun getAppVersionCode(context: Context): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL

    @JvmStatic
    fun getAPIVersion(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun isTv(): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

    @JvmStatic
    fun isTablet(): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    /**
     * Truncates toward zero: 3 dp at density 2.625 gives 7.875, returned as 7.
     */
    @JvmStatic
    fun convertDPToPixels(dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()
}
