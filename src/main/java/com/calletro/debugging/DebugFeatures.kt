/*
 * Keeps flag definitions in memory in registration order, and keeps flag states and string values
 * in one private preferences file. Flags are stored under "flag_" keys and strings under "value_"
 * keys, so a flag and a string with the same name don't collide.
 */
package com.calletro.debugging

import android.content.Context
import com.calletro.util.AppContext

/** Debug feature flags and string values, kept across starts. */
object DebugFeatures {
    data class FeatureFlag(val name: String, val tag: String, val description: String, val defaultValue: Boolean)

    private val features = LinkedHashMap<String, FeatureFlag>()
    private val preferences get() = AppContext.get().getSharedPreferences("debug_features", Context.MODE_PRIVATE)

    /**
     * Registering a name again replaces its definition but keeps its original position.
     */
    fun registerFeatureFlag(flag: FeatureFlag) = synchronized(features) { features[flag.name] = flag }

    fun getFeatures(): List<FeatureFlag> = synchronized(features) { features.values.toList() }

    /**
     * A stored state wins, even for an unregistered name, then the registered default, then false.
     */
    fun isFeatureFlagEnabled(name: String): Boolean =
        preferences.getBoolean("flag_$name", synchronized(features) { features[name]?.defaultValue } ?: false)

    fun toggleFeatureFlag(name: String, enabled: Boolean) = preferences.edit().putBoolean("flag_$name", enabled).apply()

    fun getStringValue(key: String): String? = preferences.getString("value_$key", null)

    fun setStringValue(key: String, value: String?) = preferences.edit().putString("value_$key", value).apply()
}
