package com.calletro.plugin_manager

/** One entry of the plugin list: what it is, its settings and the class to create for it. */
class Plugin(
    val identifier: String,
    val type: Type,
    val configuration: Map<String, String>? = null,
    val isRequireStartupExecution: Boolean = false,
    val className: String? = null,
) {
    enum class Type { GENERAL, THEME }
}
