/*
 * Starts LaunchActivity under Robolectric and expects the window background to be a ColorDrawable
 * of one fixed ARGB value, and an XRayPlugin instance to exist afterwards.
 */
package com.calletro

import android.graphics.drawable.ColorDrawable
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.ui.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {
    @Test
    fun launcherTakesTheThemeColourAndTheXRayPluginExists() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertEquals(0xFF1E3A5F.toInt(), (activity.window.decorView.background as ColorDrawable).color)
        assertNotNull(XRayPlugin.getInstance())
    }
}
