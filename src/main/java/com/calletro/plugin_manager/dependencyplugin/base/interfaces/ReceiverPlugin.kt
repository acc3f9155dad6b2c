package com.calletro.plugin_manager.dependencyplugin.base.interfaces

/**
 * A receiver is linked to a sender when their dependencyType values are equal.
 */
interface ReceiverPlugin : DependencyPlugin {

    /**
     * callback for events triggered by a SenderPlugin
     */
     fun receiveEvent(eventName: String, sender: SenderPlugin, data: Any? = null)
}
