/*
 * Raw process exit entry that ExitSignalExtractor filters into signals.
 */
package app.analytics

data class AnalyticsExitRecord(
    val timestamp: Long,
    val process: String,
    val reason: Int,
)
