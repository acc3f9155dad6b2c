/*
 * Robolectric tests that drive the XRay plugin through APLogger and check what its sinks produce:
 * batches posted to a MockWebServer, the JS crash report on disk, size warnings and the crash
 * history limit. Each test changes settings through settings(), and tearDown puts a fresh
 * config.XRaySettings back. Batches leave from a worker looper, so the tests move the Robolectric
 * clock with quietForASecond and poll the server with nextBatch instead of sleeping. The crash
 * report file is state shared across tests, which read, wait on or delete it directly.
 */
package com.calletro

import android.os.Looper
import com.calletro.debugging.DebugFeatures
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.sinks.ReactCrashSink
import com.calletro.plugin.xray.sinks.ReportUploader
import com.calletro.util.APLogger
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.core.LogLevel
import com.facebook.react.common.JavascriptException
import logging.Logger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

class XRaySinksTest : AppTest() {
    /**
     * JUnit builds a new test instance per test, so each test gets its own server, request queue
     * and request count.
     */
    private val server = MockWebServer()
    /**
     * The !! makes the test class fail as it is built if getInstance gives null.
     */
    private val plugin = XRayPlugin.getInstance()!!
    /**
     * The tests expect a JS crash to write its report here and a successful upload to remove it.
     */
    private val reportFile = File(RuntimeEnvironment.getApplication().filesDir, "js_crash_report.json")

    @After
    fun tearDown() {
        // Resets every setting so that sinks a test switched on don't carry into the next test.
        plugin.updatePluginSettings(config.XRaySettings())
        server.shutdown()
    }

    /**
     * The block changes the object getSettings returned, and that same object goes back to
     * updatePluginSettings, so fields the block leaves alone keep their returned values.
     */
    private fun settings(block: config.XRaySettings.() -> Unit) = plugin.updatePluginSettings(plugin.getSettings().apply(block))

    /** Advances the clock a second and runs what is due on every looper, the sinks' worker among them. */
    private fun quietForASecond() {
        // Moves the main looper's clock on by a second and runs what came due, so a flush held
        // back for a second of quiet becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // Other loopers are only idled: they run what is due by the clock just moved, skipping the
        // main looper and loopers whose threads have ended.
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }.forEach { shadowOf(it).idle() }
    }

    /** Other threads' log events put the flush back too, so the clock goes on until a batch comes. */
    private fun nextBatch(): RecordedRequest {
        // Up to ten rounds, each one simulated second plus a wait of up to one real second for a
        // request; a batch first seen in round three returns after two empty rounds.
        repeat(10) { quietForASecond(); server.takeRequest(1, TimeUnit.SECONDS)?.let { return it } }
        throw AssertionError("No batch arrived")
    }

    @Test
    fun eventsAreBatchedToTheIpTargetAfterASecondOfQuiet() {
        server.enqueue(MockResponse().setBody("\"ok\""))
        // Set without a trailing slash here and with one for the remote target in sinkRules; both
        // give a single '/' before postBatchEvents.
        settings { ipLogUrl = server.url("/ip").toString().removeSuffix("/") }
        APLogger.info("Test", "first")
        APLogger.warn("Test", "second")
        APLogger.error("Test", "third")
        val request = nextBatch()
        assertEquals("/ip/postBatchEvents", request.path)
        val events = JSONArray(request.body.readUtf8())
        val messages = (0 until events.length()).map { events.getJSONObject(it).getString("message") }
        // Other log events may share the batch, so only these three messages are compared, in
        // their order.
        assertEquals(listOf("first", "second", "third"), messages.filter { it in setOf("first", "second", "third") })
        // All three levels went out in a single request.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aJsCrashIsSavedWithHistoryAndUploadedOnceATokenIsSet() {
        settings { crashReporting = true }
        APLogger.debug("Test", "before the crash")
        // The QuickBrickManager subsystem with a JavascriptException is the case expected to write
        // a report; the extra data JSON should come back as extraInfo.
        APLogger.error("QuickBrickManager", "JS failed", JavascriptException("boom").setExtraDataAsJson("""{"screen":"home"}"""))
        // Read with no wait, so the report must be on disk when APLogger.error returns.
        val report = JSONObject(reportFile.readText())
        assertEquals("boom", report.getString("message"))
        assertEquals("home", report.getJSONObject("extraInfo").getString("screen"))
        assertTrue(report.getJSONArray("events").toString().contains("before the crash"))

        // With no token the report stays and nothing is sent; the 200 ms sleep gives any
        // background send time to show up before the checks.
        ReactCrashSink.sendStoredReport(ReactCrashSink.Settings())
        Thread.sleep(200)
        assertTrue(reportFile.exists())
        assertEquals(0, server.requestCount)

        server.enqueue(MockResponse().setBody("{}"))
        // The upload URL comes from DebugFeatures, so the report goes to the mock server under
        // /crash.
        DebugFeatures.setStringValue(ReportUploader.URL_SETTING, server.url("/crash").toString())
        ReactCrashSink.sendStoredReport(ReactCrashSink.Settings(logzIoToken = "t0k"))
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        // The token travels as a query parameter, not in the body.
        assertEquals("t0k", request.requestUrl.queryParameter("token"))
        val sent = JSONObject(request.body.readUtf8())
        assertEquals("boom", sent.getString("message"))
        assertEquals("com.calletro", sent.getString("package"))
        assertEquals("Calletro", sent.getString("appName"))
        // The file may be removed only after the server has the request, so the test polls for it.
        waitFor { !reportFile.exists() }
        assertFalse(reportFile.exists())
    }

    @Test
    fun oversizedEventsGiveOneWarning() {
        val seen = mutableListOf<Event>()
        // Collects every event, the validation warnings among them.
        val recorder = object : ISink { override fun log(event: Event) { seen += event } }
        Logger.addSink(recorder)
        try {
            APLogger.info("Test", "x".repeat(3000))
            APLogger.debug("Test", "big data", mapOf("blob" to "y".repeat(17_000)))
            APLogger.warn("Test", "z".repeat(3000))
            Logger.get("ValidationSink").event("ValidationSink", LogLevel.debug).message("v".repeat(3000))
        } finally {
            Logger.removeSink(recorder)
        }
        // Two warnings: one for the first 3000-character message, then one for the
        // 17,000-character data; the later long warn message and the long event under
        // ValidationSink itself add none.
        val warnings = seen.filter { it.subsystem == "ValidationSink" && it.level == LogLevel.warning.level }
        assertEquals(2, warnings.size)
        assertTrue(warnings[0].message.contains("message size 3000"))
        assertTrue(warnings[1].message.contains("'big data' data size"))
    }

    @Test
    fun sinkRules() {
        // The history keeps at most maxHistoryEvents at or above its level.
        val sink = ReactCrashSink(ReactCrashSink.Settings(maxHistoryEvents = 2, historyLevel = LogLevel.error))
        Logger.addSink(sink)
        try {
            listOf("one", "two", "three").forEach { APLogger.error("Test", it) }
            APLogger.warn("Test", "too low")
            APLogger.error("QuickBrickManager", "crash", JavascriptException("js"))
        } finally {
            Logger.removeSink(sink)
        }
        // With a limit of two, "three" pushes out "one", the warn "too low" is below the error
        // level, and the crash event is not in its own history, leaving two and three.
        assertEquals(listOf("two", "three"), JSONObject(reportFile.readText()).getJSONArray("events").let { a -> (0 until a.length()).map { a.getString(it) } })
        // Deleted so the next check sees only what a fresh crash would write.
        reportFile.delete()

        // Turning a setting off removes its sink.
        settings { crashReporting = true }
        // Switched on and then off; no file afterwards shows the sink from the first call was
        // removed.
        settings { crashReporting = false }
        APLogger.error("QuickBrickManager", "crash", JavascriptException("js"))
        assertFalse(reportFile.exists())

        // A failed batch is dropped, not sent again.
        server.enqueue(MockResponse().setResponseCode(500))
        // Queued after the 500 meant for the batch holding "lost", so the second batch gets a 200.
        server.enqueue(MockResponse().setBody("\"ok\""))
        settings { ipLogUrl = server.url("/").toString() }
        APLogger.info("Test", "lost")
        nextBatch()
        APLogger.info("Test", "next")
        val next = nextBatch().body.readUtf8()
        // The second batch holds "next" but not "lost", so the failed batch was not queued again.
        assertTrue(next.contains("next") && !next.contains("lost"))
        // With the IP target cleared, a second of simulated quiet and a one-second poll must find
        // no request.
        settings { ipLogUrl = null }
        APLogger.info("Test", "nowhere")
        quietForASecond()
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))

        // The remote target, whose URL ends in "/", gets each batch under it with the PIN.
        server.enqueue(MockResponse().setBody("\"ok\""))
        // ipLogUrl is still null, so this batch comes only from the remote target, and the PIN is
        // sent as a Bearer token.
        settings { remoteLogUrl = server.url("/logs/").toString(); remotePin = "1234" }
        APLogger.info("Test", "remote")
        val remote = nextBatch()
        assertEquals("/logs/postBatchEvents", remote.path)
        assertEquals("Bearer 1234", remote.getHeader("Authorization"))
    }
}
