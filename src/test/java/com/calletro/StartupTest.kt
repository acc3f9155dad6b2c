/*
 * Launches LaunchActivity with different plugin lists and records, in the shared calls list, which
 * startup steps run and in what order. Consent plugins run before the startup hooks, and a consent
 * error is expected to stop everything after it. Hook milestones are expected to reach an audience
 * endpoint on a MockWebServer in batches, and a failed batch is expected to be sent again. Other
 * tests cover theme colour parsing, plus session and reload rules driven by Robolectric's clock,
 * which CLOCK_READERS makes visible to the code that reads the time.
 */
package com.calletro

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Looper
import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.plugin.xray.audience.AudienceHelper
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.cmp.IUserConsent
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.session.SessionStorage
import com.calletro.ui.LaunchActivity
import com.calletro.ui.utils.Colors
import com.calletro.ui.utils.ThemePlugin
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/**
 * Filled by RecordingConsent and RecordingHook; start clears it before each launch.
 */
val calls = mutableListOf<String>()

/** Instrumented, so that its System.currentTimeMillis() follows Robolectric's clock. */
const val CLOCK_READERS = "com.calletro.ui.utils"

/**
 * Records its name and whether it ran on the main looper, then completes. When error is given it
 * calls onError instead.
 */
open class RecordingConsent(private val name: String, private val error: String? = null) : IUserConsent {
    override fun presentStartupNotice(activity: Activity, listener: IUserConsent.IListener) {
        calls += "consent $name on ${if (Looper.myLooper() == Looper.getMainLooper()) "ui" else "other"}"
        if (error == null) listener.onComplete() else listener.onError(error, null)
    }
}

class ConsentA : RecordingConsent("A")
class ConsentB : RecordingConsent("B")
class FailingConsent : RecordingConsent("failing", "declined")

/**
 * Records "pre" or "post" and calls the listener at once, so the launch can go on without waiting.
 */
class RecordingHook : ApplicationLoaderHookUpI {
    override fun executeOnStartup(context: Context, listener: () -> Unit) { calls += "pre"; listener() }
    override fun executeOnApplicationReady(context: Context, listener: () -> Unit) { calls += "post"; listener() }
}

/**
 * Registered as a startup plugin although it implements no hook interface. The expected calls hold
 * exactly one "pre" and one "post", both from RecordingHook.
 */
class NotAHook

class StartupTest : AppTest() {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * A null class gives a THEME entry, which the colour test uses for default_theme; any class
     * gives a GENERAL one. The startup argument sets the entry's startup flag.
     */
    private fun plugin(id: String, cls: Class<*>?, startup: Boolean = false, config: Map<String, String>? = null) =
        Plugin(id, if (cls == null) Plugin.Type.THEME else Plugin.Type.GENERAL, config, startup, cls?.name)

    /**
     * Clears calls, installs the plugin list and launches the activity. It then runs the main
     * looper so that work posted to it is done before the asserts.
     */
    private fun start(vararg plugins: Plugin) {
        calls.clear()
        PluginManager.getInstance().setPlugins(plugins.toList())
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        idle()
    }

    @Test
    fun consentThenHooksBeforeThenAfterAndTheirMilestonesAreBatched() {
        // The first batch request gets a 500 and the next twenty succeed, so the first batch fails
        // and its events are expected to arrive again later.
        server.enqueue(MockResponse().setResponseCode(500))
        repeat(20) { server.enqueue(MockResponse().setBody("{}")) }
        AudienceHelper.initialize(server.url("/events").toString())
        start(plugin("consent-a", ConsentA::class.java), plugin("batched-hook", RecordingHook::class.java, startup = true),
            plugin("not-a-hook", NotAHook::class.java, startup = true), plugin("consent-b", ConsentB::class.java))
        // Consent A, then consent B, both on the main thread and both before the hooks, with pre
        // before post.
        assertEquals(listOf("consent A on ui", "consent B on ui", "pre", "post"), calls)

        // Waits up to 20 s for the next request and returns the objects in its events array.
        fun batch() = JSONObject(server.takeRequest(20, TimeUnit.SECONDS)!!.body.readUtf8()).getJSONArray("events")
            .let { events -> (0 until events.length()).map { events.getJSONObject(it) } }
        val failed = batch()
        val sent = batch().toMutableList()
        // Every event_uuid in the failed batch is expected in the next batch.
        assertTrue(sent.map { it.getString("event_uuid") }.containsAll(failed.map { it.getString("event_uuid") }))
        // Keeps taking batches until the ended event of the post hook, the one with hook_duration,
        // has arrived. Only then is the four-event check below complete.
        while (sent.none { it.optString("plugin_id") == "batched-hook" && it.optString("hook_type") == "post" && it.has("hook_duration") }) {
            sent += batch()
        }
        val hookEvents = sent.filter { it.optString("plugin_id") == "batched-hook" }
        // Each hook phase yields a started event and then an ended event, with pre before post.
        // The ended event carries hook_duration.
        assertEquals(listOf("hook_started", "hook_ended", "hook_started", "hook_ended"), hookEvents.map { it.getString("event_name") })
        assertEquals(listOf("pre", "pre", "post", "post"), hookEvents.map { it.getString("hook_type") })
        assertTrue(hookEvents[1].has("hook_duration"))
        // Hook events also carry common fields such as os and app_name.
        assertEquals("android", hookEvents[0].getString("os"))
        assertEquals("Calletro", hookEvents[0].getString("app_name"))
    }

    @Test
    fun aConsentErrorStopsTheStart() {
        // FailingConsent reports an error, so the hook listed after it is expected never to run.
        // calls then holds only the consent entry.
        start(plugin("consent-failing", FailingConsent::class.java), plugin("hook", RecordingHook::class.java, startup = true))
        assertEquals(listOf("consent failing on ui"), calls)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun themeColoursInEveryForm() {
        // Installs a single theme plugin whose config maps key to value and returns the parsed
        // background colour, or null.
        fun colour(value: String, key: String = "app_background_color"): Int? {
            PluginManager.getInstance().setPlugins(listOf(plugin("default_theme", null, config = mapOf(key to value))))
            return ThemePlugin.instance()!!.getBackgroundColor()
        }
        // Six hex digits give an opaque colour. With eight digits the alpha comes first, so
        // #80123456 has alpha 0x80.
        assertEquals(Color.rgb(0x12, 0x34, 0x56), colour("#123456"))
        assertEquals(Color.argb(0x80, 0x12, 0x34, 0x56), colour("#80123456"))
        assertEquals(Color.rgb(10, 20, 30), colour("rgb(10, 20, 30)"))
        // The rgba alpha 0.5 is expected as 127: 0.5 × 255 = 127.5 comes out as 127.
        assertEquals(Color.argb(127, 255, 0, 0), colour("rgba(255, 0, 0, 0.5)"))
        // Colour names are accepted as well.
        assertEquals(Color.BLUE, colour("blue"))
        // Under the sw600dp qualifier the value under tablet_app_background_color is the one
        // expected back.
        assertEquals(Color.GREEN, colour("#00FF00", "tablet_app_background_color"))
        // Unparseable text, including rgb with non-numeric parts, gives null rather than a default
        // colour.
        assertNull(colour("not a colour"))
        assertNull(colour("rgb(x, y, z)"))
        assertNull(Colors.parseColor("not a colour"))
    }

    @Test
    @Config(instrumentedPackages = [CLOCK_READERS])
    fun backAfterHalfAnHourStartsASession() {
        // Short toasts make the launch_app event visible as a toast. The level is shared, so the
        // test sets it back to none at the end.
        AnalyticsAgentUtil.getInstance().setToastLevel(AnalyticsAgentUtil.ToastLevel.short)
        val controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val first = SessionStorage.get("session_id")
        controller.pause()
        // A 10-minute pause is expected to keep the same session_id.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MINUTES)
        controller.resume()
        assertEquals(first, SessionStorage.get("session_id"))
        controller.pause()
        // A 45-minute pause, past half an hour, is expected to start a new session_id and send
        // launch_app.
        shadowOf(Looper.getMainLooper()).idleFor(45, TimeUnit.MINUTES)
        controller.resume()
        assertNotEquals(first, SessionStorage.get("session_id"))
        assertEquals("launch_app", ShadowToast.getTextOfLatestToast())
        AnalyticsAgentUtil.getInstance().setToastLevel(AnalyticsAgentUtil.ToastLevel.none)
    }

    @Test
    @Config(qualifiers = "television", instrumentedPackages = [CLOCK_READERS])
    fun aTvBackAfterTwelveHoursIsReloaded() {
        val controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        controller.pause()
        // On a television, after 13 hours away, resume is expected to start LaunchActivity anew
        // and finish the current instance.
        shadowOf(Looper.getMainLooper()).idleFor(13, TimeUnit.HOURS)
        controller.resume()
        val activity = controller.get()
        assertEquals(LaunchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
