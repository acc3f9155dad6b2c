/*
 * Drives the X-Ray Storages and Events pages of LogActivity through their views, popup menus and
 * dialogs, then checks the stored data, the clipboard and the intents started. setUp puts a and b
 * into namespace alpha and c into beta of the local storage, and each test starts from that data.
 * The helpers find views by walking the decor view tree with descendants, pick an entry from a
 * view's action menu, and answer the latest dialog. Each of them runs the main looper afterwards,
 * so results can be read at once.
 */
package com.calletro

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.storages.views.NamespaceView
import com.calletro.plugin.xray.storages.views.StorageItemView
import com.calletro.plugin.xray.storages.views.StorageView
import com.calletro.plugin.xray.ui.fragments.StoragesFragment
import com.calletro.storage.LocalStorage
import com.calletro.storage.api.Storages
import com.calletro.util.APLogger
import com.calletro.xray.core.LogLevel
import config.LogLevelSetting
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

class StoragesScreenTest : AppTest() {
    /**
     * Looked up by the name local each time it is used.
     */
    private val local get() = Storages.storages["local"]!!

    @Before
    fun setUp() {
        installKeystore()
        LocalStorage.set(mapOf("a" to "1", "b" to "2"), "alpha")
        LocalStorage.set("c", "3", "beta")
    }

    /**
     * Opens the view's btn_actions popup, performs the menu item with this id, then runs the main
     * looper.
     */
    private fun View.action(id: Int) {
        findViewById<ImageButton>(R.id.btn_actions).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(id, 0)
        idle()
    }

    /**
     * Fills the dialog's first EditText when text is non-null, then presses the given button,
     * positive by default.
     */
    private fun answer(text: String?, button: Int = AlertDialog.BUTTON_POSITIVE) {
        latestDialog().apply { text?.let { input().setText(it) } }.getButton(button).performClick()
        idle()
    }

    /**
     * Exactly one StorageView must carry this storageName, or single throws.
     */
    private fun Activity.storage(name: String) =
        window.decorView.descendants().filterIsInstance<StorageView>().single { it.storageName == name }

    /**
     * The storage toggle is clicked only when it is off, because a click flips it. The namespace
     * toggle is clicked without that check, so each call flips it.
     */
    private fun StorageView.expand(namespace: String): NamespaceView {
        if (!findViewById<Switch>(R.id.cb_toggle).isChecked) findViewById<Switch>(R.id.cb_toggle).performClick()
        return descendants().filterIsInstance<NamespaceView>().single { it.namespace == namespace }
            .apply { findViewById<Switch>(R.id.cb_toggle).performClick() }
    }

    private fun NamespaceView.items() = descendants().filterIsInstance<StorageItemView>()

    private fun NamespaceView.item(name: String) = items().single { it.name == name }

    /**
     * Returns the text of the primary clip's first item and throws if nothing was copied.
     */
    private fun clipboard(activity: Activity) =
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun storagesAreListedAndEdited() {
        val activity = openLog("Storages")
        val storage = activity.storage("local")
        storage.findViewById<Switch>(R.id.cb_toggle).performClick()
        // Only alpha and beta are compared, since other namespaces may be listed too; they are
        // expected in this order.
        assertEquals(listOf("alpha", "beta"), storage.descendants().filterIsInstance<NamespaceView>().map { it.namespace }.filter { it in setOf("alpha", "beta") })
        val alpha = storage.expand("alpha")
        // Each namespace also lists its .namespace marker item, first.
        assertEquals(listOf(".namespace", "a", "b"), alpha.items().map { it.name })
        assertEquals("1", alpha.item("a").findViewById<TextView>(R.id.lbl_value).text)
        // The last child of the entries container is expected to be the Add button.
        assertEquals("Add new item", (alpha.findViewById<ViewGroup>(R.id.cnt_entries).let { it.getChildAt(it.childCount - 1) } as Button).text)

        alpha.descendants().filterIsInstance<Button>().single { it.text == "Add new item" }.performClick()
        // A key added through the dialog starts with an empty value.
        answer("c")
        assertEquals("", local["c", "alpha"])
        // Renaming a to a2 moves the value 1 across and removes a.
        alpha.item("a").action(R.id.action_rename)
        answer("a2")
        assertNull(local["a", "alpha"])
        assertEquals("1", local["a2", "alpha"])
        alpha.item("b").action(R.id.action_change)
        answer("22")
        assertEquals("22", alpha.item("b").findViewById<TextView>(R.id.lbl_value).text)
        // Delete asks nothing; c drops out of the shown items.
        alpha.item("c").action(R.id.action_delete)
        assertEquals(listOf(".namespace", "a2", "b"), alpha.items().map { it.name })

        // Exporting and pressing the neutral button puts JSON on the clipboard, nested as storage,
        // then namespace, then key. An item export holds only that item.
        alpha.item("b").action(R.id.action_export)
        answer(null, AlertDialog.BUTTON_NEUTRAL)
        assertEquals(mapOf("b" to "22"), JSONObject(clipboard(activity)).getJSONObject("local").getJSONObject("alpha").toMap())
        // A namespace export holds all of its keys, including the renamed a2.
        alpha.action(R.id.action_export)
        answer(null, AlertDialog.BUTTON_NEUTRAL)
        assertEquals("1", JSONObject(clipboard(activity)).getJSONObject("local").getJSONObject("alpha").getString("a2"))
        // A storage export also holds the other namespaces, such as beta.
        storage.action(R.id.action_export)
        answer(null, AlertDialog.BUTTON_NEUTRAL)
        assertEquals("3", JSONObject(clipboard(activity)).getJSONObject("local").getJSONObject("beta").getString("c"))

        // Deleting a namespace removes it both from the storage and from the view.
        storage.descendants().filterIsInstance<NamespaceView>().single { it.namespace == "beta" }.action(R.id.action_delete)
        assertNull(local.getNamespace("beta"))
        assertTrue(storage.descendants().filterIsInstance<NamespaceView>().none { it.namespace == "beta" })
    }

    @Test
    fun anExportedFileIsImportedBack() {
        val activity = openLog("Storages")
        // The page's root view carries the export and import actions for all storages.
        val page = activity.supportFragmentManager.fragments.single { it is StoragesFragment }.requireView()
        page.action(R.id.action_export)
        // The positive button shares a file. The started intent wraps an ACTION_SEND, and the data
        // is written to storages_export.json in the cache folder.
        answer(null)
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val exported = File(activity.cacheDir, "storages_export.json")
        assertEquals("2", JSONObject(exported.readText()).getJSONObject("local").getJSONObject("alpha").getString("b"))

        // The data is changed after the export, so the import has something to restore.
        LocalStorage.set("b", "changed", "alpha")
        LocalStorage.removeNamespace("beta")
        page.action(R.id.action_import)
        val pick = shadowOf(activity).nextStartedActivity
        // Returns the exported file as the picker's result. The positive answer that follows
        // confirms the import, which brings back alpha's b and beta's c.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(exported)))
        idle()
        answer(null)
        assertEquals("2", local["b", "alpha"])
        assertEquals("3", local["c", "beta"])
    }

    @Test
    fun eventLogListsSharesAndClears() {
        // With the memory level at info, the debug message is expected to stay out of the Events
        // list while the info message is listed.
        XRayPlugin.getInstance()!!.let { it.updatePluginSettings(it.getSettings().apply { memoryLevel = LogLevelSetting(LogLevel.info) }) }
        APLogger.debug("Test", "too quiet")
        APLogger.info("Test", "listed")
        val activity = openLog("Events")
        val list = activity.window.decorView.descendants().filterIsInstance<ListView>().single()
        val shown = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // A listed entry ends with the tag, shown as App/Test, followed by the message.
        assertTrue(shown.any { it.endsWith("App/Test: listed") })
        assertTrue(shown.none { it.contains("too quiet") })

        // Share sends a chooser whose inner intent carries the listed text; Clear then empties the
        // list's adapter.
        activity.window.decorView.descendants().filterIsInstance<Button>().single { it.text == "Share" }.performClick()
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("listed"))
        activity.window.decorView.descendants().filterIsInstance<Button>().single { it.text == "Clear" }.performClick()
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun refusals() {
        val alpha = openLog("Storages").storage("local").expand("alpha")
        val add = alpha.descendants().filterIsInstance<Button>().single { it.text == "Add new item" }
        add.performClick()
        // A key of only a space is refused like an empty one. An existing key is refused next, and
        // a keeps its value.
        answer(" ")
        assertEquals("Key name can not be empty", ShadowToast.getTextOfLatestToast())
        add.performClick()
        answer("a")
        assertEquals("Key with this name already exists", ShadowToast.getTextOfLatestToast())
        assertEquals("1", local["a", "alpha"])

        // Renaming to an empty name or to an existing one is refused with the same toasts.
        listOf("" to "Key name can not be empty", "b" to "Key with this name already exists").forEach { (name, toast) ->
            alpha.item("a").action(R.id.action_rename)
            answer(name)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // Renaming to the current name returns false and changes nothing.
        assertEquals(false, alpha.item("a").rename("a"))
        assertEquals("1", local["a", "alpha"])
        assertEquals("2", local["b", "alpha"])

        // The .namespace marker refuses rename, change and delete alike. The toasts are reset
        // before each action, so each refusal is checked on its own.
        for (action in listOf(R.id.action_rename, R.id.action_change, R.id.action_delete)) {
            ShadowToast.reset()
            alpha.item(".namespace").action(action)
            assertTrue(ShadowToast.showedToast("This key can not be changed"))
        }
        assertEquals("alpha", local[".namespace", "alpha"])
    }
}

/**
 * Maps a JSONObject's top-level keys to their values; nested objects stay JSONObject values.
 */
private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { get(it) }
