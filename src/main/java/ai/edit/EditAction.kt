package ai.edit

import layout.aftereffects.ai.AiAttributeIntent
import layout.aftereffects.ai.AiBatchStep
import layout.aftereffects.ai.AiEffectIntent
import layout.aftereffects.ai.AiGroupIntent
import layout.aftereffects.ai.AiLayerIntent
import layout.aftereffects.ai.AiMaskIntent
import layout.aftereffects.ai.AiPathIntent
import layout.aftereffects.ai.AiTimelineIntent
import layout.aftereffects.ai.AiTransitionIntent
import layout.ae.ai.motion.AiProperty
import layout.ae.ai.motion.MotionAdjustment
import layout.ae.ai.motion.MotionEasing

/**
 * One edit the user can perform; each subtype carries the data its kind of
 * edit needs.
 */
sealed class EditAction {
    /** Create whatever [motion] describes, optionally on the layer [targetId]. */
    data class CreateAction(val motion: MotionIntent, val targetId: String? = null) : EditAction()

    /** Revise the current layer with a [patch]. */
    data class ReviseAction(val patch: MotionPatch) : EditAction()

    /** Adjust a parameter of the selected layer. */
    data class AdjustAction(val adjustment: MotionAdjustment) : EditAction()

    /** Attribute edit. */
    data class AttributeAction(val intent: AiAttributeIntent) : EditAction()

    /** Property edit: target value, optional start value, timing and easing. */
    data class PropertyAction(
        val property: AiProperty,
        val value: List<Float>,
        val fromValue: List<Float>?,
        val startMs: Double?,
        val durationMs: Double?,
        val easing: MotionEasing,
        val targetId: String?,
    ) : EditAction()

    /**
     * Undo carries no data; a data object gives one shared instance with equals and hashCode, and
     * toString is pinned to the bare name.
     */
    data object Undo : EditAction() {
        override fun toString(): String = "Undo"
    }

    /**
     * Redo, like Undo, is a single stateless instance compared by identity, and its toString
     * returns the plain name so logs and matches read it directly.
     */
    data object Redo : EditAction() {
        override fun toString(): String = "Redo"
    }

    /** A batch of steps applied together. */
    data class BatchAction(val steps: List<AiBatchStep>) : EditAction()

    /** Group edit. */
    data class GroupEditAction(val intent: AiGroupIntent) : EditAction()

    /** Edit of a layer. */
    data class LayerEditAction(val intent: AiLayerIntent) : EditAction()

    /** Effect edit. */
    data class EffectEditAction(val intent: AiEffectIntent) : EditAction()

    /** Path edit, optionally on the layer [targetId]. */
    data class PathEditAction(val intent: AiPathIntent, val targetId: String?) : EditAction()

    /** Mask edit, optionally on the layer [targetId]. */
    data class MaskEditAction(val intent: AiMaskIntent, val targetId: String?) : EditAction()

    /** Timeline/timing edit. */
    data class TimelineAction(val intent: AiTimelineIntent) : EditAction()

    /** Transition edit. */
    data class Transition(val intent: AiTransitionIntent) : EditAction()

    /** Preview of the result. */
    data object PreviewAction : EditAction() {
        /**
         * Preview carries no data either; its toString stays the plain name, matching Undo and
         * Redo, so all three data-free actions print the same way.
         */
        override fun toString(): String = "Preview"
    }
}
