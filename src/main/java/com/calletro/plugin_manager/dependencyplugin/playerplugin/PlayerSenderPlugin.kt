package com.calletro.plugin_manager.dependencyplugin.playerplugin

import com.calletro.plugin_manager.dependencyplugin.base.interfaces.SenderPlugin

/** A player; it reports to the receivers of dependency type "PLAYER". */
interface PlayerSenderPlugin : SenderPlugin {
    override fun getDependencyType(): String = "PLAYER"
}
