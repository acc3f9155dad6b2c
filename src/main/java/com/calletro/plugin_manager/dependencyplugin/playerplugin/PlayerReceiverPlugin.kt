/*
 * Gives player observers the "PLAYER" dependency type and an empty receiveEvent, so implementers
 * only need to handle the player callbacks.
 */
package com.calletro.plugin_manager.dependencyplugin.playerplugin

import com.calletro.player_protocol.api.QBPlayerObserverProtocol
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.ReceiverPlugin
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.SenderPlugin

interface PlayerReceiverPlugin : ReceiverPlugin, QBPlayerObserverProtocol {
    override fun getDependencyType(): String = "PLAYER"

    override fun receiveEvent(eventName: String, sender: SenderPlugin, data: Any?) {
    }
}
