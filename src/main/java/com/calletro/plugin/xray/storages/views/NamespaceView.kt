/*
 * Displays one storage namespace as a collapsible list of its keys. attach wires the title, a
 * toggle that builds or drops the entry rows, and an actions menu for export or deletion. The
 * storage-related properties forward to the parent StorageView, so attach must run before any of
 * them is read. refreshEntries rebuilds one row per key plus an add button that creates keys with
 * empty values.
 */
package com.calletro.plugin.xray.storages.views

import com.calletro.R
import helpers.ExportBuilder
import helpers.inflate
import helpers.showPopupMenu
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.calletro.storage.api.IStorage

class NamespaceView : LinearLayout {

    /**
     * Set only in attach; the api, storage and storageName getters throw if read before that.
     */
    private lateinit var storageView: StorageView
    lateinit var namespace: String
    private lateinit var container: LinearLayout

    val api: IImportExport get() = storageView.api
    val storage: IStorage get() = storageView.storage
    val storageName: String get() = storageView.storageName

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun attach(
        storageView: StorageView,
        namespace: String
    ) {
        this.storageView = storageView
        this.namespace = namespace

        container = findViewById<LinearLayout>(R.id.cnt_entries)

        findViewById<TextView>(R.id.lbl_title).apply { text = namespace }

        // Rows exist only while checked: checking fills the container, unchecking hides it and
        // removes all its children.
        findViewById<Switch>(R.id.cb_toggle)?.apply {
            setOnCheckedChangeListener { _, checked ->
                container.visibility = if (checked) View.VISIBLE else View.GONE
                if (checked) refreshEntries() else container.removeAllViews()
            }
        }

        // The popup's item clicks are routed to onSelected.
        findViewById<ImageButton>(R.id.btn_actions)?.setOnClickListener { view ->
            view.showPopupMenu(R.menu.xray_menu_namespace_actions, ::onSelected)
        }
    }

    /**
     * Returns true for every item, so ids other than export and delete are also reported as
     * handled.
     */
    private fun onSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_export -> exportNamespace()
            R.id.action_delete -> deleteNamespace()
        }
        return true
    }

    private fun exportNamespace() {
        // The lambda is passed unevaluated, so the export data is built only if the api
        // implementation invokes it.
        api.askExport {
            ExportBuilder().addNamespace(namespace, storageName).build()
        }
    }

    private fun deleteNamespace() {
        storage.removeNamespace(namespace)
        // Reloads the parent's namespace list after the removal.
        storageView.loadNamespaces()
    }

    /**
     * Blank names such as "   " and names already present in the namespace are rejected with a
     * toast; otherwise the key is stored with an empty string value and the rows are rebuilt.
     */
    private fun showAddItemDialog() {
        val input = EditText(context).apply {
            setSingleLine(true)
        }

        AlertDialog.Builder(context)
            .setView(input)
            .setTitle("New item title")
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val key = input.text.toString()
                if (key.isBlank()) {
                    Toast.makeText(context, "Key name can not be empty", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                if (storage.get(key, namespace) != null) {
                    Toast.makeText(context, "Key with this name already exists", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                storage.set(key, "", namespace)
                refreshEntries()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Clears the container, then inflates one StorageItemView per key and attaches each with this
     * view and its key. If getNamespace returns null, only the add button is shown.
     */
    fun refreshEntries() {
        val inflater = LayoutInflater.from(context)
        container.removeAllViews()
        storage.getNamespace(namespace)?.keys?.toList()?.forEach { key ->
            inflater.inflate<StorageItemView>(R.layout.xray_view_storage_item, container) {
                it.attach(this, key)
            }
        }
        // Added after all rows, so the button is always last in the container.
        Button(context).apply {
            text = "Add new item"
            setOnClickListener { showAddItemDialog() }
        }.also { container.addView(it) }
    }

}
