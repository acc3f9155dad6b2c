/*
 * Reads background colors from the configuration of the plugin registered as "default_theme". It
 * returns null when the plugin, the key or a parsable value is missing.
 */
package com.calletro.ui.utils

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.APLogger
import com.calletro.util.OSUtil

internal class ThemePlugin(private val plugin: Plugin) {

    companion object {
        private const val TAG = "ThemePlugin"
        private const val APP_BACKGROUND_COLOR = "app_background_color"
        private const val TABLET_APP_BACKGROUND_COLOR = "tablet_app_background_color"

        fun instance(): ThemePlugin? =
            PluginManager.getInstance()
                .getPlugin("default_theme")?.let { ThemePlugin(it) }
    }

    fun getBackgroundColor() =
        if (OSUtil.isTablet()) {
            // Tablets prefer the tablet-specific key and fall back to the general one when that
            // key is absent, blank or unparsable.
            getColor(TABLET_APP_BACKGROUND_COLOR) ?: getColor(
                APP_BACKGROUND_COLOR
            )
        } else {
            getColor(APP_BACKGROUND_COLOR)
        }

    fun getColor(key: String): Int? =
        plugin.configuration?.get(key)?.let {
            if (it.isNotBlank()) {
                try {
                    val color = Colors.parseColor(it)
                    if (color == null) APLogger.error(TAG, "Failed to parse background color $it")
                    // Returns from getColor straight out of the let lambda. The trailing null is
                    // reached only for blank values or after an exception.
                    return color
                } catch (ex: Exception) {
                    // Colors.parseColor already catches IllegalArgumentException, so this catches
                    // any other exception type.
                    APLogger.error(TAG, "Failed to parse background color $it", ex)
                }
            }
            null
        }
}
