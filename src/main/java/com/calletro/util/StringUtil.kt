package com.calletro.util

object StringUtil {
    /** Null counts as empty. */
    @JvmStatic
    fun isEmpty(s: String?): Boolean = s.isNullOrEmpty()
}
