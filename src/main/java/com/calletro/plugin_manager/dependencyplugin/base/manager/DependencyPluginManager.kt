/*
 * Routes named events from a sender plugin to the receiver plugins that share its dependency type.
 * initDependentPlugin must run for a sender before triggerEvent reaches anyone. It takes a
 * snapshot of the matching plugins initiated at that moment, so plugins initiated later are left
 * out until it runs again. All map access locks on the map itself.
 */
package com.calletro.plugin_manager.dependencyplugin.base.manager

import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.ReceiverPlugin
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.SenderPlugin

import java.util.WeakHashMap

open class DependencyPluginManager {
    private val receiverMap: WeakHashMap<SenderPlugin, Collection<ReceiverPlugin>> = WeakHashMap()

    fun triggerEvent(eventName: String, sender: SenderPlugin, data: Any? = null) {
        // Nothing happens when the sender has no entry. Receivers are called on the caller's
        // thread, after the lock is released.
        getReceiverPlugins(sender)?.forEach {
            it.receiveEvent(eventName = eventName, sender = sender, data = data)
        }
    }

    fun getReceiverPlugins(sender: SenderPlugin) =
        synchronized(receiverMap) { receiverMap[sender] }

    fun initDependentPlugin(senderPlugin: SenderPlugin) {
        val receivers =
            PluginManager.getInstance().allInitiatedPlugins.map {
                val instance = it.instance

                if (instance is ReceiverPlugin &&
                    instance.dependencyType == senderPlugin.dependencyType
                ) {
                    return@map instance
                }

                return@map null
            }.filterNotNull()
        synchronized(receiverMap) {
            receiverMap[senderPlugin] = receivers
        }
    }

    fun removeReceiverPlugins(sender: SenderPlugin) {
        synchronized(receiverMap) { receiverMap.remove(sender) }
    }
}
