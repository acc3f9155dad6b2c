/*
 * Registers the app's React Native bridges with the host: seven native modules built for the given
 * ReactApplicationContext, and no view managers.
 */
package com.calletro.reactnative

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class APReactNativeBridgePackage : ReactPackage {
    /**
     * Every module gets the same context, and a bridge left out of this list is not registered by
     * this package.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
            listOf(
                    ReactNativePluginBridge(reactContext),
                    ReactNativePushBridge(reactContext),
                    ReactNativeSessionStorageBridge(reactContext),
                    ReactNativeLocalStorageBridge(reactContext),
                    ReactNativePluginManagerBridge(reactContext),
                    ReactNativeOfflineAssetsBridge(reactContext),
                    ReactNativeEventBusBridge(reactContext)
            )

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
            emptyList()
}
