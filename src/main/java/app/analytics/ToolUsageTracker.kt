/*
 * Emits a video_tool_start event on construction and video_tool_result events from finish, and
 * passes stage outcomes to an optional quality callback. A failure result is emitted once and
 * leaves the tracker open, so later failures reach only the quality callback. Success or cancel
 * closes the tracker, after which every method returns early.
 */
package app.analytics

import kotlin.jvm.JvmOverloads

class ToolUsageTracker(
    tool: String,
    layerType: String,
    private val operation: String,
    private val quality: ((String, String, String?) -> Unit)?,
    private val emit: (String, String, Map<String, String>) -> Unit,
) {
    private val baseFields = mapOf("tool" to tool, "layer_type" to layerType)
    private var finished = false
    private var previewSeen = false
    private var failureSeen = false
    private var processFailed = false
    private var reworkSent = false

    init {
        emit("video_tool_start", operation, baseFields)
    }

    @Synchronized
    fun reportPreview() {
        if (finished || previewSeen) return
        previewSeen = true
        quality?.invoke("preview", "observed", null)
    }

    @JvmOverloads
    @Synchronized
    fun report(stage: String, outcome: String, reason: String? = null) {
        if (finished) return
        // Only a process success or failure changes the flag, so a later process success clears an
        // earlier failure.
        if (stage == "process" && (outcome == "success" || outcome == "failure")) {
            processFailed = outcome == "failure"
        }
        quality?.invoke(stage, outcome, reason)
    }

    @JvmOverloads
    fun stage(stage: String, outcome: String, reason: String? = null) = report(stage, outcome, reason)

    @Synchronized
    fun reportRework() {
        // Rework is reported at most once, and only after a preview or a failure result has been
        // seen.
        if (finished || reworkSent || !previewSeen && !failureSeen) return
        reworkSent = true
        quality?.invoke("rework", "observed", null)
    }

    @JvmOverloads
    @Synchronized
    fun finish(outcome: String, reason: String? = null) {
        // Success is refused while the last process outcome was a failure.
        if (finished || outcome !in EventSchema.outcomes || outcome == "success" && processFailed) return
        if (outcome == "failure") {
            if (failureSeen) {
                quality?.invoke("total", outcome, reason)
                return
            }
            failureSeen = true
        } else {
            finished = true
        }
        emit("video_tool_result", operation, baseFields + ("outcome" to outcome))
        quality?.invoke("total", outcome, reason)
        if (outcome == "success") quality?.invoke("retain", "observed", null)
    }
}
