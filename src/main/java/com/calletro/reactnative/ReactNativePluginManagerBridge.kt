/*
 * React Native native module registered as ReactNativePluginManagerBridge, declaring nothing
 * beyond its name for JavaScript lookup.
 */
package com.calletro.reactnative

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class ReactNativePluginManagerBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = "ReactNativePluginManagerBridge"
}
