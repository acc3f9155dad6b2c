/*
 * Drives the Logging and Tools pages of the X-Ray LogActivity through their controls. It then
 * checks the saved XRayPlugin settings, the clipboard, the intents started and the requests made
 * to a MockWebServer. openLog opens the activity, clicks the tab button with the given title and
 * checks that the activity title follows. latestDialog and input reach the last AlertDialog shown
 * and its first text field. settingsRules also calls the settings fragment's URL and log-level
 * helpers directly and shows how the memory level limits what InMemorySink keeps.
 */
package com.calletro

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.debugging.DebugFeatures
import com.calletro.identityservice.UUIDUtil
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.sinks.TimingsReportFile
import com.calletro.plugin.xray.ui.HttpToolsActivity
import com.calletro.plugin.xray.ui.LogActivity
import com.calletro.plugin.xray.ui.fragments.SettingsLoggingFragment.Companion.normalizeTargetUrl
import com.calletro.plugin.xray.ui.fragments.SettingsLoggingFragment.Companion.toLogLevelSetting
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.APLogger
import com.calletro.xray.core.LogLevel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

/**
 * Lists the view itself and then, depth first, every view below it; a view that is not a ViewGroup
 * yields only itself.
 */
fun View.descendants(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).descendants() } } ?: emptyList())

/** Opens LogActivity on the page whose tab has this title. */
fun openLog(title: String): LogActivity {
    val activity = Robolectric.buildActivity(LogActivity::class.java).setup().get()
    // Exactly one tab button may carry this title, or single throws.
    activity.findViewById<LinearLayout>(R.id.cnt_tabs).descendants().filterIsInstance<Button>().single { it.text == title }.performClick()
    idle()
    assertEquals(title, activity.title)
    return activity
}

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

/**
 * The first EditText found in the dialog's tree is taken as its input.
 */
fun AlertDialog.input() = window!!.decorView.descendants().filterIsInstance<EditText>().first()

class XRayScreensTest : AppTest() {
    private val server = MockWebServer()
    // Fetched again on each use rather than kept in a field.
    private val plugin get() = XRayPlugin.getInstance()!!

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun loggingSettingsChangeAndKeepTheSettings() {
        val activity = openLog("Logging")
        // Each switch is clicked once and all four are expected true afterwards, so they start
        // off.
        listOf(R.id.switchNotification, R.id.switchCrashReporting, R.id.switchShortcut, R.id.switchReactNativeDebugLogging)
            .forEach { activity.findViewById<SwitchCompat>(it).performClick() }
        val spinners = listOf(R.id.cbAdbLogLevel, R.id.cbMemoryLogLevel, R.id.cbFileLogLevel, R.id.cbReactLogLevel)
            .map { activity.findViewById<Spinner>(it) }
        // Spinner i is set to position i + 1, and the levels expected back are debug, info,
        // warning and error. Position 0 is verbose, as settingsRules shows.
        spinners.forEachIndexed { i, spinner -> spinner.setSelection(i + 1) }
        idle()
        // A new XRayPlugin reads the settings back, so the changes are expected to be saved, not
        // just held by the running instance.
        val kept = XRayPlugin().getSettings()
        assertEquals(listOf(true, true, true, true), listOf(kept.notificationLogging, kept.crashReporting, kept.shortcutEnabled, kept.reactNativeDebugLogging))
        assertEquals(listOf(LogLevel.debug, LogLevel.info, LogLevel.warning, LogLevel.error),
            listOf(kept.adbLevel, kept.memoryLevel, kept.fileLevel, kept.reactLevel).map { it.level })

        val uuid = activity.findViewById<TextView>(R.id.lbl_uuid)
        // The label shows the device UUID and copies it to the clipboard when clicked.
        assertEquals(UUIDUtil.getUUID(), uuid.text)
        uuid.performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(UUIDUtil.getUUID(), clipboard.primaryClip!!.getItemAt(0).text)

        val ipLog = activity.findViewById<Button>(R.id.btnIPLog)
        assertEquals(activity.getString(R.string.btn_xray_remote_zapp_disabled), ipLog.text)
        ipLog.performClick()
        latestDialog().apply { input().setText("localhost:8080") }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("http://localhost:8080/", plugin.getSettings().ipLogUrl)
        assertEquals("http://localhost:8080/", ipLog.text)
        ipLog.performClick()
        // The dialog opens filled with the current URL. Its neutral button clears the setting and
        // puts back the disabled label.
        assertEquals("http://localhost:8080/", latestDialog().input().text.toString())
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertNull(plugin.getSettings().ipLogUrl)
        assertEquals(activity.getString(R.string.btn_xray_remote_zapp_disabled), ipLog.text)
    }

    @Test
    fun aPinActivatesRemoteLoggingAndTheButtonClearsIt() {
        // The activation response carries the log URL that is expected to end up in remoteLogUrl.
        server.enqueue(MockResponse().setBody("""{"log_url":"${server.url("/logs/")}"}"""))
        // Points the bucket activation requests at the mock server.
        DebugFeatures.setStringValue(LogActivity.BUCKET_URL_SETTING, server.url("/api/").toString())
        val activity = openLog("Logging")
        val remote = activity.findViewById<Button>(R.id.btnRemoteLog)
        remote.performClick()
        // The first dialog is accepted without input; the PIN is entered in the dialog of the next
        // click.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        remote.performClick()
        latestDialog().apply { input().setText("1234") }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The PIN is posted as JSON to bucket_activations under the api path.
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/api/bucket_activations", request.path)
        assertEquals("1234", JSONObject(request.body.readUtf8()).getString("pin"))
        val disable = activity.getString(R.string.btn_xray_remote_logz_disable)
        // The answer comes on another thread, so the label is polled, with the main looper
        // running, until it shows the disable text.
        waitFor { remote.text == disable }
        assertEquals(disable, remote.text)
        assertEquals("1234", plugin.getSettings().remotePin)
        assertEquals(server.url("/logs/").toString(), plugin.getSettings().remoteLogUrl)
        // Exactly one request reached the server.
        assertEquals(1, server.requestCount)

        // With remote logging active, a click clears both the PIN and the log URL without a
        // dialog.
        remote.performClick()
        idle()
        assertNull(plugin.getSettings().remotePin)
        assertNull(plugin.getSettings().remoteLogUrl)
        assertEquals(activity.getString(R.string.btn_xray_remote_zapp_disabled), remote.text)
    }

    @Test
    fun toolsScreen() {
        // The xray entry names its class and the storefront entry names none. The storefront
        // entry's presence is what makes the storefront debug row visible below.
        PluginManager.getInstance().setPlugins(listOf(Plugin("xray", Plugin.Type.GENERAL, className = XRayPlugin::class.java.name),
            Plugin("quick-brick-storefront", Plugin.Type.GENERAL)))
        PluginManager.getInstance().getInitiatedPlugins(Plugin.Type.GENERAL)
        val activity = openLog("Tools")
        val share = activity.findViewById<View>(R.id.btn_share_timings)
        // While timing logging is on, logged messages go into the timings report file; once it is
        // switched off, they no longer do.
        activity.findViewById<SwitchCompat>(R.id.switchTimingLogging).performClick()
        APLogger.info("Test", "timed")
        assertTrue(TimingsReportFile.getInstance().readText().contains("timed"))
        activity.findViewById<SwitchCompat>(R.id.switchTimingLogging).performClick()
        APLogger.info("Test", "untimed")
        assertFalse(TimingsReportFile.getInstance().readText().contains("untimed"))
        assertEquals(View.VISIBLE, share.visibility)
        share.performClick()
        // Sharing the report starts a chooser whose ACTION_SEND intent streams a URI naming
        // timings_report.
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString().contains("timings_report"))

        // Position 2 of the analytics toast spinner is expected to be the long level. The level is
        // shared, so it is set back to none afterwards.
        activity.findViewById<Spinner>(R.id.cb_analytics_toasts).setSelection(2)
        idle()
        assertEquals(AnalyticsAgentUtil.ToastLevel.long, AnalyticsAgentUtil.getInstance().getToastLevel())
        AnalyticsAgentUtil.getInstance().setToastLevel(AnalyticsAgentUtil.ToastLevel.none)

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cnt_dbg_storefront).visibility)
        activity.findViewById<View>(R.id.btn_dbg_storefront).performClick()
        // The storefront debug button opens the storefront's deep link with debug=true.
        assertEquals("calletro://quick-brick-storefront?debug=true", shadowOf(activity).nextStartedActivity.dataString)

        val flags = activity.findViewById<LinearLayout>(R.id.cnt_feature_flags)
        // Each flag shows as a switch labelled with its name, next to a text that describes it.
        val flag = flags.descendants().filterIsInstance<SwitchCompat>().single { it.text == "enable_log_messages_size_validation" }
        assertTrue(flags.descendants().filterIsInstance<TextView>().any { it.text.startsWith("Warn when log messages") })
        // One click turns this flag off, so it starts enabled.
        flag.performClick()
        assertFalse(DebugFeatures.isFeatureFlagEnabled("enable_log_messages_size_validation"))

        activity.findViewById<View>(R.id.btn_dbg_http_tools).performClick()
        assertEquals(HttpToolsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsRules() {
        assertEquals("http://localhost:8080/", "localhost:8080".normalizeTargetUrl())
        assertEquals("https://host/path/", "https://host/path".normalizeTargetUrl())
        assertEquals("ws://host:1", "ws://host:1".normalizeTargetUrl())
        // Position 0 maps to verbose. The position one past the last level maps to a null level,
        // which is off.
        assertEquals(LogLevel.verbose, 0.toLogLevelSetting().level)
        assertNull(LogLevel.values().size.toLogLevelSetting().level)

        val activity = openLog("Logging")
        // The shipped plugin list names no storefront, so the tools page hides its entry.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cnt_dbg_storefront).visibility)
        val memory = activity.findViewById<Spinner>(R.id.cbMemoryLogLevel)
        // Memory is set to debug, then to off. The debug message logged in between is expected in
        // InMemorySink, and the error logged after switching off is not.
        memory.setSelection(1)
        idle()
        APLogger.debug("Test", "remembered")
        memory.setSelection(LogLevel.values().size)
        idle()
        assertNull(plugin.getSettings().memoryLevel!!.level)
        // The spinner shows "off" at that last position.
        assertEquals("off", memory.selectedItem)
        APLogger.error("Test", "forgotten")
        assertTrue(com.calletro.xray.core.InMemorySink.getEvents().any { it.message == "remembered" })
        assertFalse(com.calletro.xray.core.InMemorySink.getEvents().any { it.message == "forgotten" })
    }
}
