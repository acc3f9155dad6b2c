/*
 * Forwards player lifecycle callbacks from a sender player to the receivers that the base
 * DependencyPluginManager holds for it. Each callback looks up that player's receiver list, keeps
 * only the PlayerReceiverPlugin entries and calls the same method on each one. playerDidCreate
 * calls initDependentPlugin before it notifies receivers. playerDidDismiss notifies receivers
 * first and then calls removeReceiverPlugins.
 */
package com.calletro.plugin_manager.dependencyplugin.playerplugin

import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.player_protocol.api.QBPlayerObserverProtocol
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.ReceiverPlugin
import com.calletro.plugin_manager.dependencyplugin.base.manager.DependencyPluginManager

object PlayerDependencyPluginManager : DependencyPluginManager(), QBPlayerObserverProtocol {

    override fun playerDidCreate(player: PlayerSenderPlugin) {
        // This runs before the fan-out, so whatever it sets up for this player is done before any
        // receiver hears playerDidCreate.
        initDependentPlugin(player)

        triggerDependentPlugins(player) { _, dependentPlugin ->
            triggerPlayerDidCreate(player, dependentPlugin)
        }
    }

    override fun playerDidDismiss(player: PlayerSenderPlugin) {
        triggerDependentPlugins(player) { _, dependentPlugin ->
            triggerPlayerDidDismiss(player, dependentPlugin)
        }
        // Receivers are notified before removeReceiverPlugins runs, so they still get
        // playerDidDismiss for this player.
        removeReceiverPlugins(player)
    }

    override fun playerDidFinishPlayItem(player: PlayerSenderPlugin, completion: PlayerEventCompletionListener) {
        // The same completion listener is handed to every receiver, and this method does not call
        // it itself in that case.
        val observers = getReceiverPlugins(player)?.filterIsInstance<PlayerReceiverPlugin>()
        observers?.forEach { observer ->
            triggerPlayerDidFinishPlayItem(player, observer, completion)
        }

        // With no receiver list, or none of type PlayerReceiverPlugin, no receiver would finish
        // the event, so completion is signalled with true here.
        if (observers.isNullOrEmpty()) {
            completion.onFinish(true)
        }
    }

    override fun playerProgressUpdate(player: PlayerSenderPlugin, position: Long, duration: Long) {
        triggerDependentPlugins(player) { _, dependentPlugin ->
            dependentPlugin.playerProgressUpdate(player, position, duration)
        }
    }


    /**
     * Shared lookup for the forwarding callbacks: a null receiver list means no calls, and
     * receivers of other types are skipped by filterIsInstance.
     */
    private fun triggerDependentPlugins(plugin: PlayerSenderPlugin, action: (player: PlayerSenderPlugin, dependentPlugin: PlayerReceiverPlugin) -> Unit) {
        getReceiverPlugins(plugin)?.filterIsInstance<PlayerReceiverPlugin>()?.forEach { dependentPlugin ->
            action(plugin, dependentPlugin)
        }
    }

    private fun triggerPlayerDidCreate(player: PlayerSenderPlugin, dependentPlugin: PlayerReceiverPlugin) {
        dependentPlugin.playerDidCreate(player)
    }

    private fun triggerPlayerDidDismiss(player: PlayerSenderPlugin, dependentPlugin: PlayerReceiverPlugin) {
        dependentPlugin.playerDidDismiss(player)
    }

    private fun triggerPlayerDidFinishPlayItem(player: PlayerSenderPlugin, dependentPlugin: PlayerReceiverPlugin, completion: PlayerEventCompletionListener) {
        dependentPlugin.playerDidFinishPlayItem(player, completion)
    }
}
