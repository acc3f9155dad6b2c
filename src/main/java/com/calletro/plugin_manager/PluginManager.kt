package com.calletro.plugin_manager

import com.calletro.util.APLogger

/** Holds the app's plugin list, by type, and the one instance created for each plugin. */
class PluginManager private constructor() {

    class InitiatedPlugin(val plugin: Plugin, val instance: Any)

    var pluginsMap: Map<Plugin.Type, List<Plugin>> = emptyMap()
        private set

    private val initiated = LinkedHashMap<String, InitiatedPlugin>()

    /** The plugins created so far, in the order they were created. */
    val allInitiatedPlugins: List<InitiatedPlugin>
        get() = synchronized(initiated) { initiated.values.toList() }

    /** Replaces the list; instances of the earlier list are dropped. */
    fun setPlugins(plugins: List<Plugin>) {
        synchronized(initiated) {
            pluginsMap = plugins.groupBy { it.type }
            initiated.clear()
        }
    }

    fun getPlugin(identifier: String): Plugin? =
        pluginsMap.values.flatten().firstOrNull { it.identifier == identifier }

    /** Creates the plugin's class once; null when the plugin names none or it can't be created. */
    fun initiatePlugin(plugin: Plugin): InitiatedPlugin? = synchronized(initiated) {
        initiated[plugin.identifier] ?: plugin.className?.let { className ->
            try {
                InitiatedPlugin(plugin, Class.forName(className).getDeclaredConstructor().newInstance())
                    .also { initiated[plugin.identifier] = it }
            } catch (e: Exception) {
                APLogger.error(TAG, "Plugin ${plugin.identifier} could not be created from $className", e)
                null
            }
        }
    }

    /** Every plugin of the type that could be created, in list order. */
    fun getInitiatedPlugins(type: Plugin.Type): List<InitiatedPlugin> =
        pluginsMap[type].orEmpty().mapNotNull { initiatePlugin(it) }

    companion object {
        private const val TAG = "PluginManager"
        private val instance = PluginManager()

        @JvmStatic
        fun getInstance(): PluginManager = instance
    }
}
