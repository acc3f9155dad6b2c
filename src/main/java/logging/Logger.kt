/*
 * Each Logger carries only a subsystem name, and all of them share the sink list in the companion.
 * Nothing is sent until message is called, and that call hands the event to each sink in turn on
 * the calling thread.
 */
package logging

import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.core.LogLevel
import java.util.concurrent.CopyOnWriteArrayList

/**
 * X-Ray's logger: get(subsystem).event(category).message(text) sends one event to every sink.
 * An event is a warning unless another level is given.
 */
class Logger private constructor(private val subsystem: String) {

    inner class EventBuilder(private val category: String, private val level: LogLevel) {
        private var exception: Throwable? = null
        private var data: Map<String, Any>? = null

        fun exception(exception: Throwable?) = apply { this.exception = exception }

        fun data(data: Map<String, Any>?) = apply { this.data = data }

        fun message(text: String) = send(Event(subsystem, category, level.level, text, exception, data))
    }

    fun event(category: String, level: LogLevel = LogLevel.warning) = EventBuilder(category, level)

    companion object {
        private val sinks = CopyOnWriteArrayList<ISink>()

        @JvmStatic
        fun get(subsystem: String) = Logger(subsystem)

        // addIfAbsent stops a sink from being registered twice, so it gets each event once.
        fun addSink(sink: ISink) = sinks.addIfAbsent(sink)

        fun removeSink(sink: ISink) = sinks.remove(sink)

        // Iterates over a snapshot, so a sink added or removed during a send does not disturb that
        // send.
        private fun send(event: Event) = sinks.forEach { it.log(event) }
    }
}
