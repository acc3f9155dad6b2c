/*
 * Stores namespaces in encrypted SharedPreferences files by reusing the base repository's
 * namespace, registry and change-event logic, changing only how files are named and opened.
 */
package com.calletro.storage

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.calletro.storage.api.Storages

open class SecureSharedPreferencesRepository(
    context: Context,
) : SharedPreferencesRepositoryBase(context) {
    companion object {
        private const val TAG = "SecureSharedPreferencesRepository"
    }

    /**
     * Built on first use with TAG as the key alias, so every file this class opens shares one
     * master key.
     */
    private val masterKeyAlias: MasterKey by lazy {
        MasterKey.Builder(context, TAG)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
    }

    /**
     * The prefix keeps encrypted files apart from the plain repository's files for the same
     * namespace.
     */
    override fun getFileName(namespace: String): String {
        return "secure_${super.getFileName(namespace)}"
    }

    override fun getPreferences(file: String): SharedPreferences {
        return EncryptedSharedPreferences.create(
            context,
            file,
            masterKeyAlias,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override fun getRegistryName(): String {
        return "secure_namespace_registry"
    }

    override fun getStorageType(): Storages.StorageType {
        return Storages.StorageType.secure
    }
}
