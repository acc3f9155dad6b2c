/*
 * Lets React Native code subscribe to bus events under a subscription ID the caller chooses, and
 * reports each outcome through a Promise instead of throwing. The map passed in is read as source
 * name to an array of event type names. Each type gets a receiver on the default broker that hands
 * events, together with the ID, to the router. subscribe, unsubscribe and clear are synchronized
 * on the registry, so the ID map and the bus subscriptions change under one lock.
 */
package com.calletro.eventbus

import com.calletro.util.APLogger
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import app.eventbus.EventHolder
import app.eventbus.EventReceiver
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class ReactNativeRegistry(private val eventBus: EventBus) {

    /**
     * For each subscription ID, the receivers created for it grouped by source; kept so
     * unsubscribe can remove exactly these from the bus.
     */
    private val subscriptions = mutableMapOf<String, Map<String, List<EventReceiver>>>()

    interface IEventRouter {
        fun routeEvent(subscriptionID: String, event: Event<*>)
    }

    private class ReactNativeSubscriber(
            type: String,
            source: String,
            private val router: IEventRouter,
            private val subscriptionID: String
    ) : EventReceiver(type, source) {

        override fun onEvent(eventHolder: EventHolder<*>) {
            // The ID is passed along so the router can tell which subscription matched.
            router.routeEvent(subscriptionID, eventHolder.toEvent())
        }
    }

    private fun logAndReject(promise: Promise, errMessage: String, error: Throwable? = null) {
        APLogger.error("ReactNativeEventBusBridge", errMessage)
        promise.reject("ReactNativeEventBusBridge", errMessage, error)
    }

    @Synchronized
    fun subscribe(
            subscriptionID: String,
            readableMap: ReadableMap,
            router: IEventRouter,
            resultPromise: Promise) {

        // A reused ID is rejected through the promise instead of replacing or merging the earlier
        // subscription.
        if (subscriptions.containsKey(subscriptionID)) {
            logAndReject(resultPromise, "Subscription $subscriptionID already exist")
        } else {
            try {
                val subscription = readableMap.keySetIterator().let {
                    mutableMapOf<String, List<EventReceiver>>().apply {
                        while (it.hasNextKey()) {
                            val key = it.nextKey()
                            // For example {"cam": ["A", "B"]} gives two receivers, types A and B,
                            // both with source cam; a missing array or a non-string name throws
                            // and is caught below.
                            readableMap.getArray(key)!!.toArrayList().map { name ->
                                ReactNativeSubscriber(
                                        name as String,
                                        key,
                                        router,
                                        subscriptionID)
                            }.apply {
                                put(key, this)
                            }
                        }
                    }
                }
                // Receivers go on the bus only once every key has been read, so a bad key leaves
                // none of them subscribed.
                subscription.values.flatten().forEach { eventSubscriber ->
                    eventBus.subscribe(eventSubscriber, EventBus.brokerDefault, AndroidSchedulers.mainThread()) }
                subscriptions[subscriptionID] = subscription
                resultPromise.resolve(subscriptionID)
            } catch (e: Exception) {
                logAndReject(resultPromise, "Subscribe $subscriptionID failed", e)
            }
        }
    }

    private fun unsubscribeEntries(subscription: Map<String, List<EventReceiver>>) {
        subscription.forEach { (_, callbacks) ->
            callbacks.forEach { r -> eventBus.unsubscribe(r, EventBus.brokerDefault) }
        }
    }

    @Synchronized
    fun unsubscribe(subscriptionID: String, resultPromise: Promise) {
        // The entry is removed before the bus calls, so the ID is freed for reuse even if
        // unsubscribing fails.
        val subscription = subscriptions.remove(subscriptionID)
        if (subscription == null) {
            logAndReject(resultPromise, "Subscription $subscriptionID does not exist")
        } else {
            try {
                unsubscribeEntries(subscription)
                resultPromise.resolve(true)
            } catch (e: Exception) {
                logAndReject(resultPromise, "Unsubscribe $subscriptionID failed", e)
            }
        }
    }

    @Synchronized
    fun clear() {
        subscriptions.forEach { (_, subscription) ->
            unsubscribeEntries(subscription)
        }
        // Cleared only after each stored subscription has been taken off the bus.
        subscriptions.clear()
    }
}
