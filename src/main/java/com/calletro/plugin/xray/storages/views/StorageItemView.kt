/*
 * Shows one key of a storage namespace as a title/value row and lets the user copy, rename, edit,
 * delete or export that key. attach must run first: it stores the parent NamespaceView and key
 * name, and every other member reads the storage, namespace, api and storage name through that
 * parent. Menu choices reach onSelected, which routes them to the dialogs and actions. Renames and
 * deletes ask the parent to refresh its entries, while value edits only update this row's label.
 */
package com.calletro.plugin.xray.storages.views

import com.calletro.R

import helpers.ClipboardHelper
import helpers.ExportBuilder
import helpers.showPopupMenu

import android.content.Context
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.calletro.storage.api.IStorage

class StorageItemView : LinearLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Set only by attach; reading any member that depends on these before attach throws
     * UninitializedPropertyAccessException.
     */
    lateinit var namespaceView: NamespaceView
    lateinit var name: String

    /**
     * These getters ask namespaceView on every read, so the row always uses its parent's current
     * storage, namespace, api and storage name.
     */
    val api: IImportExport
        get() = namespaceView.api

    val namespace: String
        get() = namespaceView.namespace

    val storage: IStorage
        get() = namespaceView.storage

    val storageName: String
        get() = namespaceView.storageName

    fun attach(namespaceView: NamespaceView, name: String) {
        this.namespaceView = namespaceView
        this.name = name

        findViewById<TextView>(R.id.lbl_title).text = name

        val lblValue = findViewById<TextView>(R.id.lbl_value)
        // The value is read once here, and the long-click listener keeps this copy. A null value
        // is copied to the clipboard as an empty string.
        val value = storage.get(name, namespace)
        lblValue.setOnLongClickListener { view: View -> ClipboardHelper.copyToClipboard(view.context, value ?: ""); true }
        lblValue.text = value

        // Nullable because the layout may not contain the button; without it the row has no
        // actions menu.
        val btnActions: ImageButton? = findViewById(R.id.btn_actions)
        btnActions?.setOnClickListener { view: View -> view.showPopupMenu(R.menu.xray_menu_item_actions, ::onSelected) }
    }

    /**
     * Returns true for every item, including ids not listed, so the menu event always counts as
     * handled.
     */
    fun onSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_export -> exportItem()
            R.id.action_delete -> deleteItem()
            R.id.action_rename -> showRenameDialog()
            R.id.action_change -> showEditValueDialog()
        }
        return true
    }

    // The ".namespace" key is reserved and may not be edited
    fun isReadOnly(): Boolean {
        // This check shows its own toast, so callers that also toast show two messages.
        if (this.name == ".namespace") {
            Toast.makeText(context, "This key can not be changed", Toast.LENGTH_SHORT).show()
            return true
        }
        return false
    }

    fun showRenameDialog() {
        if (isReadOnly()) {
            Toast.makeText(context, "This key can not be renamed", Toast.LENGTH_SHORT).show()
            return
        }
        val editText = EditText(context)
        editText.setText(name)
        editText.setSingleLine(true)
        AlertDialog.Builder(context)
            .setView(editText)
            .setPositiveButton(android.R.string.ok) { _, _ -> confirmRename(editText) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The list is refreshed only after a successful rename; an unchanged or rejected name leaves
     * it as it is.
     */
    private fun confirmRename(editText: EditText) {
        val name = editText.text.toString()
        if (rename(name)) {
            namespaceView.refreshEntries()
        }
    }

    /**
     * Checks run in order: same name, then blank, then clash. Renaming "a" to "a" returns false
     * without a toast, "  " is rejected as empty, and an existing "b" is rejected as a duplicate.
     */
    fun rename(name: String): Boolean {
        if (this.name == name) {
            return false
        }
        if (name.isBlank()) {
            Toast.makeText(context, "Key name can not be empty", Toast.LENGTH_SHORT).show()
            return false
        }
        if (storage[name, namespace] != null) {
            Toast.makeText(context, "Key with this name already exists", Toast.LENGTH_SHORT).show()
            return false
        }
        // The value is read before removal, because removing the old key first would lose it.
        // this.name is updated last so later actions target the new key.
        val value = storage[this.name, namespace]
        storage.remove(this.name, namespace)
        storage.set(name, value, namespace)
        this.name = name
        return true
    }

    fun showEditValueDialog() {
        if (isReadOnly()) {
            Toast.makeText(context, "This key can not be changed", Toast.LENGTH_SHORT).show()
            return
        }
        val editText = EditText(context)
        editText.setText(storage[name, namespace])
        AlertDialog.Builder(context)
            .setView(editText)
            .setTitle(name)
            .setPositiveButton(android.R.string.ok) { _, _ -> saveValue(editText) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The label is re-read from storage rather than copied from the edit text, so it shows what
     * the storage actually holds.
     */
    private fun saveValue(editText: EditText) {
        storage.set(this.name, editText.text.toString(), namespace)
        val lblValue = findViewById<TextView>(R.id.lbl_value)
        lblValue.text = storage[this.name, namespace]
    }

    fun deleteItem() {
        if (isReadOnly()) {
            return
        }
        storage.remove(name, namespace)
        // The parent rebuilds its entries, so this row drops out of the list.
        namespaceView.refreshEntries()
    }

    fun exportItem() {
        // A builder function is passed instead of data, so the export map is built only when
        // askExport calls it.
        api.askExport { buildItemData() }
    }

    private fun buildItemData(): Map<String, Any> {
        return ExportBuilder()
            .withItem(name, namespace, storageName)
            .build()
    }
}
