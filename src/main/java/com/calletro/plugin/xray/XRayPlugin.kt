/*
 * Keeps X-Ray settings as JSON in private preferences and makes the logger's sinks match them.
 * Each sink is tracked by name in a process-wide map, together with the setting it was built from,
 * so reapplying rebuilds only the sinks whose setting changed. Construction records the instance
 * and applies the kept settings; with crash reporting on, it also sends a stored crash report.
 * updatePluginSettings saves, notifies observers, then reapplies.
 */
package com.calletro.plugin.xray

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calletro.identityservice.UUIDUtil
import com.calletro.plugin.xray.sinks.IPLoggerSink
import com.calletro.plugin.xray.sinks.ReactCrashSink
import com.calletro.plugin.xray.sinks.TimingsReportFile
import com.calletro.plugin.xray.sinks.ValidationSink
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.AppContext
import com.calletro.util.serialization.SerializationUtils
import com.calletro.xray.core.ISink
import com.calletro.xray.core.InMemorySink
import config.XRaySettings
import logging.Logger

/**
 * The X-Ray debug plugin, created from the plugin list. Its settings are kept across starts, and
 * applying them adds or removes the sinks they turn on.
 */
class XRayPlugin {
    private val preferences = AppContext.get().getSharedPreferences("xray_settings", Context.MODE_PRIVATE)
    private val _settingsLiveData = MutableLiveData<XRaySettings>()
    val settingsLiveData: LiveData<XRaySettings> get() = _settingsLiveData

    init {
        // Set first; a later construction replaces the instance that getInstance returns.
        instance = this
        // Runs before apply, which asks ValidationSink whether size validation is enabled.
        ValidationSink.registerSizeValidationFlag()
        val settings = getSettings()
        apply(settings)
        if (settings.crashReporting == true) ReactCrashSink.sendStoredReport(crashSettings())
    }

    /** A new copy of the kept settings. */
    fun getSettings(): XRaySettings =
        preferences.getString(SETTINGS_KEY, null)?.let { SerializationUtils.getGson().fromJson(it, XRaySettings::class.java) }
            ?: XRaySettings()

    fun updatePluginSettings(settings: XRaySettings) {
        preferences.edit().putString(SETTINGS_KEY, SerializationUtils.getGson().toJson(settings)).apply()
        // postValue hands the value to the main thread, so this may be called from a network
        // callback thread.
        _settingsLiveData.postValue(settings)
        apply(settings)
    }

    private fun crashSettings() = ReactCrashSink.Settings(
        logzIoToken = PluginManager.getInstance().getPlugin(PLUGIN_ID)?.configuration?.get("logzio_token"),
    )

    @Synchronized
    private fun apply(settings: XRaySettings) {
        val uuid = UUIDUtil.getUUID()
        setSink("ip", settings.ipLogUrl?.takeIf { it.isNotEmpty() }) { IPLoggerSink(it, uuid) }
        // The sink is keyed by the URL alone, so a new remotePin with the same URL keeps the
        // existing sink.
        setSink("remote", settings.remoteLogUrl?.takeIf { it.isNotEmpty() }) { IPLoggerSink(it, uuid, settings.remotePin) }
        setSink("crash", crashSettings().takeIf { settings.crashReporting == true }) { ReactCrashSink(it) }
        // true.takeIf turns a condition into a setting of true or null. The sink is built once
        // while the condition holds and is dropped when it turns off.
        setSink("validation", true.takeIf { ValidationSink.isSizeValidationEnabled() }) { ValidationSink() }
        setSink("timings", true.takeIf { settings.timingLogging == true }) { TimingsReportFile.getInstance() }
        // Set before setSink, so the shared InMemorySink has the new level; the level is also its
        // setting, so null removes the sink.
        InMemorySink.level = settings.memoryLevel?.level
        setSink("memory", InMemorySink.level) { InMemorySink }
    }

    /** Keeps the sink while its setting is unchanged, replaces it when changed, drops it when null. */
    private fun <T : Any> setSink(name: String, setting: T?, create: (T) -> ISink) {
        val current = sinks[name]
        // Compared with ==, so an equal setting keeps the current sink, and a null setting with no
        // sink present does nothing.
        if (current?.first == setting) return
        // The old sink leaves the logger before a new one is added, so a name never has two sinks
        // registered.
        current?.let { Logger.removeSink(it.second) }
        sinks.remove(name)
        if (setting != null) {
            val sink = create(setting)
            Logger.addSink(sink)
            sinks[name] = setting to sink
        }
    }

    companion object {
        const val PLUGIN_ID = "xray"
        private const val SETTINGS_KEY = "settings"
        private var instance: XRayPlugin? = null

        /** Each sink by name, with the setting it was made for; one set for the process. */
        private val sinks = HashMap<String, Pair<Any, ISink>>()

        @JvmStatic
        fun getInstance(): XRayPlugin? = instance
    }
}
