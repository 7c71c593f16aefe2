/*
 * Holds process-wide profiling switches and a shared counter. It also gives each thread its own
 * PerfTracker, created on first use and named after that thread.
 */
package analytics

object PerfRegistry{
    val tag = "perftest"

    @Volatile
    var callCount:Int = 0

    @Volatile
    var enabled = false
    private val threadTracker = object :ThreadLocal<PerfTracker>(){
        override fun initialValue(): PerfTracker {
            return PerfTracker(Thread.currentThread().name)
        }

    }
    @JvmStatic
    val currentTracker:PerfTracker
    get() {
        return threadTracker.get()
    }

}
