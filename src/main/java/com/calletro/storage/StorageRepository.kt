/*
 * Contract for string values stored by key inside named namespaces, with single and batch writes,
 * removal by key or whole namespace, and listing.
 */
package com.calletro.storage

/** Namespaced key/value storage. */
interface StorageRepository {
    operator fun get(key: String, namespace: String): String?
    fun getNamespace(namespace: String): Map<String, *>?
    fun getNamespaces(): List<String>
    fun remove(key: String, namespace: String)
    fun removeNamespace(namespace: String)
    fun set(key: String, value: String?, namespace: String)
    fun set(pairs: Map<String, String?>, namespace: String)
}
