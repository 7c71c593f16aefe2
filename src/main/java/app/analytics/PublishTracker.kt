/*
 * Emits a template_publish start event on construction and one success or failure event on the
 * first finish call, which returns true only then.
 */
package app.analytics

class PublishTracker(
    private val operation: String,
    private val attempt: String,
    private val clock: () -> Long,
    private val emit: (String, String, Map<String, String>) -> Unit,
) {
    private val startMillis = clock()
    private var finished = false

    init {
        emit("template_publish", operation, mapOf("stage" to "start", "attempt_id" to attempt))
    }

    fun finish(success: Boolean): Boolean = synchronized(this) {
        if (finished) return false
        finished = true
        // Clamped to 0 through 86400000 ms, so a clock moving backwards reports 0.
        val duration = (clock() - startMillis).coerceIn(0L, 24 * 60 * 60 * 1_000L)
        emit(
            "template_publish", operation,
            mapOf(
                "stage" to if (success) "success" else "failure",
                "attempt_id" to attempt,
                "duration_ms" to duration.toString(),
            ),
        )
        return true
    }
}
