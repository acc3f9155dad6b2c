/*
 * Looks up the initiated plugins of general type whose instances implement IUserConsent.
 */
package com.calletro.plugin_manager.cmp

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager

/**
 * Helper class for fetching from PluginManager general plugins that implement [IUserConsent]
 */
class ConsentManager {
    companion object {
        /**
         * The list is rebuilt on every call, and hasConsentPlugins repeats the whole lookup.
         */
        @JvmStatic
        fun getConsentPlugins(): List<IUserConsent> =
                PluginManager.getInstance()
                        .getInitiatedPlugins(Plugin.Type.GENERAL)
                        .map { it.instance }
                        .filterIsInstance<IUserConsent>()

        @JvmStatic
        fun hasConsentPlugins() = getConsentPlugins().isNotEmpty()
    }
}
