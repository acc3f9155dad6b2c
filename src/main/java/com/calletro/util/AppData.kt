package com.calletro.util

import java.util.Properties

/** The app's build properties, shipped as the asset app_data.properties. */
object AppData {
    private val properties: Properties by lazy {
        Properties().apply { AppContext.get().assets.open("app_data.properties").use { load(it) } }
    }

    @JvmStatic
    fun getProperty(key: String): String? = properties.getProperty(key)

    @JvmStatic
    fun getCrossDomainAccountId(): String? = getProperty("accountId")
}
