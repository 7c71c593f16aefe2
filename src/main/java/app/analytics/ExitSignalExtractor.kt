/*
 * Turns raw exit records into deduplicated crash and ANR signals for one process. Only exits after
 * a previous timestamp, no later than now, and at most seven days old are kept.
 */
package app.analytics

import android.app.ApplicationExitInfo

object ExitSignalExtractor {
    /** Crash and ANR exits of [process] after [previous] and within the last week, without duplicates. */
    fun extractExitSignals(records: List<AnalyticsExitRecord>, process: String, previous: Long, now: Long): List<AnalyticsExitSignal> {
        // A previous time of zero or below yields an empty list.
        if (previous <= 0L) return emptyList()
        // The week cutoff is 604,800,000 ms before now. REASON_CRASH and REASON_CRASH_NATIVE both
        // become crash. Records sharing timestamp and kind keep only the first.
        return records.asSequence()
            .filter { it.process == process && it.timestamp > previous && it.timestamp <= now && it.timestamp >= now - 7L * 24L * 60L * 60L * 1000L }
            .mapNotNull { when (it.reason) { ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash"; ApplicationExitInfo.REASON_ANR -> "anr"; else -> null }?.let { signal -> AnalyticsExitSignal(it.timestamp, signal) } }
            .distinctBy { signal -> signal.timestamp to signal.kind }
            .toList()
    }
}
