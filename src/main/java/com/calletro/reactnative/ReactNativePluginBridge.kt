/*
 * React Native native module that JavaScript reaches as ReactNativePluginBridge; only its name is
 * defined, with no bridge methods.
 */
package com.calletro.reactnative

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class ReactNativePluginBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = "ReactNativePluginBridge"
}
