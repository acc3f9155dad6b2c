/*
 * Returns the install's stored UUID, generating and saving a random one on first call.
 */
package com.calletro.identityservice

import android.content.Context
import com.calletro.util.AppContext
import java.util.UUID

/** The install's UUID, made on first use and kept. */
object UUIDUtil {
    /**
     * Synchronized, so two first calls can't each save a different UUID; apply updates the
     * in-memory preferences at once.
     */
    @JvmStatic
    @Synchronized
    fun getUUID(): String {
        val preferences = AppContext.get().getSharedPreferences("identity", Context.MODE_PRIVATE)
        return preferences.getString("uuid", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("uuid", it).apply() }
    }
}
