/*
 * Extension queries on PluginManager that select plugins for startup. Consent plugins are
 * initiated general plugins implementing IUserConsent. Startup hooks come from every registered
 * plugin list and must need startup execution, initiate successfully and implement
 * ApplicationLoaderHookUpI.
 */
package com.calletro.ui.utils

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.cmp.IUserConsent
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.util.APLogger

fun PluginManager.getConsentPlugins() =
    getInitiatedPlugins(Plugin.Type.GENERAL).filter { it.instance is IUserConsent }

fun PluginManager.getStartupHookPlugins(): List<PluginManager.InitiatedPlugin> =
    pluginsMap.values.asSequence().flatten().filter { it.isRequireStartupExecution }
        .mapNotNull { initiatePlugin(it) }
        .filter {
            // Mismatched plugins are logged and excluded here rather than failing the cast later
            // in runAppHooks.
            val check = it.instance is ApplicationLoaderHookUpI
            if (!check) APLogger.error(
                "PluginManager",
                "Plugin ${it.plugin.identifier} is declared as a startup hook but does not implement ApplicationLoaderHookUpI"
            )
            check
        }
        .toList()
