/*
 * Routes posted events to registered receivers through one shared RxJava stream, where create
 * captures the emitter and publish().refCount() shares one upstream among all subscriptions.
 * subscribe adds a filtered, scheduler-bound subscription per receiver, records its Disposable in
 * a map and rejects duplicates; unsubscribe disposes and removes it. post wraps each event in an
 * EventHolder and pushes it into the captured emitter, which is set once the stream gets its first
 * subscriber.
 */
package app.eventbus

import com.calletro.eventbus.Event
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable

class EventDispatcher {

    private var emitter: ObservableEmitter<EventHolder<Any>>? = null
    private val subscriptions = HashMap<EventReceiver, Disposable>()

    private val events: Observable<EventHolder<Any>> =
            Observable.create<EventHolder<Any>> { e ->
                emitter = e
            }
                    .publish()
                    .refCount()

    fun subscribe(receiver: EventReceiver,
                  scheduler: Scheduler): Disposable {
        synchronized(this) {
            if (subscriptions.containsKey(receiver)) {
                throw IllegalStateException("IEventReceiver is already registered")
            }

            // observeOn comes before filter, so matches and onEvent both run on the receiver's
            // scheduler.
            val subscription = events
                    .observeOn(scheduler)
                    .filter { it ->
                        receiver.matches(it.event)
                    }
                    .subscribe { it ->
                        receiver.onEvent(it)
                    }
            subscriptions[receiver] = subscription
            return subscription
        }
    }

    fun post(event: Event<Any>) {
        try {
            emitter?.onNext(EventHolder(event))
        } catch (t: Throwable) {
            emitter?.onError(t)
        }
    }

    fun unsubscribe(receiver: EventReceiver) {
        synchronized(this) {
            subscriptions.remove(receiver)?.dispose() ?: throw IllegalStateException("IEventReceiver is not registered")
        }
    }
}
