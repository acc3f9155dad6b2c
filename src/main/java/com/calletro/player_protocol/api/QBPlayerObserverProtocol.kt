/*
 * Observer of a player's creation, dismissal, progress and finished items. When an item finishes,
 * the observer is given a listener to report success.
 */
package com.calletro.player_protocol.api

import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin

interface QBPlayerObserverProtocol {
    fun playerDidCreate(player: PlayerSenderPlugin)
    fun playerDidDismiss(player: PlayerSenderPlugin)
    fun playerDidFinishPlayItem(player: PlayerSenderPlugin, completion: PlayerEventCompletionListener)
    fun playerProgressUpdate(player: PlayerSenderPlugin, position: Long, duration: Long)
}
