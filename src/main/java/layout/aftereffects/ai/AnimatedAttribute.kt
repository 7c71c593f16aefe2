/*
 * Wraps one editable property of a layer so callers can read it at a given time, switch animation
 * on or off, save and restore its state, and describe it as an AiAttributeSummary. When
 * staticAccess is set it supplies reads, captures and restores. Otherwise these go through the
 * animatable value. snapshot and restore form a pair: snapshot records the serialized state, this
 * attribute's flag bit and any auxiliary data, and restore writes them back. restore and
 * markModified end by sending change notices to the layer. snapshot, restore and cacheKey all
 * synchronize on lock().
 */
package layout.aftereffects.ai

import app.animation.animatable.AnimatableValue
import app.animation.animatable.DocumentValue
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.persist.AnimatableState
import layout.ae.ui.EditorActivity
import layout.ae.ai.motion.MotionRejected
import app.util2.ObjectSerializer

/**
 * flag selects the bits this attribute owns inside the shared word that flags() and setFlags read
 * and write; other bits are preserved.
 */
class AnimatedAttribute(
    val layer: Layer,
    val id: String,
    val name: String,
    obj: AnimatableValue<*, *>? = null,
    val codec: AttributeSpec,
    private val flags: () -> Int = { 0 },
    private val setFlags: (Int) -> Unit = {},
    private val flag: Int = 0,
    private val changed: () -> Unit = { layer.markChanged(true) },
    val alive: () -> Boolean,
    val navigation: ((EditorActivity) -> Unit)? = null,
    val staticAccess: StateBinding? = null,
    private val auxiliary: UndoSnapshot? = null,
    private val onAnimated: ((Boolean, Double) -> Unit)? = null,
    val supportsAnimation: Boolean = true,
    private val ownerTargetId: String = "layer:${layer.getLayerId()}",
    private val rebuild: ((AnimatableState<Any>) -> AnimatableValue<Any, Any>)? = null,
    val keyframeCreator: Layer.IKeyframeCreator<Any> = Layer.g0 as Layer.IKeyframeCreator<Any>
) {
    // Null when no obj is given; any method that calls requireAnimatable then throws
    // IllegalStateException.
    val animatableValue: AnimatableValue<Any, Any>? = obj as AnimatableValue<Any, Any>?

    fun valueAt(at: Double): Any = staticAccess?.read?.invoke()
        ?: (if (requireAnimatable().isStatic) requireAnimatable().keyframes.first().startValue
        else requireAnimatable().getValueAtTime(at))!!

    // With flag 4 and flags() returning 6, 6 and 4 is 4, so the attribute counts as animated even
    // when the value is static; with no animatable value the result is false.
    val isAnimated: Boolean get() = animatableValue?.let { it.isAnimating || !it.isStatic || flags() and flag != 0 } == true

    // flags holds only this attribute's masked bits, and auxiliary is null when no UndoSnapshot is
    // given.
    data class Snapshot(val json: String, val flags: Int, val auxiliary: String?) {
        /**
         * A null auxiliary is written as "null", so the key always has three '#'-separated parts.
         */
        fun cacheKey(): String = "${LayerJsonSerializer.normalizeJsonString(json)}#$flags#$auxiliary"
    }

    fun requireAnimatable(): AnimatableValue<Any, Any> = checkNotNull(animatableValue)

    // The shared animatable value serves as the lock when there is one.
    fun lock(): Any = animatableValue ?: this

    fun snapshot(): Snapshot = synchronized(lock()) {
        Snapshot(
            json = staticAccess?.capture?.invoke() ?: ObjectSerializer.toJson(requireAnimatable().state),
            flags = flags() and flag,
            auxiliary = auxiliary?.capture?.invoke()
        )
    }

    fun restore(snapshot: Snapshot) = synchronized(lock()) {
        val staticAccess = staticAccess
        if (staticAccess != null) {
            staticAccess.restore(snapshot.json)
            snapshot.auxiliary?.let { auxiliary?.restore?.invoke(it) }
            markModified()
            return@synchronized
        }
        // The keyframes are rebuilt into a temporary value and copied into the existing
        // animatable. This keeps the object that lock() returns and that other holders reference.
        val state = ObjectSerializer.fromJson(snapshot.json, codec.stateType) as AnimatableState<Any>
        val property = state.shortNameOfVForJson
        val restored = rebuild?.invoke(state)
            ?: (state.createAnimatableValueWithState(layer.a) as AnimatableValue<Any, Any>)
        val current = requireAnimatable().state
        current.defaultValue = state.defaultValue
        current.isAnimated = state.isAnimated
        current.isContiousKeyframe = state.isContiousKeyframe
        current.shortNameOfVForJson = property
        current.verion = state.verion
        requireAnimatable().updateKeyframes(restored.keyframes)
        // Clears this attribute's bits and then ORs in the saved ones. For example, flags 7, flag
        // 2 and saved 0 give 7 and not 2, which is 5.
        setFlags((flags() and flag.inv()) or snapshot.flags)
        snapshot.auxiliary?.let { auxiliary?.restore?.invoke(it) }
        markModified()
    }

    fun cacheKey(): String = synchronized(lock()) {
        // Built from live state in the same normalized-json#flags#auxiliary layout as
        // Snapshot.cacheKey.
        val value = staticAccess?.capture?.invoke() ?: LayerJsonSerializer.toJson2(requireAnimatable().state)
        "${LayerJsonSerializer.normalizeJsonString(value)}#${flags() and flag}#${auxiliary?.capture?.invoke()}"
    }

    fun setAnimated(active: Boolean, time: Double) {
        // The check runs before any change, so a rejection leaves the keyframes and flags as they
        // were.
        if (active && !supportsAnimation) throw MotionRejected("attribute_static_only")
        requireAnimatable().setAnimated(active, time, 64)
        // Only this attribute's bits are set or cleared.
        setFlags(if (active) flags() or flag else flags() and flag.inv())
        onAnimated?.invoke(active, time)
    }

    fun markModified() {
        animatableValue?.setModified(true)
        layer.getLayerState().setModified(true)
        changed()
        layer.notifyLayerChanged()
        layer.markChanged(true)
    }

    // The target must be alive, sit directly under its parent, and, unless it uses staticAccess,
    // have neither layer with hasTimeEffects or isReversed set and both getSpeed values at 1.
    fun validateTarget() {
        // A closed composition counts as removed, as does a target that is no longer alive.
        if (!alive() || !layer.getComposition().isOpen()) throw MotionRejected("target_removed")
        val parent = layer.getComposition().getRootModel()
        // The parent is the composition root, so a layer nested in a group fails this check.
        val timeway = layer.getContainerParent() === parent &&
            (staticAccess != null ||
                !layer.hasTimeEffects() &&
                !parent.hasTimeEffects() &&
                !layer.isReversed() &&
                !parent.isReversed() &&
                layer.getSpeed() == 1f &&
                parent.getSpeed() == 1f)
        if (!timeway) {
            throw MotionRejected("unsupported_time_or_parent")
        }
    }

    // keyTimesMs holds at most the first 24 start times, while keyframeCount counts all keyframes.
    // animationMode is STATIC when staticAccess is set or animation is unsupported; otherwise it
    // is STEP for a DocumentValue and CONTINUOUS for other values.
    fun summary(frame: Double): AiAttributeSummary = AiAttributeSummary(
        id = id,
        targetId = ownerTargetId,
        name = name,
        kind = codec.type,
        unit = codec.unit,
        min = codec.min,
        max = codec.max,
        value = codec.read(valueAt(frame)),
        animated = isAnimated,
        keyTimesMs = animatableValue?.keyframes?.take(24)?.map { it.startTime } ?: emptyList(),
        keyframeCount = animatableValue?.keyframeCount() ?: 0,
        animationMode = if (staticAccess == null && supportsAnimation) if (requireAnimatable() is DocumentValue) "STEP" else "CONTINUOUS" else "STATIC",
        choices = codec.choices
    )
}
