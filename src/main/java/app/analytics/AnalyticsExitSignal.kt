/*
 * Crash or ANR exit, as a timestamp and a kind label.
 */
package app.analytics

data class AnalyticsExitSignal(
    val timestamp: Long,
    val kind: String,
)
