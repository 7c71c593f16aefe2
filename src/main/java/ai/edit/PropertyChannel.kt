/*
 * Connects one transform property of a layer, or of a Pure3DModel inside it, to motion editing.
 * baseline reads the current value as a MotionInput for planning, and applyPlan writes a plan's
 * keys as keyframes. state and applySnapshot capture and restore the serialized keyframe state
 * plus this channel's bit of the layer's animate flags. These three lock on the animatable value
 * object. Values move between plan units (pixel positions, percent scales) and stored units
 * through toVector3 and normalizeValue.
 */
package ai.edit

import android.graphics.PointF
import app.util2.ObjectSerializer
import app.animation.animatable.AnimatableValue
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.airbnb.lottie.model.layer.Pure3DModel
import com.airbnb.lottie.persist.AnimatableState
import com.airbnb.lottie.persist.InterpolatorItem
import com.airbnb.lottie.persist.Point3D
import com.google.gson.reflect.TypeToken
import interpolation.Interpolators
import layout.aftereffects.ai.LayerJsonSerializer
import layout.ae.ai.motion.AiProperty
import layout.ae.ai.motion.MotionEasing
import layout.ae.ai.motion.MotionRejected
import layout.ae.ai.motion.TargetKind
import layout.ae.ai.motion.TargetRef
import app.animation.animatable.TransformValue

/** Reads and writes the keyframes of one transform property of a layer, or of a model inside it. */
internal class PropertyChannel(
    val layer: Layer,
    val property: AiProperty,
    val model: Pure3DModel? = null,
    private val alive: () -> Boolean
) : EditChannel {
    /**
     * Ids take the form layer:<id>/property:POSITION, with a /model: segment added for model
     * channels; the kind stays LAYER in both cases.
     */
    override val target = TargetRef("layer:${layer.getLayerId()}${model?.let { "/model:${it.m()}" } ?: ""}/property:${property.name}", TargetKind.LAYER)

    @Suppress("UNCHECKED_CAST")
    private fun animatedValue(): AnimatableValue<Any, Any> =
        when (property) {
            AiProperty.POSITION -> getOpacityAnimatable()!!.translate
            AiProperty.SCALE -> getOpacityAnimatable()!!.scale
            AiProperty.ROTATION -> getOpacityAnimatable()!!.rotation
            AiProperty.OPACITY -> getOpacityAnimatable()!!.opacity
        } as AnimatableValue<Any, Any>

    data class State(val json: String, val flags: Int, val dependencies: String) : EditSnapshot {
        override val label: String
            get() = "${LayerJsonSerializer.normalizeJsonString(json)}#$flags#$dependencies"
    }
    /** Minimal Gson type token for the opacity animatable's generic state. */
    class FloatStateTypeToken : TypeToken<AnimatableState<Float>>()

    /**
     * With a model, the channel is active only while the layer is an Pure3DLayer whose ba() still accepts
     * that model. Without a model, only alive() decides.
     */
    override val isActive: Boolean get() = alive() && (model?.let { (layer as? Pure3DLayer)?.ba(it) == true } ?: true)

    /**
     * Runs before a baseline is read or a plan is written. The layer must sit directly under the
     * composition root with no adjust parent, and neither the layer nor the root may carry time
     * effects. A model channel may not edit opacity.
     */
    private fun checkPreconditions() {
        if (!isActive) throw MotionRejected("target_removed")
        val root = layer.getComposition().getRootModel()
        if (layer.getContainerParent() != root || layer.getAdjustParent() != null || layer.hasTimeEffects() || root.hasTimeEffects()) throw MotionRejected("unsupported_time_or_parent")
        if (model != null && isOpacity()) throw MotionRejected("wrong_target_type")
    }

    /**
     * Captures the keyframe state as JSON together with only this channel's flag bit. The
     * dependency string adds the identity hashes of the layer and model and the normalized
     * layer-state JSON.
     */
    override val state: EditSnapshot get() = synchronized(animatedValue()) { State(ObjectSerializer.toJson(animatedValue().state), layer.getLayerState().propertiesAnimateState and flagsMask(), "${System.identityHashCode(layer)}|${System.identityHashCode(model)}|${LayerJsonSerializer.normalizeJsonString(LayerJsonSerializer.toJson2(layer.getLayerState()))}") }

    override val baseline: MotionInput get() {
        checkPreconditions(); val a = animatedValue(); val raw = a.getValueAtTime(layer.getInPoint())
        // Non-point values give a zero vector, and non-opacity properties report 100 percent.
        // Existing animation counts if isAnimating is set, the value is not static, or this channel's flag
        // bit is set.
        return MotionInput(target, if (raw is Point3D) toVector3(raw) else Vec3(0f, 0f, 0f), if (isOpacity()) (raw as Number).toFloat() else 100f, layer.getInPoint(), layer.getEndTime(), layer.getComposition().getFrameRate().toDouble(), a.isAnimating || !a.isStatic || layer.getLayerState().propertiesAnimateState and flagsMask() != 0)
    }
    /**
     * Returns three components for point properties, using the same unit conversion as baseline,
     * or a single component for scalars. Unlike baseline, it runs no precondition check.
     */
    fun sampleComponents(atMs: Double): List<Float> { val raw = animatedValue().getValueAtTime(atMs); return if (raw is Point3D) toVector3(raw).let { listOf(it.x, it.y, it.z) } else listOf((raw as Number).toFloat()) }

    override fun applySnapshot(snapshot: EditSnapshot) {
        synchronized(animatedValue()) {
            snapshot as State
            val state = ObjectSerializer.fromJson<AnimatableState<Any>>(snapshot.json, if (isOpacity()) FloatStateTypeToken().type else AnimatableState.point3dAnimateStateType)
            // A throwaway animatable built from the saved state supplies the keyframes; the live
            // state object is then updated field by field instead of being replaced.
            @Suppress("UNCHECKED_CAST") val v = state.createAnimatableValueWithState(layer.a) as AnimatableValue<Any, Any>
            val a = animatedValue()
            val target = a.state
            target.defaultValue = state.defaultValue
            target.isAnimated = state.isAnimated
            target.isContiousKeyframe = state.isContiousKeyframe
            target.shortNameOfVForJson = state.shortNameOfVForJson
            target.verion = state.verion
            a.updateKeyframes(v.keyframes)
            // Clears this channel's bit, then ORs in the saved bits: with flags 37 and the
            // POSITION mask 1, saved flags of 0 give 36. Model channels have mask 0, so inv()
            // keeps every existing flag.
            layer.getLayerState().propertiesAnimateState = layer.getLayerState().propertiesAnimateState and flagsMask().inv() or snapshot.flags
            a.setModified(true); layer.getLayerState().setModified(true); layer.markChanged(true)
        }
    }

    /**
     * The inverse of toVector3: positions go through the keyframe context's normalizePoint3D, and
     * scale percent is divided by 100, so 150 becomes 1.5.
     */
    fun normalizeValue(v: Vec3): Point3D = when (property) { AiProperty.POSITION -> layer.getKeyframeContext().normalizePoint3D(Point3D(v.x, v.y, v.z)); AiProperty.SCALE -> Point3D(v.x / 100f, v.y / 100f, v.z / 100f); else -> Point3D(v.x, v.y, v.z) }

    override fun applyPlan(plan: MotionPlan) {
        synchronized(animatedValue()) {
            checkPreconditions(); require(plan.target == target && plan.intent.property == property)
            val a = animatedValue()
            val isAnimation = plan.keys.size > 1
            // A single key writes a static value; more keys animate. Only layer channels turn
            // animation on through the layer's per-property setters, while model channels and
            // single keys go straight to the animatable's setAnimated.
            if (isAnimation && model == null) {
                when (property) {
                    AiProperty.POSITION -> layer.setPositionAnimated(true, plan.keys.first().timeMs)
                    AiProperty.SCALE -> layer.setScaleAnimated(true, plan.keys.first().timeMs)
                    AiProperty.ROTATION -> layer.setRotationAnimated(true, plan.keys.first().timeMs)
                    AiProperty.OPACITY -> layer.setOpacityAnimated(true, plan.keys.first().timeMs)
                }
            } else a.setAnimated(isAnimation, plan.keys.first().timeMs, 32)
            // Old keyframes are dropped first so that the result holds only the plan's keys, which
            // the count check below relies on.
            a.removeAllKeyframes()
            // SMOOTH is a cubic Bézier ease-in-out with control points (0.42, 0) and (0.58, 1).
            val it = when (plan.intent.easing) { MotionEasing.LINEAR -> Interpolators.LINEAR; MotionEasing.ACCELERATE -> Interpolators.ACCELERATE; MotionEasing.DECELERATE -> Interpolators.DECELERATE; MotionEasing.SMOOTH -> InterpolatorItem.fromPath(PointF(.42f, 0f), PointF(.58f, 1f)) }
            plan.keys.forEach { k ->
                val value = if (isOpacity()) k.scalar!! else normalizeValue(k.vector!!)
                @Suppress("UNCHECKED_CAST") val creator = Layer.g0 as Layer.IKeyframeCreator<Any>
                // Animated writes add a keyframe at each key time and then also set the
                // interpolator on the list's last keyframe; a static write only sets the value at
                // that time.
                if (isAnimation) layer.putKeyframe(a, value, k.timeMs, it, creator, 32) else layer.setValueAt(a, value, creator, k.timeMs, 32)
                if (isAnimation) a.keyframes.last().interpolator = it
            }
            // Throws IllegalStateException if the written count differs from the plan, in which
            // case the modified marks below are not set.
            check(a.keyframeCount() == plan.keys.size) { "keyframe_write_failed" }
            a.setModified(true); layer.getLayerState().setModified(true); layer.markChanged(true)
        }
    }
    /**
     * Each layer property owns one bit of propertiesAnimateState; model channels get 0, so they
     * never read or change those bits.
     */
    fun flagsMask() = if (model != null) 0 else when (property) { AiProperty.POSITION -> 1; AiProperty.SCALE -> 2; AiProperty.ROTATION -> 4; AiProperty.OPACITY -> 32 }
    fun isOpacity() = property == AiProperty.OPACITY
    fun getOpacityAnimatable(): TransformValue? = model?.y() ?: layer.f
    /**
     * Position becomes pixels through the keyframe context and scale becomes percent, so 1.5 reads
     * as 150; rotation and opacity pass through unchanged.
     */
    fun toVector3(raw: Point3D): Vec3 {
        val p = when (property) {
            AiProperty.POSITION -> layer.getKeyframeContext().toPixelPoint3D(raw)
            AiProperty.SCALE -> Point3D(raw.x * 100f, raw.y * 100f, raw.z * 100f)
            else -> raw
        }
        return Vec3(p.x, p.y, p.z)
    }
}
