/*
 * Sets up process-wide state in a fixed order. The application context comes first, because the
 * X-Ray plugin, created among the general plugins, reads it in its constructor. Next come the
 * local and secure storages, registered under their StorageType names. Then the plugin list is
 * read from the plugins.json asset. Last come a new session and the launch milestone.
 */
package com.calletro.ui

import android.app.Application
import analytics.Analytics
import com.calletro.plugin.xray.audience.AudienceHelper
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.storage.LocalStorage
import com.calletro.storage.SecureSharedPreferencesRepository
import com.calletro.storage.SharedPreferencesRepository
import com.calletro.storage.api.Storages
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.serialization.SerializationUtils

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Must precede every step below that reaches AppContext.get().
        AppContext.set(this)

        val local = SharedPreferencesRepository(this)
        val secure = SecureSharedPreferencesRepository(this)
        LocalStorage.init(local, secure)
        Storages.storages[Storages.StorageType.local.name] = local
        Storages.storages[Storages.StorageType.secure.name] = secure

        // A missing or unparsable asset throws out of onCreate.
        val plugins = assets.open(PLUGINS_ASSET).reader().use {
            SerializationUtils.getGson().fromJson(it, Array<Plugin>::class.java).toList()
        }
        PluginManager.getInstance().setPlugins(plugins)
        // General plugins, the X-Ray plugin among them, are created with the app.
        PluginManager.getInstance().getInitiatedPlugins(Plugin.Type.GENERAL)

        // Started after the plugins exist and before the app_launched milestone is recorded.
        Analytics.startSession()
        AudienceHelper.initialize(AppData.getProperty("audience_url"))
        Analytics.onMilestone("app_launched")
    }

    companion object {
        const val PLUGINS_ASSET = "plugins.json"
    }
}
