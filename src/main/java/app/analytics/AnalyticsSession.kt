/*
 * Holds a session id, its ingest token and an expiry time.
 */
package app.analytics

data class AnalyticsSession(
    val sessionId: String,
    val ingestToken: String,
    val expiresAt: Long,
)
