package analytics

import com.calletro.eventbus.Event
import com.calletro.eventbus.EventBus
import com.calletro.session.SessionStorage
import startup.StartupTracker
import java.util.UUID

/** Start-up analytics: milestones go out on the EventBus as StartupEvents. */
object Analytics {
    fun record(name: String, fields: Map<String, String?>, time: Long) =
        EventBus.instance.publish(Event(StartupTracker.StartupEvent(name, time, fields), StartupTracker.SOURCE))

    fun onMilestone(name: String, fields: Map<String, String?> = emptyMap()) =
        record(name, fields, System.currentTimeMillis())

    /** Gives the app a new session ID. */
    fun startSession() = SessionStorage.set("session_id", UUID.randomUUID().toString())
}
