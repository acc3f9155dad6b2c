package com.calletro.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import com.calletro.storage.api.Storages
import com.calletro.util.APLogger
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Provides a namespaced repository for [StorageRepository] backed by SharedPreferences.
 * Each namespace is a separate SharedPreferences file. A registry of namespaces is kept
 * in a separate, unscoped SharedPreferences file.
 */
class SharedPreferencesRepository(
    context: Context,
) : SharedPreferencesRepositoryBase(context) {

    companion object {
        private const val TAG = "SharedPreferencesRepository"
    }

    /**
     * Runs on every construction. After the first successful pass the legacy file is empty and
     * nothing is done.
     */
    init {
        migrate()
    }

    private fun migrate() {
        // The legacy file holds one JSON object string per namespace name.
        val old = getPreferences(file = "zapp")
        if (old.all.isNotEmpty()) {
            for ((name, json) in old.all) {
                // Non-string entries are skipped and then lost when the file is cleared below.
                if (json !is String) {
                    continue
                }
                try {
                    APLogger.debug(TAG,"Migrating namespace $name")
                    val preferences = getOrCreateNamespace(namespace = name).edit()
                    // A nested object or array is kept as its JSON text; a JSON null is left out.
                    for ((key, value) in Gson().fromJson(json, JsonObject::class.java).entrySet()) {
                        preferences.putString(key, if (value.isJsonPrimitive) value.asString else value.takeUnless { it.isJsonNull }?.toString())
                    }
                    preferences.apply()
                } catch (ex: Exception) {
                    APLogger.error(TAG,"Failed to migrate namespace $name", ex)
                    ex.printStackTrace()
                }
            }
            // Cleared even when some namespaces failed, so a failed one is not retried.
            old.edit().clear().apply()
            // deleteSharedPreferences exists only from API 24. Below that, the emptied file stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.deleteSharedPreferences("zapp")
            }
        }
    }

    override fun getPreferences(file: String): SharedPreferences {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE)
    }

    override fun getRegistryName(): String {
        return "namespace_registry"
    }

    override fun getStorageType(): Storages.StorageType {
        return Storages.StorageType.local
    }
}
