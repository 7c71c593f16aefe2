/*
 * Collects export diagnostics and writes them as log lines tagged with a session id. begin creates
 * a TraceSession keyed by an owner object and logs the device and SDK, and end removes it and logs
 * the run totals. While a frame renders, TraceCarrier.measure puts that frame's carrier in a
 * thread-local, so current() can return it during the render. When the frame finishes, measure
 * reports its render time to recordFrame. Encoder results go to recordEncode. The session methods
 * that change counters are synchronized, so render and encode threads can report to the same
 * session.
 */
package app.render2

import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.global.LogcatHelper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import app.util2.AppLogger

object DiagnosticTracer {
    /**
     * The sink and clock can be replaced. The default sink sends ERROR and WARN lines to
     * AppLogger, and sends any other level both to AppLogger.info and to LogcatHelper. startMs is
     * read at construction, so wallMs in end counts from when the session was created.
     */
    class TraceSession(
        val id: String,
        private val sink: (Int, String) -> Unit = { level, line ->
                when (level) {
                    Log.ERROR -> AppLogger.error("ExportDiag", line)
                    Log.WARN -> AppLogger.warn("ExportDiag", line)
                    else -> {
                        AppLogger.info("ExportDiag", line)
                        LogcatHelper.log(Log.INFO, "ExportDiag", line, false)
                    }
                }
        },
        private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    ) {
        private val startMs = clock()
        private var renderedFrames = 0
        private var encodedFrames = 0
        private var issueCount = 0
        private var renderTotalMs = 0L
        private var encodeTotalMs = 0L
        private var slowFrameCount = 0
        // Starting at negative infinity makes the first frame and the first encode sampled,
        // whatever their timestamps.
        private var nextFrameLogMs = Double.NEGATIVE_INFINITY
        private var nextEncodeLogMs = Double.NEGATIVE_INFINITY
        // Cursor from GpuDiagnostics. It is drained after sampled frames and passed to dumpTail
        // when the session ends.
        private val logger = GpuDiagnostics.newCursor()

        fun log(name: String, detail: String) { emit(Log.INFO, name, detail) }

        // A frame is sampled for detailed logging at most once per 1000 ms of timeline.
        @Synchronized
        fun beginFrame(timeMs: Double): TraceCarrier {
            // Example: frames at 0, 400, 1000 and 1500 ms. Frame 0 is sampled and sets the next
            // sample time to 1000, so 400 is skipped. Frame 1000 is sampled and sets it to 2000,
            // so 1500 is skipped. index still counts every frame begun, sampled or not.
            val sampled = timeMs >= nextFrameLogMs
            if (sampled) nextFrameLogMs = timeMs + 1000.0
            return TraceCarrier(
                session = this,
                timeMs = timeMs,
                index = ++renderedFrames,
                sampled = sampled,
                clock = clock,
            )
        }

        @Synchronized
        fun recordFrame(frame: TraceCarrier, elapsedMs: Long, failed: Boolean) {
            // Called from measure's finally block, so failed frames are added to the totals too. A
            // frame of 1000 ms or more counts as slow.
            renderTotalMs += elapsedMs
            if (elapsedMs >= 1_000L) slowFrameCount += 1
            if (frame.sampled) {
                log(
                    "frame",
                    "${frame.timeMs} frame=${frame.index} renderMs=$elapsedMs failed=$failed" +
                        "${frame.passCount}${frame.renderMs}",
                )
            }
            if (frame.sampled) logger.drain(this, "${frame.timeMs}")
        }

        @Synchronized
        fun recordEncode(timeMs: Double, elapsedMs: Long, result: Int) {
            encodedFrames += 1
            encodeTotalMs += elapsedMs
            // A negative encoder result is recorded as an issue, whether or not this encode is
            // sampled. Encode sampling keeps its own next time, separate from frame sampling.
            if (result < 0) logIssue("stage=encode ptsMs=$timeMs result=$result")
            if (timeMs >= nextEncodeLogMs) {
                nextEncodeLogMs = timeMs + 1000.0
                log("encode", "$timeMs elapsedMs=$elapsedMs result=$result")
            }
        }

        // Every issue is counted, but only the first 20 are written out.
        @Synchronized
        fun logIssue(detail: String) {
            // The pre-increment counts the issue before the check. The 21st issue still raises the
            // issue total in the end line, but it is not written.
            if (++issueCount <= 20) emit(Log.WARN, "issue", detail)
        }

        @Synchronized
        fun end(status: String) {
            // The GPU tail is dumped before the summary line, so it shows up in the log ahead of
            // the totals.
            GpuDiagnostics.dumpTail(this, logger)
            log(
                "end",
                "status=$status rendered=$renderedFrames encoded=$encodedFrames issues=$issueCount" +
                    " slowFrames=$slowFrameCount renderMs=$renderTotalMs encodeMs=$encodeTotalMs" +
                    " wallMs=${clock() - startMs}",
            )
        }

        // Every line is prefixed with the session id. An Exception thrown by the sink is
        // swallowed, so logging cannot fail a render or encode call.
        private fun emit(level: Int, name: String, detail: String) {
            try {
                sink(level, "$id event=$name $detail")
            } catch (e: Exception) {
                // Logging failures are ignored.
            }
        }
    }

    /**
     * One carrier per beginFrame call. It carries the frame's sampling decision and counts its
     * passes and logged diagnostics.
     */
    class TraceCarrier(
        val session: TraceSession,
        val timeMs: Double,
        val index: Int,
        val sampled: Boolean,
        private val clock: () -> Long,
    ) {
        var passCount = 0
            private set
        var renderMs = 0L
        private var diagnosticCount = 0

        fun <T> measure(action: () -> T): T {
            // The outer carrier is saved so that nested measure calls give it back. A Throwable
            // from the action is logged as an issue with the frame's time and index, then
            // rethrown.
            val previous = frameLocal.get()
            val start = clock()
            var failed = false
            frameLocal.set(this)
            try {
                return action()
            } catch (exception: Throwable) {
                failed = true
                log("stage=render exception=${exception.javaClass.name} message=${exception.message}")
                throw exception
            } finally {
                // remove() is used instead of set(null) when there was no outer carrier, so the
                // thread-local ends up empty.
                if (previous == null) frameLocal.remove() else frameLocal.set(previous)
                session.recordFrame(this, clock() - start, failed)
            }
        }

        // Only the first 4 passes of a sampled frame are logged.
        fun logPass(detail: () -> String) {
            passCount += 1
            // passCount grows for every pass, even on unsampled frames. diagnosticCount is
            // post-incremented, so passes 1 to 4 are logged. The detail lambda runs only for those
            // passes.
            if (!sampled || diagnosticCount++ >= 4) return
            try {
                session.log("", "$timeMs pass=$passCount ${detail()}")
            } catch (e: Exception) {
                // If building the detail fails, the pass is reported as an issue instead of being
                // logged.
                log("stage=sceneDiagnostic exception=${e.javaClass.simpleName}")
            }
        }

        fun log(detail: String) = session.logIssue("$timeMs frame=$index $detail")
    }

    private val sessionCounter = AtomicLong()
    private val sessionsByOwner = ConcurrentHashMap<Any, TraceSession>()
    private val frameLocal = ThreadLocal<TraceCarrier>()

    @JvmStatic
    fun current(): TraceCarrier? = frameLocal.get()

    @JvmStatic
    fun begin(owner: Any, description: String): TraceSession {
        // The counter tells apart sessions started in the same millisecond.
        val id = "${SystemClock.elapsedRealtime()}-${sessionCounter.incrementAndGet()}"
        return TraceSession(id).also {
            // A new session for an owner replaces any earlier one.
            sessionsByOwner[owner] = it
            it.log(
                "begin",
                "$description device=${Build.MANUFACTURER}/${Build.MODEL} " +
                    "sdk=${Build.VERSION.SDK_INT} " +
                    "diagnosticLdr=false " +
                    "diagnosticNoPost=false",
            )
        }
    }

    fun session(owner: Any): TraceSession? = sessionsByOwner[owner]

    @JvmStatic
    fun end(owner: Any, session: TraceSession, status: String) {
        // The two-argument remove only drops the entry if it still maps to this session, so a
        // newer session for the same owner stays registered. The summary is logged either way.
        sessionsByOwner.remove(owner, session)
        session.end(status)
    }
}
