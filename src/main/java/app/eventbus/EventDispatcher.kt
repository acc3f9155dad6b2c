package app.eventbus

import com.calletro.eventbus.Event
import k3.h_2
import k3.i_2
import k3.m_2
import n3.b_2

class EventDispatcher {

    private var emitter: i_2<EventHolder<Any>>? = null
    private val subscriptions = HashMap<EventReceiver, b_2>()

    /**
     * The emitter field is only assigned inside this block; until then post does nothing.
     */
    private val events: h_2<EventHolder<Any>> =
            h_2.c<EventHolder<Any>> { e ->
                emitter = e
            }
                    .g()
                    .l()

    fun subscribe(receiver: EventReceiver,
                  scheduler: m_2): b_2 {
        synchronized(this) {
            // A receiver holds at most one subscription; subscribing it twice throws instead of
            // replacing it.
            if (subscriptions.containsKey(receiver)) {
                throw IllegalStateException("IEventReceiver is already registered")
            }

            val subscription = events
                    .e(scheduler)
                    .d { it ->
                        receiver.matches(it.event)
                    }
                    .h { it ->
                        receiver.onEvent(it)
                    }
            subscriptions[receiver] = subscription
            return subscription
        }
    }

    fun post(event: Event<Any>) {
        try {
            emitter?.a(EventHolder(event))
        } catch (t: Throwable) {
            emitter?.onError(t)
        }
    }

    fun unsubscribe(receiver: EventReceiver) {
        synchronized(this) {
            // Unsubscribing an unknown or already removed receiver throws.
            subscriptions.remove(receiver)?.dispose() ?: throw IllegalStateException("IEventReceiver is not registered")
        }
    }
}
