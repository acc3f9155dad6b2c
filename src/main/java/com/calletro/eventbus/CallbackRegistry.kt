/*
 * Bridges plain callback objects onto the event bus: each callback is wrapped in a receiver that
 * is subscribed to one broker, and the wrapper is stored under the callback and a type, source and
 * broker key. The reified overloads work out the type name and class from T and pass them to the
 * explicit overload, which does the bookkeeping while holding a lock on the subscriptions map. To
 * unsubscribe, pass the same callback and the same type, source and broker used to subscribe,
 * because those values rebuild the lookup key.
 */
package com.calletro.eventbus

import app.eventbus.EventHolder
import app.eventbus.EventReceiver
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class CallbackRegistry(private val eventBus: EventBus) {

    /**
     * Value key for one subscription of a callback; data-class equality lets a freshly built key
     * find the stored one.
     */
    data class CallbackSubscriptionKey(
        val type: String,
        val source: String,
        val broker: String,
    )

    private class CallbackSubscriber<T>(
        type: String,
        source: String,
        private val receiver: ICallbackReceiver<T>,
        private val cls: Class<T>
    ) : EventReceiver(type, source) {

        /**
         * The stored class is handed to the holder to convert the event, and the cast to Event<T?>
         * is unchecked.
         */
        override fun onEvent(eventHolder: EventHolder<*>) {
            @Suppress("UNCHECKED_CAST")
            val event = eventHolder.convertEvent(cls as Class<Any>) as Event<T?>
            receiver.receive(event)
        }
    }

    fun interface ICallbackReceiver<T> {
        fun receive(event: Event<T?>)
    }

    /**
     * The outer map is keyed by the callback object itself, so one callback can hold several
     * subscriptions, one per distinct key.
     */
    private val subscriptions = mutableMapOf<Any, MutableMap<CallbackSubscriptionKey, EventReceiver>>()

    inline fun <reified T : Any> subscribeCallback(
            receiver: ICallbackReceiver<T>,
            source: String = EventBus.sourceAny,
            broker: String = EventBus.brokerDefault,
            scheduler: Scheduler = AndroidSchedulers.mainThread()
    ) {
        val type = Event.resolveType(T::class.java)
        subscribeCallback(type, receiver, T::class.java, source, broker, scheduler)
    }

    inline fun <reified T : Any> subscribeCallback(
            type: String,
            receiver: ICallbackReceiver<T>,
            source: String = EventBus.sourceAny,
            broker: String = EventBus.brokerDefault,
            scheduler: Scheduler = AndroidSchedulers.mainThread()

    ) {
        subscribeCallback(type, receiver, T::class.java, source, broker, scheduler)
    }

    fun <T> subscribeCallback(
            type: String,
            receiver: ICallbackReceiver<T>,
            cls: Class<T>,
            source: String = EventBus.sourceAny,
            broker: String = EventBus.brokerDefault,
            scheduler: Scheduler = AndroidSchedulers.mainThread(),
            ) {
        synchronized(subscriptions) {
            val map = subscriptions.getOrPut(receiver) { mutableMapOf() }
            val key = CallbackSubscriptionKey(type, source, broker)
            // Subscribing the same callback twice with identical type, source and broker throws
            // instead of adding a second receiver.
            if (map.containsKey(key))
                throw IllegalStateException("Callback is already subscribed to $key")
            val eventSubscriber = CallbackSubscriber<T>(type, source, receiver, cls)
            eventBus.subscribe(eventSubscriber, broker, scheduler)
            map[key] = eventSubscriber
        }
    }

    fun unsubscribeCallback(
            type: String,
            receiver: ICallbackReceiver<*>,
            source: String = EventBus.sourceAny,
            broker: String = EventBus.brokerDefault,
    ) {
        synchronized(subscriptions) {
            val map = subscriptions[receiver] ?: throw IllegalStateException("Callback is not subscribed")
            val key = CallbackSubscriptionKey(type, source, broker)
            val eventSubscriber = map.remove(key) ?:
                throw IllegalStateException("Callback is not registered as receiver for $key")
            eventBus.unsubscribe(eventSubscriber, broker)
            // Removing the emptied inner map stops the registry from holding the callback after
            // its last subscription is gone.
            if (map.isEmpty())
                subscriptions.remove(receiver)
        }
    }
}
