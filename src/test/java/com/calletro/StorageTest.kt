/*
 * Exercises storage both through the React Native LocalStorage module and through LocalStorage and
 * SharedPreferencesRepository directly. It covers namespaces, encrypted keychain items, change
 * events on the EventBus, and moving old entries into the namespaced form. The module is picked by
 * name from what reactModules builds, and the call helper returns each method's answer through a
 * Promise. Event lists are subscribed before the changes are made, and the main looper is run
 * before they are checked.
 */
package com.calletro

import android.content.Context
import com.calletro.eventbus.CallbackRegistry
import com.calletro.eventbus.EventBus
import com.calletro.reactnative.ReactNativeLocalStorageBridge
import com.calletro.storage.LocalStorage
import com.calletro.storage.SharedPreferencesRepository
import com.calletro.storage.md5
import com.calletro.storage.api.Storages
import com.calletro.storage.api.events.StorageEvents
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.File

class StorageTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val js = reactModules()["LocalStorage"] as ReactNativeLocalStorageBridge

    /**
     * Passes a new Promise to the module method and reads its value right after the call, so the
     * methods are expected to resolve before they return.
     */
    private fun call(block: (Promise) -> Unit) = Promise().also(block).value

    /**
     * Subscribes under the name in the class's EventBusType annotation, with StorageEvents.SOURCE,
     * and appends each event's value to the returned list.
     */
    private fun <T : Any> events(cls: Class<T>) = mutableListOf<T>().also { list ->
        EventBus.callbackRegistry.subscribeCallback(cls.getAnnotation(com.calletro.eventbus.EventBusType::class.java)!!.name,
            CallbackRegistry.ICallbackReceiver<T> { list += it.value!! }, cls, StorageEvents.SOURCE)
    }

    @Test
    fun jsLocalStorageKeepsItemsByNamespace() {
        // A null and an empty namespace are both expected to mean the default one. b, set with "",
        // is read back through getAllItems(null), and a, set with null, is gone when read with "".
        call { js.setItem("a", "1", null, it) }
        call { js.setItem("b", "2", "", it) }
        // The same key in "profile" is kept apart from the default namespace's a.
        call { js.setItem("a", "other", "profile", it) }
        assertEquals("1", call { js.getItem("a", null, it) })
        assertEquals("other", call { js.getItem("a", "profile", it) })
        val all = call { js.getAllItems(null, it) } as ReadableMap
        assertEquals("2", all.getString("b"))
        call { js.removeItem("a", null, it) }
        assertNull(call { js.getItem("a", "", it) })
        call { js.removeNamespace("profile", it) }
        assertNull(call { js.getNamespace("profile", it) })
        // Items written from JS are visible to LocalStorage in the default namespace.
        assertEquals("2", LocalStorage.get("b"))
    }

    @Test
    fun jsKeychainStorageIsEncrypted() {
        // Adds the test keystore provider before any keychain call.
        installKeystore()
        call { js.setKeychainItem("token", "s3cret-value", null, it) }
        call { js.setKeychainItem("token", "other-secret", "vault", it) }
        // An empty and a null namespace again reach the same default entry.
        assertEquals("s3cret-value", call { js.getKeychainItem("token", "", it) })
        assertEquals("other-secret", call { js.getKeychainItem("token", "vault", it) })
        // Keychain items are not readable through plain LocalStorage.
        assertNull(LocalStorage.get("token"))
        val files = File(app.applicationInfo.dataDir, "shared_prefs").listFiles().orEmpty()
        assertTrue(files.isNotEmpty())
        // No preference file holds the plain text, so the stored value is expected to be
        // encrypted.
        assertFalse(files.any { it.readText().contains("s3cret") })
        call { js.removeKeychainItem("token", null, it) }
        assertNull(call { js.getKeychainItem("token", null, it) })
    }

    @Test
    fun changesArePublishedOnTheBus() {
        val changed = events(StorageEvents.KeyChanged::class.java)
        val removed = events(StorageEvents.KeyRemoved::class.java)
        val dropped = events(StorageEvents.NamespaceRemoved::class.java)
        // Two sets, a key removal and a namespace removal. Each is expected to publish one event
        // of the matching type, seen only after idle.
        LocalStorage.set("k", "v1", "ns")
        LocalStorage.set("k", "v2", "ns")
        LocalStorage.remove("k", "ns")
        LocalStorage.removeNamespace("ns")
        idle()
        // Only the changes to k are compared; v1 and v2 are expected in the order they were set.
        assertEquals(listOf("v1", "v2"), changed.filter { it.key == "k" }.map { it.value })
        assertEquals(StorageEvents.KeyRemoved("k", "ns", Storages.StorageType.local), removed.single())
        assertEquals(StorageEvents.NamespaceRemoved("ns", Storages.StorageType.local), dropped.single())
    }

    @Test
    fun namespacesRegistryAndMigration() {
        val nullNamespace = Promise()
        // A namespace that was never written is expected to resolve with null rather than reject.
        js.getNamespace("never-written", nullNamespace)
        assertTrue(nullNamespace.isResolved)
        assertNull(nullNamespace.value)

        LocalStorage.set("x", "1", "first")
        // Writing into a namespace records it in the repository's namespace list.
        assertTrue("first" in SharedPreferencesRepository(app).getNamespaces())

        // Writes old-style entries to the zapp preferences: one JSON object under the namespace
        // name, and one value that is not JSON.
        app.getSharedPreferences("zapp", Context.MODE_PRIVATE).edit()
            .putString("legacy", """{"user":"ann","age":"7"}""")
            .putString("broken", "not json")
            .commit()
        // A new repository is expected to move these entries. legacy's fields become items of the
        // namespace legacy, broken yields nothing, and the zapp file ends up empty.
        val migrated = SharedPreferencesRepository(app)
        assertEquals("ann", migrated["user", "legacy"])
        assertEquals("7", migrated["age", "legacy"])
        assertNull(migrated["anything", "broken"])
        assertTrue(app.getSharedPreferences("zapp", Context.MODE_PRIVATE).all.isEmpty())

        // A namespace first read through getNamespace still reports its changes.
        app.getSharedPreferences("fresh".md5(), Context.MODE_PRIVATE).edit().putString(".namespace", "fresh").commit()
        // The file above is named by the md5 of the namespace and holds a .namespace marker naming
        // it. Because it was written directly, the repository first meets it through getNamespace.
        val changed = events(StorageEvents.KeyChanged::class.java)
        val repository = SharedPreferencesRepository(app)
        assertEquals(mapOf(".namespace" to "fresh"), repository.getNamespace("fresh"))
        repository.set("user", "bob", "fresh")
        idle()
        // The set is expected to publish exactly one KeyChanged for namespace fresh, carrying the
        // new value.
        assertEquals("bob", changed.single { it.namespace == "fresh" }.value)
    }
}
