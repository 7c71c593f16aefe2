package app.analytics

/**
 * One attempt at an operation (an export, an AI edit, a 3D model order): a "total" span for the
 * whole attempt and one span for the step under way. Every event carries the attempt's id.
 */
class AttemptTrace(
    feature: String,
    private val operationId: String,
    attemptId: String,
    clock: () -> Long,
    emit: (String, Map<String, String>) -> Unit,
) {
    private val attempt = attemptId
    private val root = OperationSpan(operationId, feature, "total", null, mapOf("attempt_id" to attemptId), clock, emit)
    private var step: OperationSpan? = null

    fun id(): String = operationId

    fun attemptId(): String = attempt

    @Synchronized
    fun startStep(stage: String) {
        step = root.startStage(stage)
    }

    @Synchronized
    fun endStep(outcome: String) {
        step?.finish(outcome)
        step = null
    }

    fun setStage(stage: String) = startStep(stage)

    fun endStage(outcome: String) = endStep(outcome)

    /**
     * Ends the step under way and the attempt; the error code of attrs, else the category, is the
     * reason given.
     */
    @Synchronized
    @JvmOverloads
    fun finish(outcome: String, category: String? = null, attrs: Map<String, String> = emptyMap()) {
        val reason = attrs["error_code"] ?: category
        step?.finishWithReason(outcome, reason)
        step = null
        root.finishWithReason(outcome, reason)
    }

    fun reportResult(outcome: String, category: String?) = finish(outcome, category)

    fun reportError(outcome: String, category: String?, attrs: Map<String, String>) = finish(outcome, category, attrs)
}
