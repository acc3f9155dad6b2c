package com.calletro.plugin_manager.dependencyplugin.base.interfaces;

/** A plugin linked to others of the same dependency type. */
public interface DependencyPlugin {
    String getDependencyType();
}
