/*
 * An event-log button that empties InMemorySink; the list then shows nothing because
 * EventLogFragment refreshes after each action.
 */
package tools

import android.app.Activity
import android.widget.Toast
import com.calletro.xray.core.Event
import com.calletro.xray.core.InMemorySink
import com.calletro.xray.ui.fragments.EventLogFragment
import java.lang.ref.WeakReference

/** Empties the event log. */
class ClearEventAction(private val activity: WeakReference<Activity>) : EventLogFragment.EventAction("Clear") {
    override fun perform(events: List<Event>) {
        InMemorySink.clear()
        // The weak reference may have been cleared; in that case the toast is skipped.
        activity.get()?.let { Toast.makeText(it, "Events cleared", Toast.LENGTH_SHORT).show() }
    }
}
