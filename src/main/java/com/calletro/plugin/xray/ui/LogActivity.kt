/*
 * Shows four X-Ray pages as fragments in one container and switches between them with hide and
 * show, driven by a row of buttons. Each button is labelled by a title tag on its page's view. It
 * also activates remote logging from a PIN. The bucket service, whose address the bucket_url debug
 * setting can override, returns a log URL. The PIN and URL are then saved into the plugin's
 * settings, which reapplies the sinks.
 */
package com.calletro.plugin.xray.ui

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import bucket.ActivateBucketRequest
import bucket.ActivateBucketResponse
import com.calletro.R
import com.calletro.debugging.DebugFeatures
import com.calletro.identityservice.UUIDUtil
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.remoteprovision.IZapp
import com.calletro.plugin.xray.ui.fragments.EventLogFragmentEx
import com.calletro.plugin.xray.ui.fragments.SettingsLoggingFragment
import com.calletro.plugin.xray.ui.fragments.SettingsToolsFragment
import com.calletro.plugin.xray.ui.fragments.StoragesFragment
import com.calletro.util.APLogger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The X-Ray screens, one at a time, each tab and the title named by its fragment_title_tag. */
class LogActivity : AppCompatActivity() {
    /**
     * These same instances are added in onCreate and matched by identity in showPage.
     */
    private val pages: List<Fragment> = listOf(
        EventLogFragmentEx(),
        SettingsLoggingFragment.newInstance(),
        SettingsToolsFragment.newInstance(),
        StoragesFragment.newInstance(),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.xray_activity_log)
        supportFragmentManager.beginTransaction().apply {
            // commitNow applies the adds before onCreate returns.
            pages.forEach { add(R.id.cnt_pages, it) }
        }.commitNow()
    }

    override fun onStart() {
        super.onStart()
        val tabs = findViewById<LinearLayout>(R.id.cnt_tabs)
        // onStart runs on every return to the screen; the empty check builds the tabs and selects
        // the first page only once.
        if (tabs.childCount == 0) {
            pages.forEach { page ->
                tabs.addView(Button(this).apply {
                    text = titleOf(page)
                    setOnClickListener { showPage(page) }
                })
            }
            showPage(pages.first())
        }
    }

    /**
     * Null when the page has no view yet or its tag isn't a String, which leaves that button or
     * the title blank.
     */
    private fun titleOf(page: Fragment) = page.view?.getTag(R.id.fragment_title_tag) as? String

    fun showPage(page: Fragment) {
        supportFragmentManager.beginTransaction().apply {
            // Exactly the given instance is shown and every other page hidden; a fragment not in
            // pages leaves all of them hidden.
            pages.forEach { if (it === page) show(it) else hide(it) }
        }.commitNow()
        title = titleOf(page)
    }

    /** Activates remote logging: the bucket service turns the PIN into a log URL, kept with it. */
    fun submitPin(pin: String) {
        // With no X-Ray plugin created, the PIN is dropped without a message.
        val plugin = XRayPlugin.getInstance() ?: return
        // A new client is built per call, so a changed bucket_url applies on the next submit;
        // Retrofit throws if the base URL doesn't end in a slash.
        Retrofit.Builder()
            .baseUrl(DebugFeatures.getStringValue(BUCKET_URL_SETTING) ?: IZapp.BUCKET_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(IZapp::class.java)
            .activateBucket(ActivateBucketRequest(pin, UUIDUtil.getUUID()))
            .enqueue(object : Callback<ActivateBucketResponse> {
                override fun onResponse(call: Call<ActivateBucketResponse>, response: Response<ActivateBucketResponse>) {
                    val logUrl = response.body()?.logUrl
                    // A non-2xx status and a missing log_url both go to onFailure with the status;
                    // for example, a 200 reply without log_url reports "HTTP 200".
                    if (!response.isSuccessful || logUrl == null) return onFailure(call, Exception("HTTP ${response.code()}"))
                    // Only the remote fields change on the copy; all other saved settings are
                    // written back as they were.
                    plugin.updatePluginSettings(plugin.getSettings().apply {
                        remotePin = pin
                        remoteLogUrl = logUrl
                    })
                }

                override fun onFailure(call: Call<ActivateBucketResponse>, t: Throwable) {
                    APLogger.error(TAG, "Bucket activation failed", t)
                    runOnUiThread { Toast.makeText(this@LogActivity, "Activation failed: ${t.message}", Toast.LENGTH_LONG).show() }
                }
            })
    }

    companion object {
        private const val TAG = "LogActivity"

        /** The debug setting that points the bucket service elsewhere. */
        const val BUCKET_URL_SETTING = "bucket_url"
    }
}
