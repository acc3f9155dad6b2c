package com.calletro.storage.api

import com.calletro.storage.StorageRepository

object Storages {
    enum class StorageType { local, secure }

    /** The app's storages by name, filled when the app starts. */
    val storages = LinkedHashMap<String, StorageRepository>()
}
