/*
 * Shows one view for each registered storage and lets the user export or import their data from an
 * actions menu. The actions button opens a popup, and onSelected routes the chosen item either to
 * export or to the file picker. Export builds a map and asks whether to share the JSON as a file
 * or copy it to the clipboard. The picked file comes back in onActivityResult, where it is parsed
 * and handed to the import confirmation step.
 */
package com.calletro.plugin.xray.ui.fragments

import com.calletro.R

import helpers.ExportBuilder
import helpers.ExportManager
import helpers.FilePicker
import helpers.ImportManager
import helpers.inflate
import helpers.showPopupMenu

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.calletro.plugin.xray.storages.views.IImportExport
import com.calletro.plugin.xray.storages.views.StorageView
import com.calletro.storage.api.Storages

import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

class StoragesFragment : Fragment(), IImportExport {

    companion object {
        /**
         * Both create and newInstance return a new fragment with no arguments, and newInstance is
         * also exposed as a static method for Java callers.
         */
        fun create() = StoragesFragment()

        @JvmStatic
        fun newInstance(): StoragesFragment {
            return create()
        }

        /**
         * The fragment is passed in explicitly, and every item selected in the popup is forwarded
         * to its onSelected.
         */
        private fun showActionsMenu(fragment: StoragesFragment, view: View) {
            view.showPopupMenu(R.menu.xray_menu_storages_actions) { item ->
                fragment.onSelected(item)
            }
        }
    }

    override fun askExport(exporter: () -> Map<String, Any>?) {
        val activity = requireActivity()
        // Holds the index of the selected list item. It starts at 0 to match the preselected item,
        // the single-choice callback updates it, and a button click reads it.
        val choice = AtomicInteger(0)

        // One listener serves both buttons. The exporter runs on the click, so the data is
        // collected then and not when the dialog opens.
        val listener = DialogInterface.OnClickListener { di, i ->
            val map = if (choice.get() == 0) exporter() else exporter()
            val json = ExportManager.gson.toJson(map)
            // The positive button shares the JSON as a file. The neutral button is the only other
            // button wired to this listener, and it copies the JSON to the clipboard, while cancel
            // has no listener.
            if (DialogInterface.BUTTON_POSITIVE == i) {
                ExportManager.shareAsFile(activity, json)
            } else {
                ExportManager.copyToClipboard(activity, json)
            }
        }

        AlertDialog.Builder(activity)
            .setTitle(this.getString(R.string.xray_dlg_title_share))
            .setPositiveButton(R.string.xray_btn_share_target_file, listener)
            .setNeutralButton(R.string.xray_btn_share_target_clipboard, listener)
            .setNegativeButton(android.R.string.cancel, null)
            .setSingleChoiceItems(R.array.xray_share_events_type, 0) { di, i ->
                choice.set(i)
            }
            .show()
    }

    fun export() {
        askExport {
            buildExportMap()
        }
    }

    private fun buildExportMap(): Map<String, Any> {
        // Each call collects through a new ExportBuilder.
        return ExportBuilder().collect().build()
    }

    fun pickImportFile() {
        val activity = requireActivity()
        // The picker is started with this fragment, so its result arrives in onActivityResult
        // below.
        FilePicker.pickFile(activity, this)
    }

    fun onSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_export -> {
                export()
            }
            R.id.action_import -> {
                pickImportFile()
            }
        }
        // Reports every item as handled, even a null item or an unknown id.
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only results the picker recognises from the request and result codes are handled, and
        // all others are ignored here.
        if (FilePicker.isFilePicked(requestCode, resultCode)) {
            val context = requireContext()
            intent!!
            val jsonText = FilePicker.readFile(context, intent)
            // JSONObject throws if the file text is not a valid JSON object.
            val json = JSONObject(jsonText)
            val activity = requireActivity()
            // The import is passed as a callback to the confirmation step instead of being run
            // here.
            ImportManager.confirmImport(activity, json) { ImportManager.`import`(json) }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.xray_fragment_storages, container, false)
        view.setTag(R.id.fragment_title_tag, "Storages")

        // If the container is missing, no storage views are added. Otherwise one StorageView is
        // inflated for each entry of Storages.storages and attached with the entry key, its
        // storage and this fragment.
        view.findViewById<LinearLayout>(R.id.cnt_storages)?.also { linearLayout ->
            for ((s, storage) in Storages.storages) {
                inflater.inflate<StorageView>(R.layout.xray_view_storage_container, linearLayout) { v ->
                    v.attach(s, storage, this)
                }
            }
        }

        // If the button is missing, the actions menu cannot be opened.
        view.findViewById<ImageButton>(R.id.btn_actions)
            ?.setOnClickListener { v -> showActionsMenu(this@StoragesFragment, v) }

        return view
    }

}
