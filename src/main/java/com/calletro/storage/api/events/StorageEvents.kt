/*
 * Turns storage changes into three event data classes and publishes each on the EventBus under the
 * storage source: a key set, a key removed, and a namespace removed. Each event carries the
 * storage type, so listeners can tell local changes from secure ones.
 */
package com.calletro.storage.api.events

import com.calletro.eventbus.Event
import com.calletro.eventbus.EventBus
import com.calletro.eventbus.EventBusType
import com.calletro.storage.api.Storages

/** Storage changes, published on the EventBus from source "storage". */
object StorageEvents {
    const val SOURCE = "storage"

    /**
     * Data classes, so two events with equal fields compare equal.
     */
    @EventBusType("storage_key_changed")
    data class KeyChanged(val key: String, val namespace: String, val type: Storages.StorageType, val value: String)

    @EventBusType("storage_key_removed")
    data class KeyRemoved(val key: String, val namespace: String, val type: Storages.StorageType)

    @EventBusType("storage_namespace_removed")
    data class NamespaceRemoved(val namespace: String, val type: Storages.StorageType)

    /**
     * value is non-null here; a removal goes through postKeyRemoved instead.
     */
    fun postKeyChanged(key: String, namespace: String, type: Storages.StorageType, value: String) =
        post(KeyChanged(key, namespace, type, value))

    fun postKeyRemoved(key: String, namespace: String, type: Storages.StorageType) =
        post(KeyRemoved(key, namespace, type))

    fun postNamespaceRemoved(namespace: String, type: Storages.StorageType) =
        post(NamespaceRemoved(namespace, type))

    private fun post(event: Any) = EventBus.instance.publish(Event(event, SOURCE))
}
