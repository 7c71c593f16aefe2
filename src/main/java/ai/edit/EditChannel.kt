package ai.edit

import layout.ae.ai.motion.TargetRef

/**
 * Edit target that reports its current state and applies snapshots or [MotionPlan]s.
 */
internal interface EditChannel {
    /**
     * Channels are compared through this target when an adjustment names one.
     */
    val target: TargetRef
    val state: EditSnapshot
    val baseline: MotionInput
    /**
     * False makes revalidation fail, so no edit is applied to an inactive channel.
     */
    val isActive: Boolean

    fun applySnapshot(snapshot: EditSnapshot)
    fun applyPlan(plan: MotionPlan)
}
