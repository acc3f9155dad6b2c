/*
 * Turns color strings into packed ARGB ints. Strings starting with "#", and any other string
 * without an "rgb" prefix, go to Android's Color.parseColor, while "rgb" strings are split into
 * numbers. Any parse failure is logged and becomes null.
 */
package com.calletro.ui.utils

import android.graphics.Color
import com.calletro.util.APLogger

internal object Colors {
    private const val TAG = "Colors"
    /**
     * Removes whitespace, parentheses and every r, g, b and a character, so "rgba(10, 20, 30,
     * 0.5)" becomes "10,20,30,0.5".
     */
    private val dropRGBA = Regex("[\\srgba()]")

    fun isRGBString(color: String) = color.startsWith("rgb")
    /**
     * Alpha is a fraction scaled to 0–255 and truncated, so 0.5 gives 127.
     */
    fun parseAlpha(alpha: String): Int = (alpha.toDouble() * 255).toInt()

    fun parseColor(colorString: String): Int? =
        try {
            if (colorString.startsWith("#")) {
                Color.parseColor(colorString)
            } else if (isRGBString(colorString)) {
                parseRgba(colorString)
            } else {
                Color.parseColor(colorString)
            }
        } catch (e: IllegalArgumentException) {
            APLogger.error(TAG, "Failed to parse color string $colorString", e)
            null
        }

    fun parseRgba(color: String): Int {
        val components =
            dropRGBA.replace(color, "").split(",")
        // Without an alpha component the color is fully opaque
        return Color.argb(
            components.getOrNull(3)?.let { parseAlpha(it) } ?: 255,
            components.getOrNull(0)?.toInt() ?: 0,
            components.getOrNull(1)?.toInt() ?: 0,
            components.getOrNull(2)?.toInt() ?: 0
        )
    }
}
