/*
 * Exposes one animated property of a layer as an edit channel: scale for IMAGE, opacity for TITLE,
 * and the `getRotation()` value of a Pure3D model for MODEL. `state` captures that property as
 * JSON plus its animate-flag bits and a dependency fingerprint, and `applySnapshot` writes such a
 * capture back. `applyPlan` validates the target, clears the property's keyframes, writes one
 * keyframe per plan key with an interpolator, then checks the written keyframes against the plan.
 * `baseline` samples the property at the layer's in point. Snapshot reads and writes and plan
 * writes all lock on the same animatable value object.
 */
package ai.edit

import app.animation.animatable.AnimatableValue
import android.graphics.PointF
import com.airbnb.lottie.model.pure3d.GlbModel
import app.util2.ObjectSerializer
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.airbnb.lottie.model.layer.Pure3DModel
import com.airbnb.lottie.persist.AnimatableState
import com.airbnb.lottie.persist.InterpolatorItem
import com.airbnb.lottie.persist.Point3D
import com.google.gson.reflect.TypeToken
import interpolation.Interpolators
import kotlin.math.abs
import layout.aftereffects.ai.LayerJsonSerializer
import layout.ae.ai.motion.MotionEasing
import layout.ae.ai.motion.MotionRejected
import layout.ae.ai.motion.TargetKind
import layout.ae.ai.motion.TargetRef

/**
 * MODEL kind needs a non-null `model`, because `getAnimatableValue` calls requireNotNull on it;
 * `alive` is the caller's liveness test that `isActive` consults first.
 */
internal class TargetChannel(
    val layer: Layer,
    private val kind: TargetKind,
    val model: Pure3DModel? = null,
    private val alive: () -> Boolean,
) : EditChannel {
    /**
     * For layer id 7 the id is "layer:7", or "layer:7/model:" followed by `model.m()` when a model
     * is set.
     */
    override val target = TargetRef(
        id = if (model == null) "layer:${layer.getLayerId()}" else "layer:${layer.getLayerId()}/model:${model.m()}",
        kind = kind,
    )

    /**
     * With a model set, a layer that is not a Pure3DLayer makes this false.
     */
    override val isActive: Boolean get() = alive() && (model == null || (layer as? Pure3DLayer)?.ba(model) == true)

    override fun applySnapshot(snapshot: EditSnapshot) {
        // Same lock as `applyPlan` and `state`, so a restore cannot interleave with a plan write
        // or a capture.
        synchronized(getAnimatableValue()) {
            // A snapshot of any other EditSnapshot type fails here with ClassCastException.
            val state = snapshot as State
            @Suppress("UNCHECKED_CAST")
            val loaded = ObjectSerializer.fromJson(
                state.json,
                if (kind == TargetKind.TITLE) StateTypeToken().type else AnimatableState.point3dAnimateStateType,
            )
                as AnimatableState<Any>
            val v = getAnimatableValue()
            val shortName = loaded.shortNameOfVForJson
            @Suppress("UNCHECKED_CAST")
            val value = loaded.createAnimatableValueWithState(layer.a) as AnimatableValue<Any, Any>
            v.state.defaultValue = loaded.defaultValue
            v.state.isAnimated = loaded.isAnimated
            v.state.isContiousKeyframe = loaded.isContiousKeyframe
            v.state.shortNameOfVForJson = shortName
            v.state.verion = loaded.verion
            v.updateKeyframes(value.keyframes)
            // Only this kind's mask bits are replaced: with IMAGE mask 2, a current value of 35
            // and a saved flag of 0, the result is 35 and not 2, which is 33.
            layer.getLayerState().propertiesAnimateState =
                layer.getLayerState().propertiesAnimateState and flagMask().inv() or state.flag
            v.setModified(true)
            layer.getLayerState().setModified(true)
            layer.markChanged(true)
        }
    }

    override fun applyPlan(plan: MotionPlan) {
        synchronized(getAnimatableValue()) {
            requireValid()
            // Throws IllegalArgumentException when the plan was built for another channel.
            require(plan.target == target)

            val current = getAnimatableValue()
            // An empty key list throws NoSuchElementException here, before anything is changed.
            val start = plan.keys.first().timeMs

            when (kind) {
                TargetKind.LAYER -> throw MotionRejected("wrong_target_type")
                TargetKind.IMAGE -> layer.setScaleAnimated(true, start)
                TargetKind.TITLE -> layer.setOpacityAnimated(true, start)
                TargetKind.MODEL -> current.setAnimated(true, start, 32)
            }

            // The plan replaces the whole animation, not just the keys in its time range.
            current.removeAllKeyframes()

            plan.keys.forEachIndexed { index, key ->
                // Model targets decelerate only on the segment before the last key; the others run linear.
                val easing = if (kind == TargetKind.MODEL && plan.intent.easing == MotionEasing.DECELERATE && index != plan.keys.lastIndex - 1) {
                    MotionEasing.LINEAR
                } else {
                    plan.intent.easing
                }

                val interpolator = when (easing) {
                    MotionEasing.LINEAR -> Interpolators.linear
                    MotionEasing.ACCELERATE -> Interpolators.accelerate
                    MotionEasing.DECELERATE -> Interpolators.decelerate
                    // This is the common ease-in-out cubic Bezier.
                    MotionEasing.SMOOTH -> InterpolatorItem.fromPath(PointF(.42f, 0f), PointF(.58f, 1f))
                }

                when (kind) {
                    TargetKind.LAYER -> throw MotionRejected("wrong_target_type")
                    TargetKind.IMAGE -> layer.setScaleAt(key.vector!!.toPoint3D(), key.timeMs, Layer.LayerChangedFrom.Other)
                    // Opacity percent is scaled to 0–255, so 50 becomes 127.5.
                    TargetKind.TITLE -> layer.setOpacityAt(key.scalar!! * 255f / 100f, key.timeMs)
                    TargetKind.MODEL -> model!!.a(key.vector!!.toPoint3D(), key.timeMs)
                }

                // Relies on each write above leaving its keyframe last in the list.
                current.keyframes.last().interpolator = interpolator
            }

            // Each failed check throws IllegalStateException after the keyframes have already been
            // rewritten.
            if (current.keyframeCount() != plan.keys.size) error("keyframe_write_failed")
            for ((actual, desired) in current.keyframes.zip(plan.keys)) {
                // A keyframe's time may differ from the plan's by less than a quarter of
                // layer.getFrameDuration() and still match.
                if (!(abs(actual.startTime - desired.timeMs) < layer.getFrameDuration() / 4)) {
                    error("keyframe_time_mismatch")
                }
                // Point3D values must be exactly equal; numeric values may differ by less than
                // .001.
                val matches = when (val value = actual.startValue) {
                    is Point3D -> value == desired.vector!!.toPoint3D()
                    else -> abs((value as Number).toFloat() - desired.scalar!!) < .001f
                }
                if (!matches) {
                    error("keyframe_value_mismatch")
                }
            }

            // Runs only after every check has passed.
            layer.markChanged(true)
        }
    }

    /**
     * The mask keeps only this kind's bits, so `applySnapshot` can later restore them without
     * touching the other bits.
     */
    override val state: EditSnapshot get() = synchronized(getAnimatableValue()) {
        State(
            json = ObjectSerializer.toJson(getAnimatableValue().state),
            flag = layer.getLayerState().propertiesAnimateState and flagMask(),
            dependencies = buildFingerprint(),
        )
    }

    /**
     * The result combines the value at the in point with the visible range and frame rate; it does
     * not lock the value.
     */
    override val baseline: MotionInput get() {
        requireValid()
        val current = getAnimatableValue()
        val raw = current.getValueAtTime(layer.getInPoint())
        // A value that is not a Point3D, such as opacity, yields the vector (1, 1, 1).
        val value = raw as? Point3D
        return MotionInput(
            target = target,
            vector = value?.let { Vec3(it.x, it.y, it.z) } ?: Vec3(1f, 1f, 1f),
            opacityPercent = if (kind == TargetKind.TITLE) (raw as Number).toFloat() else 100f,
            visibleStartMs = layer.getInPoint(),
            visibleEndMs = layer.getEndTime(),
            frameRate = layer.getComposition().getFrameRate().toDouble(),
            hasAnimation = current.isAnimating || !current.isStatic || layer.getLayerState().propertiesAnimateState and flagMask() != 0,
        )
    }

    /**
     * LAYER kind is rejected for every operation that reaches this method.
     */
    @Suppress("UNCHECKED_CAST")
    fun getAnimatableValue(): AnimatableValue<Any, Any> =
        when (kind) {
            TargetKind.LAYER -> throw MotionRejected("wrong_target_type")
            TargetKind.IMAGE -> layer.f.getScale()
            TargetKind.TITLE -> layer.f.getOpacity()
            TargetKind.MODEL -> requireNotNull(model).y()!!.getRotation()
        } as AnimatableValue<Any, Any>

    /**
     * The fields are joined with "|", so a change in any of them gives a different string. Fields
     * that do not apply to this kind become "" or 0: `identityHashCode(null)` is 0, and a model
     * that is not a GlbModel gives generation 0.
     */
    fun buildFingerprint(): String {
        val imageState = if (kind == TargetKind.IMAGE) {
            LayerJsonSerializer.normalizeJsonString(LayerJsonSerializer.toJson2(layer.f.getAnchor().state))
        } else {
            ""
        }
        val textState = if (kind == TargetKind.TITLE) {
            LayerJsonSerializer.normalizeJsonString(LayerJsonSerializer.toJson2(layer.f.getTranslate().state))
        } else {
            ""
        }
        val models = model?.w()?.let { state ->
            LayerJsonSerializer.normalizeJsonString(LayerJsonSerializer.toJson2(state))
        }
            .orEmpty()
        val generation = (model as? GlbModel)?.generation

        return listOf(
            System.identityHashCode(layer.getComposition()),
            System.identityHashCode(layer),
            System.identityHashCode(model),
            layer.getInPoint(),
            layer.getOutPoint(),
            layer.getBaseTime(),
            layer.getComposition().getFrameRate(),
            System.identityHashCode(layer.getContainerParent()),
            System.identityHashCode(layer.getAdjustParent()),
            layer.isReversed(),
            layer.getSpeed(),
            layer.hasTimeEffects(),
            imageState,
            textState,
            models,
            generation ?: 0L,
        ).joinToString("|")
    }

    /**
     * LAYER and MODEL use mask 0, so `applySnapshot` leaves their animate flags unchanged and
     * `state` records 0.
     */
    fun flagMask(): Int =
        when (kind) {
            TargetKind.LAYER -> 0
            TargetKind.IMAGE -> 2
            TargetKind.TITLE -> 32
            TargetKind.MODEL -> 0
        }

    fun Vec3.toPoint3D() = Point3D(x, y, z)

    /**
     * Checks run in order: removal first, then parent and time effects, then the rules for each
     * kind. The first failing check decides the rejection reason.
     */
    fun requireValid() {
        if (!isActive) throw MotionRejected("target_removed")

        val root = layer.getComposition().getRootModel()
        // Only accepts layers whose getContainerParent is the composition root, with no getAdjustParent, and with hasTimeEffects false on
        // both the layer and the root.
        if (layer.getContainerParent() !== root || layer.getAdjustParent() != null || layer.hasTimeEffects() || root.hasTimeEffects()) {
            throw MotionRejected("unsupported_time_or_parent")
        }
        // IMAGE accepts only image layers that are not 3D.
        if (kind == TargetKind.IMAGE && (layer.getLayerType() != Layer.LayerType.Image || layer.is3D())) {
            throw MotionRejected("unsupported_image")
        }
        if (kind == TargetKind.TITLE && layer.getLayerType() != Layer.LayerType.Text) {
            throw MotionRejected("wrong_target_type")
        }
        if (kind == TargetKind.MODEL && (model == null || (layer as? Pure3DLayer)?.ba(model) != true)) {
            throw MotionRejected("target_removed")
        }
    }

    /**
     * `label` joins the normalized JSON, the flag and the fingerprint with "#", so two snapshots
     * with equal labels agree on all three.
     */
    data class State(
        val json: String,
        val flag: Int,
        val dependencies: String,
    ) : EditSnapshot {
        override val label: String get() = "${LayerJsonSerializer.normalizeJsonString(json)}#$flag#$dependencies"
    }

    /**
     * The subclass keeps the AnimatableState<Float> generic type so Gson can deserialize TITLE
     * state.
     */
    private class StateTypeToken : TypeToken<AnimatableState<Float>>()
}
