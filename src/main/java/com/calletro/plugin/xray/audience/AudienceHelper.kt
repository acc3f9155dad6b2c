/*
 * Collects selected app startup events from the event bus, adds per-event and fixed device and app
 * fields to each, and posts them in JSON batches to an HTTP endpoint. The subscription is made in
 * the object's init block, so tracking starts only once the object is first accessed. The bus
 * callback adds events to pendingEvents, and a single background executor sends them. Until
 * initialize() sets endpointUrl, events just build up in the queue. A flush removes only the
 * events it sent, and a failed flush leaves them queued for the next one.
 */
package com.calletro.plugin.xray.audience

import androidx.annotation.Keep

import com.calletro.di.component.ComponentHolder
import com.calletro.eventbus.CallbackRegistry
import com.calletro.eventbus.Event
import com.calletro.eventbus.EventBus
import com.calletro.identityservice.UUIDUtil
import com.calletro.session.SessionStorage
import com.calletro.util.APConnectivity
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.OSUtil
import com.calletro.util.server.GeneralOkHttpWrapper
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

import java.util.UUID
import java.util.concurrent.Executors

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import startup.StartupTracker.StartupEvent

object AudienceHelper {
    /**
     * A null value, or a name not in trackedEventNames, is dropped without being queued.
     */
    private fun onEvent(event: Event<StartupEvent?>){
        val obj = event.value as StartupEvent? ?: return
        if (obj.name !in trackedEventNames)
            return
        trackEvent(obj)
    }

    private val trackedEventNames = setOf(
        "app_launched",
        "app_presented",
        "hook_started",
        "hook_ended",
        "app_home_loaded"
    )

    var endpointUrl: String? = null

    private val requestHeaders = mapOf("Content-Type" to "application/json")
    private val gson = GsonBuilder().serializeNulls().create()
    /**
     * The JVM name keeps this delegated property's getter from clashing with the public
     * getDefaultParams(). Its values are read once, at the first event, and reused for every later
     * event.
     */
    @get:JvmName("lazyDefaultParams") private val defaultParams by lazy { createDefaultParams() }
    /**
     * One thread runs flushes one at a time, so two flushes never send and remove the same events.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val httpClient: GeneralOkHttpWrapper by lazy { createHttpClient() }
    /**
     * Guarded by its own monitor, because the bus callback appends to it while the executor thread
     * reads and trims it.
     */
    private val pendingEvents = mutableListOf<Map<String, String?>>()

    init{
        EventBus.callbackRegistry.subscribeCallback(
            Event.getEventType(StartupEvent::class.java),
            CallbackRegistry.ICallbackReceiver(::onEvent),
            StartupEvent::class.java,
            "StartupTracker",
            "default",
            AndroidSchedulers.mainThread()
        )
    }

    private fun createDefaultParams() =
        mapOf(
            "account_id" to AppData.getCrossDomainAccountId(),
            "version_id" to AppData.getProperty("zappVersionId"),
            "app_family" to AppData.getProperty("appFamilyId"),
            "app_name" to OSUtil.getApplicationName(),
            "app_version" to OSUtil.getAppVersion(AppContext.get()),
            "app_sdk_version" to AppData.getProperty("ZappSdkVersion"),
            "app_qb_version" to AppData.getProperty("quick_brick_version"),
            "zapp_platform" to SessionStorage.get("platform"),
            "device_model" to OSUtil.getDeviceModel(),
            "os" to "android",
            "os_version" to OSUtil.getAPIVersion().toString()
        )

    private fun createHttpClient(): GeneralOkHttpWrapper {
        return ComponentHolder.getInstance().getAppComponent().getGeneralHttpClient()
    }

    /**
     * The session id and network type are read again for each event, and the default params are
     * merged in after these keys.
     */
    private fun createEventBase() =
        mutableMapOf<String, String?>(
            "event_uuid" to UUID.randomUUID().toString(),
            "event_time" to System.currentTimeMillis().toString(),
            "device_installation_uuid" to UUIDUtil.getUUID(),
            "session_id" to SessionStorage.get("session_id"),
            "network_type" to if (APConnectivity.isConnectedToWifi()) "wifi" else "mobile"
        ).apply{
            putAll(getDefaultParams())
        }

    private fun flushPendingEvents(){
        val events =
        synchronized(pendingEvents){
            if (pendingEvents.isEmpty())
                return
            ArrayList(pendingEvents)
        }
        try {
            val json = gson.toJson(Events(events))
            val reply = getHttpClient().doPost(endpointUrl, json, requestHeaders)
            APLogger.getLogger()
                .debug(
                    "AudienceHelper",
                    "Reported ${events.size} events",
                    mapOf("response" to reply))
            // only drop the events that were sent, new ones may have been queued meanwhile
            synchronized(pendingEvents){
                // For example, if 3 events were sent and 2 were queued during the post, the list
                // holds 5, and clearing the first 3 leaves the 2 new ones.
                pendingEvents.subList(0, events.size).clear()
            }
        } catch (e: Exception) {
            // Nothing is removed on failure, so the same events go out again with the next flush.
            APLogger.warn("AudienceHelper", "Could not send events batch: ${e.message}")
        }
    }

    /**
     * A null or empty url selects the built-in default endpoint. The submitted flush sends
     * whatever was queued before initialization.
     */
    fun initialize(url: String? = null) {
        endpointUrl = if (url.isNullOrEmpty()) "https://track.example/events/v1/" else url
        APLogger.debug("AudienceHelper", "Initializing Audience with $endpointUrl")
        executor.submit {
            flushPendingEvents()
        }
    }

    fun getDefaultParams(): Map<String, String?> = defaultParams

    internal fun getHttpClient(): GeneralOkHttpWrapper = httpClient

    private fun logEvent(params: Map<String, String?>) {
        val pluginId = params["plugin_id"]
        val (plugin,type,time) = if (pluginId!=null){
            val type = params["hook_type"]
            val time = params["hook_duration"]
            Triple(", plugin $pluginId",if(type==null) "" else " $type",if(time==null) "" else " in $time ms")
        }else Triple("","","")

        val loading = params["loading_duration"]
        val loadingTime = if(loading==null) "" else ", loading time: $loading ms"
        // For example, plugin_id p1, hook_type start and hook_duration 12 give "Event posted:
        // 'hook_ended', plugin p1 start in 12 ms". The hook fields appear only when there is a
        // plugin_id.
        APLogger.getLogger().debug("AudienceHelper", "Event posted: '${params["event_name"]}'$plugin$type$time$loadingTime", params)
    }

    private fun enqueueEvent(event: Map<String, String?>){
        logEvent(event)
        synchronized(pendingEvents){
            pendingEvents.add(event)
        }
        // Without an endpoint the event stays queued until initialize() flushes it.
        if (endpointUrl!=null){
            executor.submit {
                flushPendingEvents()
            }
        }
    }

    private fun trackEvent(startupEvent: StartupEvent) {
        // The startup event's own time replaces the base event_time. Extras go in last, so they
        // can override any key, including event_name.
        val event = createEventBase().apply {
            put("event_name", startupEvent.name)
            put("event_time", startupEvent.time.toString())
            startupEvent.extras?.let { putAll(it) }
        }.toMap()
        enqueueEvent(event)
    }

    @Keep
    class Events(@SerializedName("events") val events: List<Map<String, String?>>)
}
