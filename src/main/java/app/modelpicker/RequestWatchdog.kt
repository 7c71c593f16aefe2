/*
 * Traces one request through named stages and logs each one with the time since creation. A
 * main-looper timer started at construction calls dumpStalled after TIMEOUT_MS unless finishStage
 * cancels it first. dumpStalled logs the current stage and the CPU pool counts. It also logs stack
 * traces of threads named "non network", rate-limited across all instances.
 */
package app.modelpicker

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.util2.AppLogger
import app.util2.ThreadPools
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicLong

class RequestWatchdog(category: Int, from: Int, fragmentId: Int) {
    /**
     * Shared counter, so each watchdog gets a distinct increasing id.
     */
    private val requestId = requestCounter.incrementAndGet()
    private val startTime = SystemClock.uptimeMillis()
    private val handler = Handler(Looper.getMainLooper())
    private val description =
        "request=$requestId fragment=$fragmentId category=$category from=$from"
    @Volatile
    private var stage = "start"
    private val timeoutRunnable = Runnable {
        dumpStalled()
    }

    init {
        setStage("start")
        handler.postDelayed(timeoutRunnable, TIMEOUT_MS)
    }

    fun setStage(value: String) {
        stage = value
        AppLogger.error(TAG, "$description stage=$value elapsed=${SystemClock.uptimeMillis() - startTime}ms")
    }

    fun finishStage(value: String) {
        handler.removeCallbacks(timeoutRunnable)
        setStage(value)
    }

    private fun dumpStalled() {
        val executor = ThreadPools.getCpuPool() as? ThreadPoolExecutor
        AppLogger.error(
            TAG,
            "$description stalled stage=$stage elapsed=${SystemClock.uptimeMillis() - startTime}ms " +
                "active=${executor?.activeCount} queued=${executor?.queue?.size}"
        )
        val now = SystemClock.uptimeMillis()
        // lastDumpTime is shared by all instances: a second stall within 30 s logs its summary
        // line but no stack traces.
        if (now - lastDumpTime < 30_000L) {
            return
        }
        lastDumpTime = now
        Thread.getAllStackTraces()
            .filterKeys { it.name == "non network" }
            .forEach { (thread, stackTrace) ->
                AppLogger.error(
                    TAG,
                    "$description worker=${thread.id} state=${thread.state}\n" +
                        stackTrace.take(24).joinToString("\n")
                )
            }
    }

    private companion object {
        const val TAG = "ModelListLoad"
        const val TIMEOUT_MS = 10_000L
        val requestCounter = AtomicLong()
        /**
         * Starting at -30_000 lets the first stall dump even when uptime is small: at now = 5_000,
         * 5_000 - (-30_000) = 35_000, which is not below 30_000.
         */
        var lastDumpTime = -30_000L
    }
}
