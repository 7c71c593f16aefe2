/*
 * Times one stage of an operation and reports it as events under a shared operation id. Building a
 * span at once emits a start event for its stage. finishWithReason, and its aliases finish and
 * end, emit at most one terminal event carrying the elapsed time. startStage and child build spans
 * that share the id, dimensions, clock and sink but keep their own start time and finished flag.
 */
package app.analytics

import com.elrirel.analytics.ProductAnalytics

class OperationSpan internal constructor(
    val operationId: String,
    private val feature: String,
    private val stage: String,
    private val editorId: String?,
    private val dimensions: Map<String, String>,
    private val clock: () -> Long,
    private val emit: (String, Map<String, String>) -> Unit
) {
    private val startTimeMs = clock()
    private var finished = false
    var failureReason: String? = null
        private set
    private val attemptId = if (stage == "attempt") ProductAnalytics.newUuid() else null

    init {
        emit(stage, "start")
    }

    @JvmOverloads
    fun finish(outcome: String) = finishWithReason(outcome)

    @Synchronized
    @JvmOverloads
    fun finishWithReason(outcome: String, reason: String? = null) {
        // Repeated or non-terminal outcomes are ignored, and the lock stops two threads from both
        // getting past this check.
        if (finished || outcome !in CreationEventRules.terminalOutcomes) return
        finished = true
        if (outcome == "failure") failureReason = reason
        emit(stage, outcome, reason)
    }

    @JvmOverloads
    fun emit(stage: String, outcome: String? = null, reason: String? = null) {
        val values = dimensions.toMutableMap().apply {
            put("feature", feature)
            put("stage", stage)
            outcome?.let { put("outcome", it) }
            editorId?.let { put("editor_id", it) }
            attemptId?.let { put("attempt_id", it) }
            reason?.let { put("reason", it) }
            // Only the terminal event of this span's own stage carries the elapsed time.
            if (stage == this@OperationSpan.stage && outcome in CreationEventRules.terminalOutcomes) {
                // The clamp keeps a clock that goes backwards, or a span left open past a day,
                // within the one-day range.
                put("duration_ms", (clock() - startTimeMs).coerceIn(0, 86_400_000).toString())
            }
        }
        if (CreationEventRules.isValid(operationId, values)) emit(operationId, values)
    }
    fun startStage(stage: String): OperationSpan = OperationSpan(operationId, feature, stage, editorId, dimensions, clock, emit)

    fun child(stage: String): OperationSpan = startStage(stage)

    @JvmOverloads
    fun end(outcome: String, reason: String? = null) = finishWithReason(outcome, reason)
}
