/*
 * Flattens an Intent's extras into a map of strings, recursing into nested Bundles.
 */
package com.calletro.ui.utils

import android.content.Intent
import android.os.Bundle

private fun bundleToMap(bundle: Bundle): Map<String, Any> = buildMap {
    for (key in bundle.keySet()) {
        val value = bundle.get(key)
        this[key] = if (value is Bundle) bundleToMap(value) else value.toString()
    }
}

fun intentDataToMap(intent: Intent): Map<String, Any> = buildMap {
    intent.extras?.also {
        for (key in it.keySet().orEmpty()) {
            val value = it.get(key)
            // Null extras are skipped at the top level. bundleToMap instead stores nested nulls as
            // the string "null".
            if (value != null) {
                this[key] = if (value is Bundle) bundleToMap(value) else value.toString()
            }
        }
    }
}
