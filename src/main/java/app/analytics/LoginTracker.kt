/*
 * Emits login funnel events under one session id: an entry event, then for each attempt a start
 * followed by at most one failure, success or cancel. Once a login succeeds, later starts are
 * ignored, and each attempt gets a fresh attempt id.
 */
package app.analytics

import com.elrirel.analytics.ProductAnalytics

class LoginTracker {
    private val sessionId = ProductAnalytics.newUuid()
    private var inProgress = false
    private var succeeded = false
    private var attemptId = ""
    private var method = "other"

    fun logEntry() = ProductAnalytics.trackEvent("login_entry", sessionId)

    fun start(provider: String) {
        if (succeeded) return
        // Any provider outside the four known names is reported as other, so github becomes other.
        method = provider.takeIf { it in setOf("qq", "wechat", "google", "phone") } ?: "other"
        attemptId = ProductAnalytics.newUuid()
        inProgress = true
        ProductAnalytics.trackEvent(
            "login_start", sessionId,
            mapOf("method" to method, "attempt_id" to attemptId),
        )
    }

    fun fail() {
        if (!inProgress) return
        // Clearing the flag before emitting means a repeated fail, succeed or cancel for the same
        // attempt does nothing.
        inProgress = false
        ProductAnalytics.trackEvent(
            "login_failure", sessionId,
            mapOf(
                "method" to method, "attempt_id" to attemptId,
                "error_code" to "authentication_failed",
            ),
        )
    }

    fun succeed() {
        if (!inProgress) return
        inProgress = false
        succeeded = true
        ProductAnalytics.flushAsync()
        ProductAnalytics.trackEvent(
            "login_success", sessionId,
            mapOf("method" to method, "attempt_id" to attemptId),
        )
    }

    fun cancel() {
        if (!inProgress) return
        inProgress = false
        ProductAnalytics.trackEvent(
            "login_cancel", sessionId,
            mapOf("method" to method, "attempt_id" to attemptId),
        )
    }
}
