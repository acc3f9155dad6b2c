/*
 * Keeps each namespace in its own SharedPreferences file, marked by a name entry inside it and
 * recorded in a separate registry file that maps namespace to file name. Reads and writes go
 * through getOrCreateNamespace, which caches one instance per namespace, writes the marker and
 * registry entry the first time, and registers this object as a change listener.
 * onSharedPreferenceChanged then turns each key change into a StorageEvents post. Subclasses
 * decide how files are named and opened, and which registry and storage type to use. The
 * namespaces map holds the cache and also serves as the lock for all namespace and registry
 * access.
 */
package com.calletro.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import com.calletro.storage.api.Storages
import com.calletro.storage.api.events.StorageEvents

import java.util.HashMap

abstract class SharedPreferencesRepositoryBase(
    val context: Context,
) : StorageRepository, SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
        private const val TAG = "SharedPreferencesRepositoryBase"
        /**
         * Key of the marker entry whose value is the readable namespace name, since the file name
         * is derived from it; this entry also shows up in getNamespace's map.
         */
        private const val NAMESPACE_NAME_TAG = ".namespace"
    }

    private val namespaces = HashMap<String, SharedPreferences>()

    /**
     * Lazy, so the abstract getRegistryName and getPreferences are not called while the base
     * constructor runs.
     */
    private val registry: SharedPreferences by lazy {
        getPreferences(file = getRegistryName())
    }

    abstract fun getPreferences(file: String): SharedPreferences
    abstract fun getRegistryName(): String
    abstract fun getStorageType(): Storages.StorageType

    open fun getFileName(namespace: String): String {
        return namespace.md5()
    }

    /**
     * Lookup only: never writes the marker or registry. Instances cached here get the change
     * listener too, and getOrCreateNamespace returns cached instances as they are.
     */
    private fun getExistingNamespace(namespace: String): SharedPreferences? {
        synchronized(namespaces) {
            return namespaces[namespace]
                ?: run {
                    val preferences = getPreferences(file = getFileName(namespace))
                    if (!preferences.contains(NAMESPACE_NAME_TAG)) {
                        return@run null
                    }
                    namespaces[namespace] = preferences
                    preferences.registerOnSharedPreferenceChangeListener(this)
                    preferences
                }
        }
    }

    override fun get(
        key: String,
        namespace: String,
    ): String? {
        // Even a read creates the namespace, writing its marker and registry entry if they are
        // absent.
        return getOrCreateNamespace(namespace = namespace).getString(key, null)
    }

    override fun getNamespace(namespace: String): Map<String, *>? {
        // Null when the namespace's file has no marker, so an unknown namespace is not created
        // here.
        return getExistingNamespace(namespace = namespace)?.all
    }

    override fun getNamespaces(): List<String> {
        synchronized(namespaces) {
            // Lists the registry, so namespaces written in an earlier process are listed too.
            return registry.all.keys.toList()
        }
    }

    fun getOrCreateNamespace(namespace: String): SharedPreferences {
        synchronized(namespaces) {
            return namespaces[namespace] ?: run {
                val filename = getFileName(namespace = namespace)
                val preferences = getPreferences(file = filename)
                // Only a file without the marker is new, so the registry entry is written once per
                // namespace; a file that already has the marker is just cached.
                if (!preferences.contains(NAMESPACE_NAME_TAG)) {
                    preferences.edit().putString(NAMESPACE_NAME_TAG, namespace).apply()
                    registry.edit().putString(namespace, filename).apply()
                }
                namespaces[namespace] = preferences
                preferences.registerOnSharedPreferenceChangeListener(this)
                preferences
            }
        }
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences,
        key: String?,
    ) {
        if (key != null) {
            val namespace = sharedPreferences.getString(NAMESPACE_NAME_TAG, null)
            if (namespace != null) {
                // Android treats putString with a null value as remove, so set(key, null) reaches
                // this branch as a removal event.
                if (sharedPreferences.contains(key)) {
                    StorageEvents.postKeyChanged(
                        key = key,
                        namespace = namespace,
                        type = getStorageType(),
                        value = sharedPreferences.getString(key, null)!!,
                    )
                } else {
                    StorageEvents.postKeyRemoved(
                        key = key,
                        namespace = namespace,
                        type = getStorageType(),
                    )
                }
            }
        }
    }

    override fun remove(
        key: String,
        namespace: String,
    ) {
        getOrCreateNamespace(
            namespace = namespace,
        ).edit().remove(key).apply()
    }

    override fun removeNamespace(namespace: String) {
        synchronized(namespaces) {
            // Dropping the cached instance makes the next access go through getPreferences again
            // and, once the marker is gone, rewrite the marker and registry entry.
            namespaces.remove(namespace)
            registry.edit().remove(namespace).apply()
            val filename = getFileName(namespace = namespace)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.deleteSharedPreferences(filename)
            } else {
                val instance = getPreferences(file = filename)
                if (instance.contains(NAMESPACE_NAME_TAG)) {
                    instance.edit().clear().apply()
                }
            }
            // Posted even when the namespace never existed.
            StorageEvents.postNamespaceRemoved(namespace = namespace, type = getStorageType())
        }
    }

    override fun set(
        key: String,
        value: String?,
        namespace: String,
    ) {
        getOrCreateNamespace(
            namespace = namespace,
        ).edit().putString(key, value).apply()
    }

    override fun set(
        pairs: Map<String, String?>,
        namespace: String,
    ) {
        val preferences = getOrCreateNamespace(
            namespace = namespace,
        ).edit()
        // All pairs go through one editor and one apply, so they are committed together.
        pairs.forEach { (key, value) ->
            preferences.putString(key, value)
        }
        preferences.apply()
    }
}
