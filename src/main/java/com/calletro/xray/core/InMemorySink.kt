package com.calletro.xray.core

/** Keeps the events at or above its level for the event log screen; a null level keeps none. */
object InMemorySink : ISink {
    var level: LogLevel? = null
    private val events = ArrayList<Event>()

    fun getEvents(): List<Event> = synchronized(events) { events.toList() }

    fun clear() = synchronized(events) { events.clear() }

    override fun log(event: Event) {
        val min = level ?: return
        if (event.level >= min.level) synchronized(events) { events.add(event) }
    }
}
