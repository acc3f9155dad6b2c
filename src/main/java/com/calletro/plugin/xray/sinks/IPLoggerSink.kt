/*
 * Buffers events in memory and sends them as one batch through a Retrofit client on a dedicated
 * handler thread. Each log() call restarts a one-second timer, so a flush runs only after a full
 * second passes with no new events. A flush takes the whole buffer, clears it and sends it once. A
 * failed batch is logged and not retried.
 */
package com.calletro.plugin.xray.sinks

import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import com.calletro.plugin.xray.remoteprovision.IIPLogger
import com.calletro.util.OSUtil
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink

import retrofit2.converter.gson.GsonConverterFactory

import okhttp3.OkHttpClient

import retrofit2.Retrofit

class IPLoggerSink(
    url: String,
    private val instanceId: String,
    token: String? = null,
) : ISink {
    private val packageName: String = OSUtil.getPackageName()
    private val pendingEvents = ArrayList<Event>()
    private val flushRunnable = Runnable { flush() }
    private var logger: IIPLogger
    private val handler: Handler

    companion object {
        fun createLogger(endpoint: String, token: String?): IIPLogger {
            // The token goes with every request of this logger.
            val httpClient = OkHttpClient().newBuilder()
                .apply { if (token != null) addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) } }
                .build()
            val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(endpoint)
                .client(httpClient)
                .build()
            return retrofit.create(IIPLogger::class.java)
        }
    }

    init {
        val thread = HandlerThread("IPLogger Sink Worker")
        thread.start()
        handler = Handler(thread.looper)

        // Retrofit rejects base URLs without a trailing slash, so one is added when missing. A url
        // ending in /api becomes /api/, and batches are posted to /api/postBatchEvents.
        logger =
            if (url.endsWith("/"))
                createLogger(url, token)
            else
                createLogger("$url/", token)
    }

    /**
     * Runs on the handler thread when scheduled, but it is public, and it blocks any caller for
     * the length of the synchronous request.
     */
    fun flush() {
        val list = synchronized(pendingEvents) {
            if (pendingEvents.isEmpty()) return
            val list = ArrayList(pendingEvents)
            pendingEvents.clear()
            list
        }
        try {
            val response = logger.logBatch(list).execute()
            if (!response.isSuccessful) {
                Log.e(
                    "IPLoggerSink",
                    "Send failed: ${response.code()}: ${response.message()}",
                )
            }
        } catch (e: Exception) {
            Log.e(
                "IPLoggerSink",
                "Send failed", e,
            )
        }
    }

    override fun log(event: Event) {
        synchronized(pendingEvents) {
            pendingEvents.add(event)
            // Removing and then reposting the runnable debounces the flush: events arriving less
            // than a second apart keep postponing it.
            handler.removeCallbacks(flushRunnable)
            handler.postDelayed(flushRunnable, 1000)
        }
    }
}
