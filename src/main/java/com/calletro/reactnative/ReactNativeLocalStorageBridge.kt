/*
 * Exposes LocalStorage to JavaScript as the "LocalStorage" module. Each method checks the
 * namespace with StringUtil.isEmpty and uses the default overload when it is empty, otherwise the
 * namespaced overload. Writes and removals resolve the promise with true, and reads resolve with
 * the stored value. The keychain methods follow the same pattern on the secure variants of
 * LocalStorage.
 */
package com.calletro.reactnative

import com.calletro.reactnative.utils.ContainersUtil
import com.calletro.storage.LocalStorage
import com.calletro.util.StringUtil
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ReactNativeLocalStorageBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = "LocalStorage"

    @ReactMethod
    fun getAllItems(namespace: String?, result: Promise) {
        // Alias for getNamespace, so both methods return the same result for the same namespace.
        getNamespace(namespace, result)
    }

    @ReactMethod
    fun setItem(key: String, value: String?, namespace: String?, result: Promise) {
        // The namespace!! in the else branch relies on this check having caught null.
        if (StringUtil.isEmpty(namespace)) {
            LocalStorage.set(key, value)
        } else {
            LocalStorage.set(key, value, namespace!!)
        }
        // Resolves true once set returns, whatever value was stored.
        result.resolve(true)
    }

    @ReactMethod
    fun getItem(key: String, namespace: String?, result: Promise) {
        if (StringUtil.isEmpty(namespace)) {
            // The stored value is passed to JS as it is, null included.
            result.resolve(LocalStorage.get(key))
        } else {
            result.resolve(LocalStorage.get(key, namespace!!))
        }
    }

    @ReactMethod
    fun removeItem(key: String, namespace: String?, result: Promise) {
        if (StringUtil.isEmpty(namespace)) {
            LocalStorage.remove(key)
        } else {
            LocalStorage.remove(key, namespace!!)
        }
        result.resolve(true)
    }

    @ReactMethod
    fun setKeychainItem(key: String, value: String?, namespace: String?, result: Promise) {
        if (StringUtil.isEmpty(namespace)) {
            // Same branching as setItem, but on the secure store, so a key set here is read back
            // through getKeychainItem.
            LocalStorage.setSecure(key, value)
        } else {
            LocalStorage.setSecure(key, value, namespace!!)
        }
        result.resolve(true)
    }

    @ReactMethod
    fun getKeychainItem(key: String, namespace: String?, result: Promise) {
        if (StringUtil.isEmpty(namespace)) {
            // The secure read goes through getSecure, not get.
            result.resolve(LocalStorage.getSecure(key))
        } else {
            result.resolve(LocalStorage.getSecure(key, namespace!!))
        }
    }

    @ReactMethod
    fun removeKeychainItem(key: String, namespace: String?, result: Promise) {
        if (StringUtil.isEmpty(namespace)) {
            // Only removes from the secure store.
            LocalStorage.removeSecure(key)
        } else {
            LocalStorage.removeSecure(key, namespace!!)
        }
        result.resolve(true)
    }

    @ReactMethod
    fun getNamespace(namespace: String?, result: Promise) {
        val map: Map<String, *>? =
                if (StringUtil.isEmpty(namespace)) {
                    LocalStorage.getNamespace()
                } else {
                    LocalStorage.getNamespace(namespace!!)
                }
        // A null namespace result reaches JS as null, and a map is converted with
        // ContainersUtil.toRN before it is resolved.
        if (map == null)
            result.resolve(null)
        else
            result.resolve(ContainersUtil.toRN(map))
    }

    @ReactMethod
    fun removeNamespace(namespace: String?, result: Promise) {
        if (StringUtil.isEmpty(namespace)) {
            // With no namespace this calls the default removeNamespace overload, and the promise
            // then resolves true.
            LocalStorage.removeNamespace()
        } else {
            LocalStorage.removeNamespace(namespace!!)
        }
        result.resolve(true)
    }
}
