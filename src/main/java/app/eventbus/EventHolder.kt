/*
 * Wraps an event with a converter over its value and rebuilds it with the same source and type,
 * its value converted to a requested or native form.
 */
package app.eventbus

import com.calletro.eventbus.Event

class EventHolder<T : Any?>(val event: Event<T>) {

    val converter = TypeConverter(event.value)

    fun toEvent() : Event<*> {
        return Event(converter.toNativeValue(), event.source, event.type)
    }

    fun <R : Any> convertEvent(targetType: Class<R>): Event<R> {
        return Event(convertData(targetType), event.source, event.type)
    }

    fun <R : Any> convertData(targetType: Class<R>): R = converter.convert(targetType) as R

}
