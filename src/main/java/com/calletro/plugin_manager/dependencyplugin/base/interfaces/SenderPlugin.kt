package com.calletro.plugin_manager.dependencyplugin.base.interfaces

/** A plugin whose events reach the receivers of its dependency type. */
interface SenderPlugin : DependencyPlugin
