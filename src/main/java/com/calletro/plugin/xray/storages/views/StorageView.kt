/*
 * Shows one storage as a titled section whose namespace list can be shown or hidden. attach stores
 * the storage, its name and the import/export api, then wires the actions menu and the switch.
 * Turning the switch on loads every namespace into the container, and turning it off empties the
 * container. Each namespace view gets this StorageView as its parent through NamespaceView.attach.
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
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.calletro.storage.api.IStorage

class StorageView : LinearLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    lateinit var storageName: String
    lateinit var storage: IStorage
    lateinit var api: IImportExport
    /**
     * Holds the namespace views. It is assigned in attach, so loadNamespaces and the switch
     * listener need attach to have run.
     */
    lateinit var container: LinearLayout

    fun attach(name: String, storage: IStorage, api: IImportExport) {

        this.storageName = name
        this.storage = storage
        this.api = api

        findViewById<TextView>(R.id.lbl_title).text = name

        this.container = findViewById<LinearLayout>(R.id.cnt_namespaces)

        val btnActions: ImageButton? = findViewById(R.id.btn_actions)
        btnActions?.setOnClickListener { it.showPopupMenu(R.menu.xray_menu_storage_actions, ::onSelected) }

        val cbToggle: Switch? = findViewById(R.id.cb_toggle)
        // Hiding removes the namespace views, so showing again rebuilds them from current storage
        // contents.
        cbToggle?.setOnCheckedChangeListener { _, value ->
            container.visibility = if (value) View.VISIBLE else View.GONE
            if (value) {
                loadNamespaces()
            } else {
                container.removeAllViews()
            }
        }


    }

    fun onSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_export -> exportStorage()
        }
        return true
    }

    fun loadNamespaces() {
        // The container is cleared first so that repeated loads do not duplicate namespaces.
        container.removeAllViews()
        val inflater = LayoutInflater.from(context)
        // Namespaces appear in sorted order; for example, "b" and "a" are shown as a, then b.
        for (namespace in storage.getNamespaces().sorted()) {
            inflater.inflate(R.layout.xray_view_namespace_container, container) { namespaceView: NamespaceView ->
                attachNamespace(namespace, namespaceView)
            }
        }
    }

    private fun attachNamespace(namespace: String, namespaceView: NamespaceView) {
        namespaceView.attach(this, namespace)
    }

    fun exportStorage() {
        // The export map is built lazily, and only when askExport calls the lambda; it names the
        // whole storage.
        this.api.askExport { buildExportData() }
    }

    private fun buildExportData(): Map<String, Any> {
        return ExportBuilder()
            .withStorage(storageName)
            .build()
    }
}
