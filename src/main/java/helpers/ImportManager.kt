/*
 * Asks the user to confirm, then writes each storage's namespaces back with one set call per
 * namespace.
 */
package helpers

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.calletro.storage.api.Storages
import org.json.JSONObject

/** Writes an export (storage -> namespace -> key -> value) back into the app's storages. */
object ImportManager {
    fun confirmImport(activity: Activity, json: JSONObject, onYes: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("Import")
            .setMessage("Write the values of ${json.keys().asSequence().joinToString()} back?")
            .setPositiveButton(android.R.string.ok) { _, _ -> onYes() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun import(json: JSONObject) {
        for (storageName in json.keys()) {
            // Storages that are not registered are skipped without a message.
            val storage = Storages.storages[storageName] ?: continue
            // getJSONObject throws JSONException when an entry is not a JSON object, and the
            // namespaces written before that point stay written.
            val namespaces = json.getJSONObject(storageName)
            for (namespace in namespaces.keys()) {
                val items = namespaces.getJSONObject(namespace)
                // A JSON null becomes a Kotlin null; every other value is read with getString.
                storage.set(items.keys().asSequence().associateWith { if (items.isNull(it)) null else items.getString(it) }, namespace)
            }
        }
    }
}
