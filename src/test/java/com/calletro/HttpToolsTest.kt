/*
 * Tests the HTTP tools: validation, saving and reloading rules in the activity, the add-rule
 * wizard, rewriting of the app's own requests, and RuleValidator's line handling. Rules are saved
 * under the redirect key of DebugFeatures, and the second test shows that the client follows what
 * is saved there.
 */
package com.calletro

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.calletro.debugging.DebugFeatures
import com.calletro.di.component.ComponentHolder
import com.calletro.plugin.xray.ui.HttpToolsActivity
import com.calletro.plugin.xray.ui.fragments.HttpToolsFragment
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.fakes.RoboMenuItem
import tools.RuleValidator
import java.util.concurrent.TimeUnit

class HttpToolsTest : AppTest() {
    /**
     * Built when the test instance is created, before the second test saves its rule, so the
     * rewrite there shows that rules are read after the client already exists.
     */
    private val client = ComponentHolder.getInstance().getAppComponent().getGeneralHttpClient()

    @Test
    fun rulesAreValidatedSavedAndReloaded() {
        val controller = Robolectric.buildActivity(HttpToolsActivity::class.java).setup()
        val activity = controller.get()
        val text = activity.findViewById<EditText>(R.id.ed_redirects)
        val apply = activity.findViewById<ImageButton>(R.id.btn_apply)
        val errors = activity.findViewById<TextView>(R.id.lbl_errors)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lbl_not_intercepted).visibility)

        text.setText("a\\.example -> b.example\n\nno arrow here\nhttp:// -> https://")
        assertFalse(apply.isEnabled)
        assertEquals(View.VISIBLE, errors.visibility)
        assertEquals("L3: Error in rule 'no arrow here': expected '<regex> -> <replacement>'\n", errors.text.toString())
        text.setText("a\\.example -> b.example\n\nhttp:// -> https://")
        assertTrue(apply.isEnabled)
        assertEquals(View.GONE, errors.visibility)
        apply.performClick()
        // Apply saves the text exactly as typed, blank line included.
        assertEquals("a\\.example -> b.example\n\nhttp:// -> https://", DebugFeatures.getStringValue("redirect"))

        activity.findViewById<ImageButton>(R.id.btn_add_rule).performClick()
        val wizard = latestDialog()
        wizard.window!!.decorView.descendants().filterIsInstance<EditText>().let { (from, to) ->
            from.setText("old.host")
            to.setText("new.host:81")
        }
        wizard.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The wizard appends its rule on a new line, with the old host quoted as \Q...\E, and the
        // text stays valid.
        assertTrue(text.text.endsWith("https://\n://\\Qold.host\\E -> ://new.host:81"))
        assertTrue(apply.isEnabled)

        val reopened = Robolectric.buildActivity(HttpToolsActivity::class.java).setup().get()
        // The wizard's rule was never applied, so a new activity loads the text that was saved
        // before it.
        assertEquals("a\\.example -> b.example\n\nhttp:// -> https://", reopened.findViewById<EditText>(R.id.ed_redirects).text.toString())
        assertTrue(reopened.supportFragmentManager.fragments.single() is HttpToolsFragment)
        reopened.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(reopened.isFinishing)
    }

    @Test
    fun theAppsRequestsFollowTheSavedRules() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("moved"))
            DebugFeatures.setStringValue("redirect", "//nowhere\\.example/ -> //${server.hostName}:${server.port}/moved/")
            assertEquals("moved", client.doPost("http://nowhere.example/path", "{}", mapOf("Content-Type" to "application/json")))
            assertEquals("/moved/path", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        }
    }

    @Test
    fun validatorRules() {
        val reported = mutableListOf<String>()
        val valid = RuleValidator.validate("\n  \n(unclosed -> x\n -> empty\nok -> fine\nb -> c -> d") { line, rule, why -> reported += "$line|$rule|$why" }
        assertFalse(valid)
        assertEquals(3, reported.size)
        assertTrue(reported[0].startsWith("3|(unclosed -> x|Unclosed group"))
        assertEquals("4| -> empty|empty pattern", reported[1])
        assertTrue(reported[2].startsWith("6|"))
        // The trailing newline gives an empty last line, which is skipped, so nothing is reported.
        assertTrue(RuleValidator.validate("\n\nok -> fine\n") { _, _, _ -> reported += "unexpected" })
        // rules drops the lines that fail to parse and keeps the rest in order.
        assertEquals(listOf("ok"), RuleValidator.rules("ok -> fine\nbad\n(x -> y").map { it.first.pattern })
    }
}
