/*
 * Shows the events InMemorySink holds in a list under a row of buttons, one for each EventAction a
 * subclass returns from getEventActions. Pressing a button hands the action a snapshot of the
 * sink's events and then reloads the list. The list also reloads on resume and whenever the
 * fragment is shown again. The view tree is built in code in onCreateView, which also creates the
 * adapter, so refresh must not run before it.
 */
package com.calletro.xray.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.calletro.R
import com.calletro.xray.core.Event
import com.calletro.xray.core.InMemorySink

/** Lists the events the in-memory sink kept, with a button for each event action. */
open class EventLogFragment : Fragment() {

    abstract class EventAction(val title: String) {
        abstract fun perform(events: List<Event>)
    }

    private lateinit var adapter: ArrayAdapter<Event>

    open fun getEventActions(): List<EventAction> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1)
        val actions = LinearLayout(context)
        for (action in getEventActions()) {
            actions.addView(Button(context).apply {
                text = action.title
                setOnClickListener {
                    action.perform(InMemorySink.getEvents())
                    refresh()
                }
            })
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setTag(R.id.fragment_title_tag, "Events")
            addView(actions)
            // Height 0 with weight 1 lets the list take the space the button row leaves.
            addView(ListView(context).apply { id = R.id.lst_events; adapter = this@EventLogFragment.adapter },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) refresh()
    }

    fun refresh() {
        // Clears before adding, so each refresh shows the sink's current events once; each row
        // shows Event.toString, with the level name first.
        adapter.clear()
        adapter.addAll(InMemorySink.getEvents())
    }
}
