package com.calletro.plugin.xray.sinks

import com.calletro.util.AppContext
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import java.io.File

/** The timings report: a sink that appends each event, with its time, to this file. */
class TimingsReportFile private constructor(dir: File) : File(dir, "timings_report.txt"), ISink {

    override fun log(event: Event) = synchronized(this) {
        appendText("${System.currentTimeMillis()} $event\n")
    }

    companion object {
        /** Files of the same path are equal, so each call's instance stands for the one report. */
        @JvmStatic
        fun getInstance(): TimingsReportFile = TimingsReportFile(AppContext.get().filesDir)
    }
}
