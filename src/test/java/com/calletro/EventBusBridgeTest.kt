/*
 * Tests the React Native event bus bridge against the shared EventBus: JS posts reach typed native
 * callbacks, native events reach JS subscriptions until they are unsubscribed, brokers keep events
 * apart, faults reject promises or throw, and values are converted to JS types. collect registers
 * a callback on the shared registry and returns the list it fills.
 */
package com.calletro

import com.calletro.eventbus.CallbackRegistry
import com.calletro.eventbus.Event
import com.calletro.eventbus.EventBus
import com.calletro.reactnative.ReactNativeEventBusBridge
import com.calletro.reactnative.utils.obj2rn.ReactNativeDeserializer
import com.calletro.reactnative.utils.obj2rn.ReactNativeWriter
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class EventBusBridgeTest : AppTest() {
    data class Point(val x: Double, val y: Double, val tags: List<String>?)
    data class Reading(val name: String, val count: Long)

    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val modules = reactModules(context)
    private val bridge = modules["ReactNativeEventBusBridge"] as ReactNativeEventBusBridge
    /**
     * Read on each access: the events the bridge emitted through the device event emitter.
     */
    private val emitted get() = context.getJSModule(RCTDeviceEventEmitter::class.java).emitted

    /**
     * The class given here decides the type that each event's value is converted to, as Point and
     * Reading show below.
     */
    private fun <T : Any> collect(type: String, cls: Class<T>, broker: String = EventBus.brokerDefault): MutableList<Event<T?>> {
        val received = mutableListOf<Event<T?>>()
        EventBus.callbackRegistry.subscribeCallback(type, CallbackRegistry.ICallbackReceiver { received += it }, cls, broker = broker)
        return received
    }

    @Test
    fun packageGivesTheSevenModulesByNameAndNoViewManagers() {
        assertEquals(setOf("ReactNativePluginBridge", "ReactNativePushBridge", "ReactNativeSessionStorageBridge", "LocalStorage",
            "ReactNativePluginManagerBridge", "ReactNativeOfflineAssetsBridge", "ReactNativeEventBusBridge"), modules.keys)
        assertTrue(com.calletro.reactnative.APReactNativeBridgePackage().createViewManagers(context).isEmpty())
    }

    @Test
    fun jsPostedEventReachesATypedNativeCallback() {
        val points = collect("point", Point::class.java)
        val data = jsMap("x" to 1, "y" to 2.5, "tags" to jsArray("a", "b"))
        val promise = Promise()
        bridge.postEvent(jsMap("type" to "point", "source" to "js", "data" to data), promise)
        // Changing the JS map after postEvent must not change what arrives: the callback still
        // sees x as 1.0, the JS integer 1 converted to a Double.
        data.putDouble("x", 9.0)
        idle()
        assertEquals(true, promise.value)
        assertEquals("js", points.single().source)
        assertEquals(Point(1.0, 2.5, listOf("a", "b")), points.single().value)
    }

    @Test
    fun nativeEventReachesJsUntilUnsubscribed() {
        val subscribed = Promise()
        // The filter maps each source to the event types it accepts; here source player accepts
        // play and pause.
        bridge.subscribe("sub-native", jsMap("player" to jsArray("play", "pause")), subscribed)
        EventBus.instance.publish(Event(mapOf("at" to 3, "items" to listOf("x")), "player", "play"))
        // Source ads is not in the filter, so exactly one event is emitted.
        EventBus.instance.publish(Event("other source", "ads", "play"))
        idle()
        assertEquals("sub-native", subscribed.value)
        val event = emitted.single()
        assertEquals("sub-native", event.eventName)
        val data = event.data as ReadableMap
        assertEquals("play", data.getString("type"))
        assertEquals("player", data.getString("source"))
        // Numbers reach JS as doubles, so the integer 3 comes back as 3.0.
        assertEquals(mapOf("at" to 3.0, "items" to listOf("x")), data.getMap("data").toHashMap())

        bridge.unsubscribe("sub-native", Promise())
        EventBus.instance.publish(Event("again", "player", "pause"))
        idle()
        // The pause event published after unsubscribe adds nothing, so the count stays at one.
        assertEquals(1, emitted.size)
    }

    @Test
    fun brokersKeepEventsApartAndCallbacksGetTheirClass() {
        val readings = collect("reading", Reading::class.java, broker = "sensors")
        // Only the event published to the sensors broker arrives, not the one on the default
        // broker, and its count 3 fills the Long field.
        EventBus.instance.publish(Event(mapOf("name" to "temp", "count" to 3), "probe", "reading"), "sensors")
        EventBus.instance.publish(Event(mapOf("name" to "lost", "count" to 1), "probe", "reading"))
        idle()
        assertEquals(Reading("temp", 3), readings.single().value)
    }

    @Test
    fun faultsAreRejectedOrThrown() {
        val noType = Promise()
        bridge.postEvent(jsMap("source" to "js"), noType)
        assertTrue(noType.isRejected)

        bridge.subscribe("sub-twice", jsMap("s" to jsArray("t")), Promise())
        val twice = Promise()
        bridge.subscribe("sub-twice", jsMap("s" to jsArray("t")), twice)
        // A second subscribe with an id already in use is rejected, and so is unsubscribing an id
        // that was never used.
        assertTrue(twice.isRejected)
        val unknown = Promise()
        bridge.unsubscribe("sub-unknown", unknown)
        assertTrue(unknown.isRejected)
        // invalidate drops the bridge's subscriptions, so the same id can subscribe again; the
        // second invalidate leaves none behind.
        bridge.invalidate()
        val again = Promise()
        bridge.subscribe("sub-twice", jsMap("s" to jsArray("t")), again)
        assertTrue(again.isResolved)
        bridge.invalidate()

        val receiver = CallbackRegistry.ICallbackReceiver<String> { }
        EventBus.callbackRegistry.subscribeCallback("dup", receiver, String::class.java)
        // The registry throws IllegalStateException when the same receiver subscribes twice to one
        // type, and when a type it never had is unsubscribed.
        assertThrows(IllegalStateException::class.java) {
            EventBus.callbackRegistry.subscribeCallback("dup", receiver, String::class.java)
        }
        assertThrows(IllegalStateException::class.java) {
            EventBus.callbackRegistry.unsubscribeCallback("never", receiver)
        }
        // Removes the receiver so that no subscription is left in the shared registry.
        EventBus.callbackRegistry.unsubscribeCallback("dup", receiver)
    }

    @Test
    fun valuesAreConvertedForJs() {
        bridge.subscribe("sub-values", jsMap("native" to jsArray("json", "big")), Promise())
        EventBus.instance.publish(Event(JsonParser.parseString("""{"ok":true,"n":[1,2]}"""), "native", "json"))
        EventBus.instance.publish(Event(Reading("big", 3_000_000_000), "native", "big"))
        idle()
        // Destructuring takes the first two emitted events, in the order they were published.
        val (json, big) = emitted.map { (it.data as ReadableMap).getMap("data") }
        assertTrue(json is WritableNativeMap)
        assertEquals(mapOf("ok" to true, "n" to listOf(1.0, 2.0)), json.toHashMap())
        // 3,000,000,000 is beyond Int range, yet it arrives intact as a double.
        assertEquals(3_000_000_000.0, big.getDouble("count"), 0.0)
        bridge.invalidate()

        val writer = ReactNativeWriter().apply { beginArray() }
        // The writer does not allow a name inside an array, and it does not accept NaN as a value.
        assertThrows(IllegalStateException::class.java) { writer.name("key") }
        assertThrows(IllegalArgumentException::class.java) { writer.value(Double.NaN) }
        assertEquals(2.5, ReactNativeDeserializer.fromRN<Double>(2.5))
    }
}
