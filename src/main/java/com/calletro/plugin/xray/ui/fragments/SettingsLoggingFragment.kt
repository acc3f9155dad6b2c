/*
 * Builds the logging settings screen: each switch, level spinner and button is filled from the
 * plugin's current settings and writes user changes back through updatePluginSettings. Switches
 * and spinners use a local read-modify-write helper. The remote-log and IP-log buttons open
 * dialogs and relabel themselves whenever the plugin's settings LiveData emits. Spinner positions
 * map to log levels by enum order, with one extra trailing "off" entry. When no plugin instance
 * exists, the inflated layout is returned without any of this wiring.
 */
package com.calletro.plugin.xray.ui.fragments

import com.calletro.R

import config.LogLevelSetting
import config.XRaySettings

import widgets.SpinnerHelper

import helpers.ClipboardHelper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.calletro.identityservice.UUIDUtil
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.ui.LogActivity
import com.calletro.xray.core.LogLevel

class SettingsLoggingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.xray_fragment_settings_logging, container, false)
        view.setTag(R.id.fragment_title_tag, "Logging")

        XRayPlugin.getInstance()?.let { plugin ->
            val settings = plugin.getSettings()

            // Reads the current settings, lets the block change them and stores them back
            fun XRayPlugin.editSettings(block: (XRaySettings) -> Unit) {
                // Settings are re-read through getSettings() on every change instead of reusing
                // the snapshot taken when the view was built.
                val current = getSettings()
                block(current)
                updatePluginSettings(current)
            }

            view.findViewById<SwitchCompat>(R.id.switchNotification).run {
                // Comparing with true makes an unset (null) value show as off.
                isChecked = settings.getNotificationLogging() == true
                setOnCheckedChangeListener { _, isChecked ->
                    plugin.editSettings { it.setNotificationLogging(isChecked) }
                }
            }

            view.findViewById<SwitchCompat>(R.id.switchCrashReporting).run {
                isChecked = settings.getCrashReporting() == true
                setOnCheckedChangeListener { _, isChecked ->
                    plugin.editSettings { it.setCrashReporting(isChecked) }
                }
            }

            view.findViewById<SwitchCompat>(R.id.switchShortcut).run {
                isChecked = settings.getShortcutEnabled() == true
                setOnCheckedChangeListener { _, isChecked ->
                    plugin.editSettings { it.setShortcutEnabled(isChecked) }
                }
            }

            view.findViewById<Spinner>(R.id.cbAdbLogLevel).apply {
                // The spinner passes a position, which toLogLevelSetting converts; with N log
                // levels, position N is the "off" entry and becomes an empty LogLevelSetting.
                setupLevelSpinner(settings.adbLevel) { plugin.editSettings { settings -> settings.apply { adbLevel = it.toLogLevelSetting() } } }
            }
            view.findViewById<Spinner>(R.id.cbMemoryLogLevel).apply {
                setupLevelSpinner(settings.memoryLevel) { plugin.editSettings { settings -> settings.apply { memoryLevel = it.toLogLevelSetting() } } }
            }
            view.findViewById<Spinner>(R.id.cbFileLogLevel).apply {
                setupLevelSpinner(settings.fileLevel) { plugin.editSettings { settings -> settings.apply { fileLevel = it.toLogLevelSetting() } } }
            }
            view.findViewById<Spinner>(R.id.cbReactLogLevel).apply {
                setupLevelSpinner(settings.reactLevel) { plugin.editSettings { settings -> settings.apply { reactLevel = it.toLogLevelSetting() } } }
            }

            view.findViewById<SwitchCompat>(R.id.switchReactNativeDebugLogging).run {
                isChecked = settings.getReactNativeDebugLogging() == true
                setOnCheckedChangeListener { _, isChecked ->
                    plugin.editSettings { it.setReactNativeDebugLogging(isChecked) }
                }
            }

            view.findViewById<ViewGroup>(R.id.cnt_remoteLog).findViewById<TextView>(R.id.lbl_uuid).apply {
                // The label shows the identifier, and a tap copies it, again read through
                // getUUID(), and confirms with a toast.
                text = UUIDUtil.getUUID()
                setOnClickListener {
                    ClipboardHelper.copyToClipboard(context, UUIDUtil.getUUID(), "UUID")
                    Toast.makeText(context, R.string.msg_uuid_copied, Toast.LENGTH_LONG).show()
                }
            }

            view.findViewById<Button>(R.id.btnRemoteLog).let { btnRemoteLog ->
                btnRemoteLog.setOnClickListener { showPinDialog(plugin) }
                // The label is set once now, then again on each settings emission; observing with
                // viewLifecycleOwner ties the observer to this view's lifetime.
                updateRemoteLogLabel(btnRemoteLog, settings)
                plugin.settingsLiveData.apply {
                    observe(viewLifecycleOwner, Observer {
                        updateRemoteLogLabel(btnRemoteLog, it)
                    })
                }
            }

            view.findViewById<Button>(R.id.btnIPLog).let { btnIpLog ->
                updateIpLogLabel(btnIpLog, settings)
                btnIpLog.setOnClickListener { showRemoteTargetDialog(plugin) }
                plugin.settingsLiveData.apply {
                    observe(viewLifecycleOwner, Observer {
                        updateIpLogLabel(btnIpLog, it)
                    })
                }
            }
        }

        return view
    }

    /**
     * Acts as a toggle. If a PIN is stored, both the PIN and the remote log URL are cleared and
     * saved. Otherwise a PIN is asked for, and a non-empty entry goes to submitPin only when the
     * host activity is a LogActivity. The button label follows through the LiveData observer.
     */
    fun showPinDialog(plugin: XRayPlugin) {
        val settings = plugin.getSettings()
        if (!settings.getRemotePin().isNullOrEmpty()) {
            settings.setRemotePin(null)
            settings.setRemoteLogUrl(null)
            plugin.updatePluginSettings(settings)
        } else {
            val activity = requireActivity()
            val text = EditText(activity)

            AlertDialog.Builder(activity)
                    .setView(text)
                    .setTitle("PIN")
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        val pin = text.text.toString()
                        if (pin.isNotEmpty()) {
                            (activity as? LogActivity)?.submitPin(pin)
                        }
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
        }
    }

    /**
     * The input is prefilled with the stored IP log URL. Disable clears it, and OK saves the
     * normalized text only when the raw text differs from the stored value. The settings object
     * read when the dialog opens is the one written back.
     */
    fun showRemoteTargetDialog(plugin: XRayPlugin) {
        val settings = plugin.getSettings()
        val text = EditText(requireActivity()).apply { setText(settings.getIpLogUrl() ?: "") }

        AlertDialog.Builder(requireActivity())
                .setView(text)
                .setTitle(R.string.dlg_xray_remote_target_ip_title)
                .setNeutralButton(R.string.btn_xray_remote_logz_disable) { _, _ ->
                    settings.setIpLogUrl(null)
                    plugin.updatePluginSettings(settings)
                }
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val url = text.text.toString()
                    if (url != settings.getIpLogUrl()) {
                        settings.setIpLogUrl(url.normalizeTargetUrl())
                        plugin.updatePluginSettings(settings)
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    /**
     * A stored non-empty PIN shows the disable label; otherwise the disabled text is shown.
     */
    fun updateRemoteLogLabel(btn: Button, settings: XRaySettings) {
        btn.text =
                if (!settings.getRemotePin().isNullOrEmpty())
                    getString(R.string.btn_xray_remote_logz_disable)
                else
                    getString(R.string.btn_xray_remote_zapp_disabled)
    }

    /**
     * A non-empty IP log URL is shown as the label itself; null or empty falls back to the
     * disabled text.
     */
    fun updateIpLogLabel(btn: Button, settings: XRaySettings) {
        btn.text = settings.getIpLogUrl()?.takeIf { it.isNotEmpty() }
                ?: getString(R.string.btn_xray_remote_zapp_disabled)
    }

    companion object {

        @JvmStatic
        fun newInstance(): SettingsLoggingFragment {
            return SettingsLoggingFragment()
        }

        // Positions past the last log level mean "off"
        fun Int.toLogLevelSetting(): LogLevelSetting =
                if (LogLevel.values().size <= this) LogLevelSetting()
                else LogLevelSetting(LogLevel.values()[this])

        /**
         * Entries are the LogLevel names in declaration order followed by "off". A null setting or
         * null inner level selects index LogLevel.values().size, which is the "off" entry.
         */
        fun Spinner.setupLevelSpinner(level: LogLevelSetting?, listener: (selected: Int) -> Unit) {
            adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                    LogLevel.values().map { it.name } + "off")
            setSelection(level?.level?.level ?: LogLevel.values().size)
            // The selection listener is registered in a posted runnable, so it is attached only
            // after the setSelection call above.
            post {
                SpinnerHelper.onItemSelected(this) { listener(it) }
            }
        }

        fun String.normalizeTargetUrl(): String =
                if (startsWith("ws")) this
                else let { url ->
                    if (url.startsWith("https://") || url.startsWith("http://")) url
                    else "http://$url"
                }.let { if (it.endsWith("/")) it else "$it/" }
    }
}
