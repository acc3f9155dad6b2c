/*
 * An event-log button that sends the events as plain text through the system share chooser.
 */
package tools

import android.app.Activity
import android.content.Intent
import com.calletro.xray.core.Event
import com.calletro.xray.ui.fragments.EventLogFragment
import java.lang.ref.WeakReference

/** Shares the logged events as text. */
class ShareEventAction(private val activity: WeakReference<Activity>) : EventLogFragment.EventAction("Share") {
    /**
     * Each event becomes one line of Event.toString: level, subsystem/category, message.
     */
    override fun perform(events: List<Event>) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, events.joinToString("\n"))
        // Nothing opens once the activity has been collected.
        activity.get()?.startActivity(Intent.createChooser(intent, "Share events"))
    }
}
