/*
 * Base for event handlers: a receiver matches events of its type, and an empty source matches
 * every source.
 */
package app.eventbus

import com.calletro.eventbus.Event

abstract class EventReceiver(
        private val eventType: String,
        private val eventSource: String
) {

    fun matches(event: Event<*>): Boolean =
            eventType == event.type &&
                    (eventSource.isEmpty() || eventSource == event.source)

    abstract fun onEvent(eventHolder: EventHolder<*>)

}
