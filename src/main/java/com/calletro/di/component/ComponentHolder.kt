/*
 * Gives the whole process one AppComponent. That component creates its general HTTP client on
 * first request and shares it after that.
 */
package com.calletro.di.component

import com.calletro.util.server.GeneralOkHttpWrapper

/** Holds the app's shared components. */
class ComponentHolder private constructor() {
    class AppComponent {
        /**
         * by lazy is synchronized by default, so concurrent first calls still build one client.
         */
        private val httpClient by lazy { GeneralOkHttpWrapper() }

        fun getGeneralHttpClient(): GeneralOkHttpWrapper = httpClient
    }

    private val appComponent = AppComponent()

    fun getAppComponent(): AppComponent = appComponent

    companion object {
        private val instance = ComponentHolder()

        @JvmStatic
        fun getInstance(): ComponentHolder = instance
    }
}
