/*
 * Connects the app's EventBus and JavaScript in both directions. postEvent turns a JS map with
 * type, source and data into an Event and publishes it. subscribe and unsubscribe pass JS
 * subscription IDs to the shared reactNativeRegistry, with this bridge as the router. routeEvent
 * then emits matching events back to JS, using the subscription ID as the event name. initialize
 * must run before routeEvent because it sets the emitter, and invalidate clears the registry.
 */
package com.calletro.reactnative

import com.calletro.eventbus.Event
import com.calletro.eventbus.EventBus
import com.calletro.eventbus.ReactNativeRegistry
import com.calletro.reactnative.utils.ContainersUtil
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableNativeArray
import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class ReactNativeEventBusBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context), ReactNativeRegistry.IEventRouter {

    /**
     * Set in initialize, so a routeEvent before that throws UninitializedPropertyAccessException.
     */
    private lateinit var emitter: DeviceEventManagerModule.RCTDeviceEventEmitter

    override fun getName(): String = "ReactNativeEventBusBridge"

    override fun initialize() {
        super.initialize()
        emitter = reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    }

    override fun invalidate() {
        super.invalidate()
        // The registry is shared through EventBus, so teardown drops every JS subscription and JS
        // must subscribe again on the next bridge.
        EventBus.reactNativeRegistry.clear()
    }

    @ReactMethod
    fun postEvent(readableMap: ReadableMap, resultPromise: Promise) {
        try {
            // A missing or null type or source fails the !! here, and the catch below rejects the
            // promise.
            val eventType = readableMap.getString("type")!!
            val source = readableMap.getString("source")!!
            val data = when (readableMap.getType("data")) {
                ReadableType.Null -> null
                ReadableType.Boolean -> readableMap.getBoolean("data")
                // JS numbers are always read as Double, so a JS value of 3 is published as 3.0.
                ReadableType.Number -> readableMap.getDouble("data")
                ReadableType.String -> readableMap.getString("data")
                // Map and array payloads are deep-cloned into JavaOnlyMap or JavaOnlyArray, so
                // subscribers get a copy separate from the incoming ReadableMap.
                ReadableType.Map -> deepCloneMap(readableMap.getMap("data"))
                ReadableType.Array -> deepCloneArray(readableMap.getArray("data"))
            }

            EventBus.instance.publish(Event<Any>(data, source, eventType))
            // The promise resolves true only after publish returns, and any exception from parsing
            // or publishing rejects it.
            resultPromise.resolve(true)
        } catch (e: Exception) {
            resultPromise.reject(e)
        }
    }

    override fun routeEvent(subscriptionID: String, event: Event<*>) {
        val data = WritableNativeMap()
        data.putString("type", event.type)
        data.putString("source", event.source)

        when {
            // Any Number, Int or Long included, is sent as a Double. A JavaOnlyMap published by
            // postEvent is a ReadableMap but not a ReadableNativeMap, so it takes the conversion
            // path. Any other value type throws out of routeEvent and is not emitted.
            event.value == null -> data.putNull("data")
            event.value is String -> data.putString("data", event.value)
            event.value is Number -> data.putDouble("data", event.value.toDouble())
            event.value is Boolean -> data.putBoolean("data", event.value)
            event.value is ReadableArray -> data.putArray("data", toReadableNativeArray(event.value))
            event.value is ReadableMap -> data.putMap("data", toReadableNativeMap(event.value))
            else -> throw Exception("Unexpected type passed ${event.value!!::class.java.canonicalName}")
        }
        // JS listeners receive the event under their own subscription ID.
        emitter.emit(subscriptionID, data)
    }

    @ReactMethod
    fun subscribe(subscriptionID: String, readableMap: ReadableMap, resultPromise: Promise) {
        EventBus.reactNativeRegistry.subscribe(subscriptionID, readableMap, this, resultPromise)
    }

    @ReactMethod
    fun unsubscribe(subscriptionID: String, resultPromise: Promise) {
        EventBus.reactNativeRegistry.unsubscribe(subscriptionID, resultPromise)
    }

    companion object {
        const val TAG = "ReactNativeEventBusBridge"

        /**
         * A native array passes through as is, and any other ReadableArray is copied to a list and
         * rebuilt with ContainersUtil.toRN.
         */
        private fun toReadableNativeArray(array: ReadableArray): ReadableNativeArray = when (array) {
            is ReadableNativeArray -> array
            else -> ContainersUtil.toRN(array.toArrayList())
        }

        /**
         * Same rule for maps: a native map passes through, and others go through toHashMap and
         * ContainersUtil.toRN.
         */
        private fun toReadableNativeMap(map: ReadableMap): ReadableNativeMap = when (map) {
            is ReadableNativeMap -> map
            else -> ContainersUtil.toRN(map.toHashMap())
        }

        /**
         * A null input gives null, which postEvent publishes as the event value.
         */
        private fun deepCloneMap(map: ReadableMap?): JavaOnlyMap? = map?.let { JavaOnlyMap.deepClone(it) }
        private fun deepCloneArray(array: ReadableArray?): JavaOnlyArray? = array?.let { JavaOnlyArray.deepClone(it) }
    }
}
