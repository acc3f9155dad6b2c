package startup

/** Start-up milestones, published on the EventBus from source "StartupTracker". */
object StartupTracker {
    const val SOURCE = "StartupTracker"

    class StartupEvent(val name: String, val time: Long, val extras: Map<String, String?>? = null)
}
