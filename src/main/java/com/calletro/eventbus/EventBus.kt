/*
 * Holds named brokers, each an EventDispatcher created on first use, and sends publish, subscribe
 * and unsubscribe to the broker the caller names, with default as the fallback name.
 */
package com.calletro.eventbus

import io.reactivex.rxjava3.disposables.Disposable
import app.eventbus.EventDispatcher
import app.eventbus.EventReceiver
import io.reactivex.rxjava3.core.Scheduler

class EventBus {

    companion object {

        const val brokerDefault = "default"
        const val sourceAny = ""

        /**
         * Declared before the registries because their initialisers read instance, and companion
         * properties are initialised in declaration order.
         */
        @JvmStatic
        val instance = EventBus()
        @JvmStatic
        val objectsRegistry = ObjectsRegistry(instance)
        @JvmStatic
        val callbackRegistry = CallbackRegistry(instance)
        @JvmStatic
        val reactNativeRegistry = ReactNativeRegistry(instance)
    }

    private val brokers = mutableMapOf<String, EventDispatcher>()

    /**
     * Any name creates a broker, so publishing to a new name before anyone subscribes still gets
     * one.
     */
    fun brokerFor(broker: String): EventDispatcher = synchronized(brokers) {
        brokers.getOrPut(broker) {
            EventDispatcher()
        }
    }

    fun publish(
        event: Event<Any>,
        broker: String = brokerDefault
    ) {
        brokerFor(broker).post(event)
    }

    internal fun subscribe(
        receiver: EventReceiver,
        broker: String,
        scheduler: Scheduler
    ): Disposable {
        return brokerFor(broker).let {
            synchronized(it) {
                it.subscribe(receiver, scheduler)
            }
        }
    }

    internal fun unsubscribe(
        receiver: EventReceiver,
        broker: String = brokerDefault
    ) {
        synchronized(brokers) {
            // Unlike publish and subscribe, this does not create a broker, so an unknown name
            // throws.
            val eventBroker = brokers[broker] ?: throw IllegalStateException("Broker $broker does not exists")
            eventBroker.unsubscribe(receiver)
        }
    }
}
