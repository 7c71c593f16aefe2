/*
 * Reports one network request's outcome on a transport trace followed by a business stage.
 * startBusinessTrace ends the transport trace with success and opens the business stage, after
 * which checkResponse and recordHttpStatus close that stage; recordError closes whichever trace is
 * current.
 */
package app.analytics

import com.elrirel.analytics.CreationAnalytics
import com.elrirel.data.TYJsonStatusRes
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException

class NetworkTracker(private val transport: OperationSpan?) {

    private var currentTrace: OperationSpan? = null

    /**
     * Null gives empty_response, a TYJsonStatusRes that is not ok gives request_failed, and
     * anything else succeeds; before startBusinessTrace nothing is recorded.
     */
    fun <T> checkResponse(value: T?): T? {
        if (value == null) {
            currentTrace?.finishWithReason("failure", "empty_response")
        } else if (value !is TYJsonStatusRes || (value as TYJsonStatusRes).isOk()) {
            currentTrace?.finish("success")
        } else {
            currentTrace?.finishWithReason("failure", "request_failed")
        }
        return value
    }

    fun recordError(error: Exception) {
        // Before the business stage, errors land on the transport trace, where a non-timeout error
        // means connection_failed.
        val trace = currentTrace ?: transport ?: return
        when {
            error is InterruptedException || Thread.currentThread().isInterrupted ->
                trace.finishWithReason("cancel", "cancelled")
            error is SocketTimeoutException || error is TimeoutException ->
                trace.finishWithReason("timeout", "timed_out")
            currentTrace == null -> trace.finishWithReason("failure", "connection_failed")
            else -> trace.finishWithReason("failure", "invalid_response")
        }
    }

    fun startBusinessTrace() {
        transport?.finish("success")
        currentTrace = transport?.startStage("business")
    }
    fun recordHttpStatus(status: Int) {
        startBusinessTrace()
        // 401 and 403 give http_unauthorized; any other status gives http_rejected.
        currentTrace?.finishWithReason("failure", if (status == 401 || status == 403) "http_unauthorized" else "http_rejected")
    }

    /**
     * URLs containing analytics/v1, in any case, get no transport trace, so every method records
     * nothing.
     */
    companion object NetworkTrackerFactory { @JvmStatic fun create(relativeUrl: String) = NetworkTracker(if (relativeUrl.contains("analytics/v1", true)) null else CreationAnalytics.startTrace("network", "transport")) }
}
