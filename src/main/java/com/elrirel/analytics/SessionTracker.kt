/*
 * Counts nested enter and exit calls and adds up the time from each outermost enter to its
 * matching exit. The session stays open across re-entries until drainAccumulated returns the total
 * and records the stop time used by the 30-minute new-session test.
 */
package com.elrirel.analytics

class SessionTracker {
    private var openCount = 0
    private var startedAt: Long? = null
    private var accumulatedMillis = 0L
    private var sessionOpen = false
    private var stoppedAt = 0L
    private var lastStoppedAt: Long? = null
    private var hasStarted = false

    val isOpen: Boolean get() = openCount > 0
    data class Transition(val entered: Boolean, val newSession: Boolean)

    fun enter(now: Long): Transition {
        openCount += 1
        /**
         * Only the outermost enter starts timing; nested enters only raise the count.
         */
        if (openCount != 1) return Transition(false, false)
        startedAt = now
        /**
         * Entering again before drainAccumulated keeps the same session and its running total.
         */
        if (sessionOpen) return Transition(false, false)
        sessionOpen = true
        // A new session starts on the first entry or after more than 30 minutes since the last stop.
        val createdSession = !hasStarted ||
            (lastStoppedAt != null && now - lastStoppedAt!! > 30 * 60_000L)
        hasStarted = true
        return Transition(true, createdSession)
    }

    fun exit(now: Long) {
        if (openCount <= 0) return
        openCount -= 1
        if (openCount == 0) {
            startedAt?.let { accumulatedMillis += (now - it).coerceAtLeast(0L) }
            startedAt = null
            stoppedAt = now
        }
    }

    // Returns the accumulated time, capped at one day, once everything has exited.
    fun drainAccumulated(): Long? {
        if (openCount > 0 || !sessionOpen) return null
        sessionOpen = false
        // Example: if the drained stop was at 0, entering at 1,800,001 ms starts a new session,
        // but entering at 1,800,000 ms does not.
        lastStoppedAt = stoppedAt
        return accumulatedMillis.coerceIn(0L, 24L * 60 * 60_000L).also { accumulatedMillis = 0L }
    }

    fun restartClock(now: Long) {
        accumulatedMillis = 0L
        if (openCount > 0) startedAt = now
    }
}
