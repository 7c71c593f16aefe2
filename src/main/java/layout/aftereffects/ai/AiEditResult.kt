/*
 * Outcome of an AI edit: a status plus optional message, motion plan and failure details.
 */
package layout.aftereffects.ai

import ai.edit.MotionPlan

data class AiEditResult(
    val status: AiEditStatus,
    val message: String = "",
    val plan: MotionPlan? = null,
    val detail: String? = null,
    val failedStep: Int? = null,
    val causeCode: String? = null
)
