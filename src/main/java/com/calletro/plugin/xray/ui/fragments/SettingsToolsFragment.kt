/*
 * Builds the debug tools screen. A timing-logging switch sits alongside a button for sharing the
 * timings report, and there is an analytics toast-level spinner. A storefront debug link appears
 * only when that plugin is loaded, plus one switch and description per debug feature flag and a
 * button that opens the HTTP tools activity. btnShareTimings is assigned in onCreateView and read
 * by updateShareTimingsVisibility. That method runs after each switch change and in every
 * onResume.
 */
package com.calletro.plugin.xray.ui.fragments

import com.calletro.R

import widgets.SpinnerHelper

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.debugging.DebugFeatures
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.sinks.TimingsReportFile
import com.calletro.plugin.xray.ui.HttpToolsActivity
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.AppData
import com.calletro.util.OSUtil

import reports.LogReportSender

class SettingsToolsFragment : Fragment() {

    /**
     * Must be assigned before updateShareTimingsVisibility runs; onCreateView assigns it before
     * onResume or any user tap on the switch.
     */
    lateinit var btnShareTimings: View

    fun updateShareTimingsVisibility() {
        // Visibility follows whether the timings report file exists, not the switch state.
        btnShareTimings.visibility = if (TimingsReportFile.getInstance().exists()) View.VISIBLE else View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.xray_fragment_settings_tools, container, false)
        view.setTag(R.id.fragment_title_tag, "Tools")

        // The timing switch is wired only when a plugin instance exists.
        XRayPlugin.getInstance()?.let { plugin ->
            view.findViewById<SwitchCompat>(R.id.switchTimingLogging).run {
                isChecked = plugin.getSettings().getTimingLogging() == true
                setOnCheckedChangeListener { _, isChecked ->
                    plugin.getSettings().apply {
                        setTimingLogging(isChecked)
                        plugin.updatePluginSettings(this)
                    }
                    updateShareTimingsVisibility()
                }
            }
        }

        btnShareTimings = view.findViewById<View>(R.id.btn_share_timings).apply {
            setOnClickListener {
                LogReportSender.sendLogReport(requireActivity(), TimingsReportFile.getInstance())
            }
        }

        view.findViewById<Spinner>(R.id.cb_analytics_toasts).apply {
            AnalyticsAgentUtil.getInstance().let { agent ->
                adapter = ArrayAdapter.createFromResource(context, R.array.xray_analytics_toasts_levels, android.R.layout.simple_spinner_dropdown_item)
                // The spinner position is treated as the ToastLevel ordinal in both directions. A
                // position outside the enum range falls back to none.
                setSelection(agent.getToastLevel().ordinal)
                SpinnerHelper.onItemSelected(this) {
                    agent.setToastLevel(
                            AnalyticsAgentUtil.ToastLevel.values().let { levels ->
                                if (it in 0 until levels.size) levels[it]
                                else AnalyticsAgentUtil.ToastLevel.none
                            })
                }
            }
        }


        view.findViewById<ViewGroup>(R.id.cnt_dbg_storefront).apply {
            // The storefront section is shown only when PluginManager returns that plugin;
            // otherwise it is hidden.
            PluginManager.getInstance().getPlugin(StorefrontPluginId)?.let {
                visibility = View.VISIBLE
                findViewById<View>(R.id.btn_dbg_storefront).apply {
                    val uri = Uri.parse(AppData.getProperty("url_scheme_prefix") + "://" + StorefrontPluginId + "?debug=true")
                    setOnClickListener { requireActivity().startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                }
            } ?: run {
                visibility = View.GONE
            }
        }

        view.findViewById<LinearLayout>(R.id.cnt_feature_flags).apply {
            // Clearing first leaves the container with exactly one switch and one description per
            // flag returned by getFeatures().
            removeAllViews()
            DebugFeatures.getFeatures().forEach { flag ->
                addView(SwitchCompat(context).apply {
                    text = flag.name
                    isChecked = DebugFeatures.isFeatureFlagEnabled(flag.name)
                    setTypeface(null, Typeface.BOLD)
                    setOnCheckedChangeListener { _, isChecked -> DebugFeatures.toggleFeatureFlag(flag.name, isChecked) }
                })
                addView(TextView(this@SettingsToolsFragment.context).apply {
                    setText(flag.description)
                    // Existing padding is kept, and 10 dp is added below each description to space
                    // consecutive flags.
                    setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + OSUtil.convertDPToPixels(10))
                })
            }
        }

        view.findViewById<View>(R.id.btn_dbg_http_tools).apply {
            setOnClickListener {
                startActivity(Intent(this@SettingsToolsFragment.context, HttpToolsActivity::class.java))
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Rechecks the file on each return to the screen, since it may have been created or
        // removed in the meantime.
        updateShareTimingsVisibility()
    }

    companion object {
        @JvmStatic
        fun newInstance(): SettingsToolsFragment {
            return SettingsToolsFragment()
        }

        /**
         * Used both to look up the plugin and as the host of the debug deep link.
         */
        const val StorefrontPluginId = "quick-brick-storefront"
    }
}
