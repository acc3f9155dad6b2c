/*
 * Copies values out of the registered storages into nested maps; the adders can be chained, and
 * build returns what they gathered.
 */
package helpers

import com.calletro.storage.api.Storages

/** Builds the export shape of the app's storages: storage -> namespace -> key -> value. */
class ExportBuilder {
    private val data = LinkedHashMap<String, MutableMap<String, MutableMap<String, Any?>>>()

    private fun namespace(namespace: String, storage: String) =
        data.getOrPut(storage) { LinkedHashMap() }.getOrPut(namespace) { LinkedHashMap() }

    fun addNamespace(namespace: String, storage: String) = apply {
        // For an unknown storage or namespace nothing is added, not even an empty entry.
        Storages.storages[storage]?.getNamespace(namespace)?.let { namespace(namespace, storage).putAll(it) }
    }

    /**
     * Unlike addNamespace, this always creates the entry, storing whatever get returns, or null
     * for an unknown storage.
     */
    fun withItem(key: String, namespace: String, storage: String) = apply {
        namespace(namespace, storage)[key] = Storages.storages[storage]?.get(key, namespace)
    }

    fun withStorage(storage: String) = apply {
        Storages.storages[storage]?.getNamespaces()?.forEach { addNamespace(it, storage) }
    }

    /** Every storage. */
    fun collect() = apply { Storages.storages.keys.forEach { withStorage(it) } }

    /**
     * Returns the builder's own map, not a copy.
     */
    fun build(): Map<String, Any> = data
}
