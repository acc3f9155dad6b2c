/*
 * Gives the event log two actions, share then clear, each holding the host activity through a
 * WeakReference so the actions do not keep it alive.
 */
package com.calletro.plugin.xray.ui.fragments

import tools.ClearEventAction
import tools.ShareEventAction

import com.calletro.xray.ui.fragments.EventLogFragment

import java.lang.ref.WeakReference

class EventLogFragmentEx : EventLogFragment() {

    override fun getEventActions(): List<EventLogFragment.EventAction> {
        return listOf(
            ShareEventAction(WeakReference(requireActivity())),
            ClearEventAction(WeakReference(requireActivity()))
        )
    }

}
