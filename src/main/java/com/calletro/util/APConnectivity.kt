/*
 * Reports whether the active network uses Wi-Fi. No active network, or no known capabilities,
 * gives false.
 */
package com.calletro.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object APConnectivity {
    @JvmStatic
    fun isConnectedToWifi(): Boolean {
        val manager = AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // == true turns a null capabilities result into false.
        return manager.getNetworkCapabilities(manager.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }
}
