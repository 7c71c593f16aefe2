/*
 * Builds, for one layer, a list of AnimatedAttribute entries, each pairing a stable id, a value
 * codec, a liveness check, an optional editor action and a StateBinding that reads, writes,
 * captures to JSON and restores one property. buildAttributes is the only entry point. Whitelisted
 * layers that are not music-restricted get reverse and, when their speed is constant, speed
 * entries. ImageLayers with playable audio also get mute, speed, keep-pitch and volume entries,
 * plus fade entries when the effective duration is finite. The alive lambdas re-check their
 * conditions on every call, so entries built earlier can go dead without the list being rebuilt.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.ImageLayer
import com.google.gson.JsonParser
import app.util2.ObjectSerializer
import app.calsario.SpeedProperty
import layout.ae.ai.motion.MotionRejected
import layout.ae.ui.EditorActivity
import layout.ae.ui.audioeffects.FadeEffectUI
import layout.ae.ui.audioeffects.PitchEffectUI
import layout.ae.ui.tools.SpeedAdjustUI

/**
 * 媒体图层(含音频)与时间维度的可动画属性白名单。
 */
internal object AiMediaAttributeRegistry {

    /**
     * Layer types eligible for the reverse and visual speed entries; the audio entries ignore this
     * set.
     */
    private val SUPPORTED_LAYER_TYPES = setOf(
        Layer.LayerType.Image,
        Layer.LayerType.Text,
        Layer.LayerType.Shape,
        Layer.LayerType.Solid,
        Layer.LayerType.Transition,
        Layer.LayerType.Pure3D,
        Layer.LayerType.Particle
    )

    fun buildAttributes(layer: Layer, alive: () -> Boolean): List<AnimatedAttribute> {
        val attrs = mutableListOf<AnimatedAttribute>()
        // This is null for any layer that is not an ImageLayer; that null counts as unrestricted
        // and skips the audio block.
        val audio = layer as? ImageLayer

        if (layer.getLayerType() in SUPPORTED_LAYER_TYPES && !audio.isMusicRestrictedOrNull()) {
            // 每次求值都重新检查音乐限制,限制生效后这些属性随即失效。
            val visualAlive: () -> Boolean = { alive() && !audio.isMusicRestrictedOrNull() }
            // Every id follows layer:<layerId>/attribute:<group>/<key>, with the group time or
            // audio.
            attrs += AnimatedAttribute(
                layer = layer,
                id = "layer:${layer.getLayerId()}/attribute:time/reverse",
                name = "图层逆序",
                codec = AttributeSpec.booleanSpec(),
                alive = visualAlive,
                navigation = null,
                staticAccess = StateBinding(
                    read = { layer.isReversed() },
                    write = { layer.setReversed(it as Boolean) },
                    capture = { ObjectSerializer.toJson(layer.isReversed()) },
                    // 使用装箱类型,反序列化得到 java.lang.Boolean。
                    restore = { json -> layer.setReversed(ObjectSerializer.fromJson(json, Boolean::class.javaObjectType)) }
                )
            )
            // The speed entry is added only if speed is constant now; its alive lambda re-checks
            // this, so adding keyframes later disables it.
            addVisualSpeed(attrs, layer, visualAlive)
        }

        // Audio entries depend on hasPlayableAudio() rather than the type whitelist, so a layer can get both
        // visual and audio entries.
        if (audio != null && audio.hasPlayableAudio()) {
            // Audio entries receive the caller's alive rather than visualAlive, so music
            // restriction never disables them.
            addAudioEntries(attrs, audio, alive)
        }
        return attrs
    }

    /**
     * A null receiver yields false, so layers that are not ImageLayers are never treated as
     * restricted.
     */
    private fun ImageLayer?.isMusicRestrictedOrNull(): Boolean =
        this != null && isMusicRestricted(this)

    /**
     * A music layer is always restricted; any other layer is restricted only if it has playable
     * audio and isMusicOrTimeStretched also returns true.
     */
    fun isMusicRestricted(image: ImageLayer): Boolean =
        image.isMusicLayer() || (image.hasPlayableAudio() && image.isMusicOrTimeStretched())

    private fun addVisualSpeed(
        attrs: MutableList<AnimatedAttribute>,
        layer: Layer,
        alive: () -> Boolean
    ) {
        if (!isSpeedConstant(layer)) return
        // Range 0.1 to 8, unlike the audio speed's 0.125 to 8; its editor action binds a
        // SpeedProperty view instead of pushing onto the view stack.
        attrs += AnimatedAttribute(
            layer = layer,
            id = "layer:${layer.getLayerId()}/attribute:time/speed",
            name = "播放速度",
            codec = AttributeSpec.scaledNumberSpec(min = 0.1f, max = 8f, unit = "×"),
            alive = { isSpeedConstantAndAlive(alive, layer) },
            navigation = { editor -> openSpeedProperty(layer, editor) },
            staticAccess = StateBinding(
                read = { readSpeed(layer) },
                write = { writeSpeed(layer, it) },
                capture = { serializeSpeed(layer) },
                restore = { json -> restoreSpeed(layer, json) }
            )
        )
    }

    private fun addAudioEntries(
        attrs: MutableList<AnimatedAttribute>,
        audio: ImageLayer,
        alive: () -> Boolean
    ) {
        // Re-reads hasPlayableAudio() on every evaluation, so all audio entries stop being alive together when
        // it turns false.
        val activeAlive: () -> Boolean = { alive() && audio.hasPlayableAudio() }

        attrs += AnimatedAttribute(
            layer = audio,
            id = "layer:${audio.getLayerId()}/attribute:audio/mute",
            name = "静音",
            codec = AttributeSpec.booleanSpec(),
            alive = activeAlive,
            navigation = null,
            staticAccess = StateBinding(
                read = { audio.isMuted() },
                write = { audio.setMuted(it as Boolean) },
                capture = { ObjectSerializer.toJson(audio.isMuted()) },
                restore = { json -> audio.setMuted(ObjectSerializer.fromJson(json, Boolean::class.javaObjectType)) }
            )
        )
        attrs += AnimatedAttribute(
            layer = audio,
            id = "layer:${audio.getLayerId()}/attribute:audio/speed",
            name = "音频速度",
            codec = AttributeSpec.scaledNumberSpec(min = 0.125f, max = 8f, unit = "×"),
            alive = activeAlive,
            navigation = { editor -> openSpeedAdjust(audio, editor) },
            staticAccess = StateBinding(
                read = { audio.getSpeed() },
                write = { audio.setSpeed(it as Float) },
                capture = { ObjectSerializer.toJson(audio.getSpeed()) },
                restore = { json -> audio.setSpeed(ObjectSerializer.fromJson(json, Float::class.javaObjectType)) }
            )
        )
        // True maps to speed mode 1 and false to 0; any mode other than 1 reads back as false.
        attrs += AnimatedAttribute(
            layer = audio,
            id = "layer:${audio.getLayerId()}/attribute:audio/keepPitch",
            name = "变速保留音调",
            codec = AttributeSpec.booleanSpec(),
            alive = activeAlive,
            navigation = { editor -> openSpeedAdjust(audio, editor) },
            staticAccess = StateBinding(
                read = { (audio.getAudioSpeedMode() == 1) },
                write = { audio.setAudioSpeedMode(if (it as Boolean) 1 else 0) },
                capture = { ObjectSerializer.toJson((audio.getAudioSpeedMode() == 1)) },
                restore = { json -> audio.setAudioSpeedMode(if (ObjectSerializer.fromJson(json, Boolean::class.javaObjectType)) 1 else 0) }
            )
        )
        // The value lives in getPitchAnimatable(), and editing opens PitchEffectUI. A null from
        // w() makes read and capture throw IllegalStateException.
        attrs += AnimatedAttribute(
            layer = audio,
            id = "layer:${audio.getLayerId()}/attribute:audio/volume",
            name = "音量",
            codec = AttributeSpec.scaledNumberSpec(min = 0f, max = 600f, unit = "%", scale = 100f),
            alive = activeAlive,
            navigation = { editor -> openPitchEditor(audio, editor) },
            staticAccess = StateBinding(
                read = { audio.getPitchAnimatable().w() ?: error("Required value was null.") },
                write = { audio.getPitchAnimatable().A(it as Float) },
                capture = { ObjectSerializer.toJson(audio.getPitchAnimatable().w() ?: error("Required value was null.")) },
                restore = { json -> audio.getPitchAnimatable().A(ObjectSerializer.fromJson(json, Float::class.javaObjectType)) }
            )
        )

        // This is computed once and fixed as the fade codec's max. A non-finite result, e.g. a
        // changed speed of 0 giving infinity, adds no fade entries.
        val duration = effectiveDuration(audio).toFloat()
        if (duration.isFinite() && duration >= 0f) {
            addFadeEntry(attrs, audio, duration, activeAlive, { editor -> openFadeEditor(audio, editor) },
                "fadeIn", "音频淡入时长", audio.getFadeInAnimatable())
            addFadeEntry(attrs, audio, duration, activeAlive, { editor -> openFadeEditor(audio, editor) },
                "fadeOut", "音频淡出时长", audio.getFadeOutAnimatable())
        }
    }

    /**
     * Shared builder for fade-in and fade-out, which differ only in key, title and the property
     * bound.
     */
    private fun addFadeEntry(
        attrs: MutableList<AnimatedAttribute>,
        audio: ImageLayer,
        duration: Float,
        alive: () -> Boolean,
        onEdit: (EditorActivity) -> Unit,
        key: String,
        title: String,
        state: ObservableProperty<Long>
    ) {
        // The codec max is the duration at build time, while write validation recomputes the
        // current effective duration.
        attrs += AnimatedAttribute(
            layer = audio,
            id = "layer:${audio.getLayerId()}/attribute:audio/$key",
            name = title,
            codec = AttributeSpec.scaledNumberSpec(min = 0f, max = duration, unit = "ms", integer = true),
            alive = alive,
            navigation = onEdit,
            staticAccess = StateBinding(
                read = { state.readLongValue() },
                // 写入前校验不超过有效时长;恢复快照时不校验。
                write = { v -> state.writeLongValue(validateFadeDuration(audio, v)) },
                capture = { ObjectSerializer.toJson(state.readLongValue()) },
                restore = { json -> state.writeLongValue(ObjectSerializer.fromJson(json, Long::class.javaObjectType)) }
            )
        )
    }

    /**
     * Any Number is truncated to Long, e.g. 1200.7 becomes 1200, and only the upper bound is
     * checked here.
     */
    private fun validateFadeDuration(audio: ImageLayer, raw: Any): Long {
        val value = (raw as Number).toLong()
        val duration = effectiveDuration(audio)
        // With an effective duration of 5000, a value of 5000 passes and 5001 throws
        // MotionRejected, since the comparison is strictly greater.
        if (!duration.isFinite() || value.toDouble() > duration) throw MotionRejected("attribute_invalid_value")
        return value
    }

    /**
     * Speed divides the raw duration only when isSpeedChanged() is true. For example, 8000 at
     * speed 2 gives 4000, and at speed 0.5 gives 16000.
     */
    private fun effectiveDuration(audio: ImageLayer): Double =
        audio.getDuration().toDouble() / if (audio.isSpeedChanged()) audio.getSpeed() else 1f

    /**
     * Throws IllegalStateException when w() yields null, so fade reads and captures fail rather
     * than return a default.
     */
    private fun ObservableProperty<Long>.readLongValue(): Long =
        w() ?: error("Required value was null.")

    private fun ObservableProperty<Long>.writeLongValue(value: Long) {
        A(value)
    }

    /**
     * Shared by the audio speed and keep-pitch entries; it pushes a new SpeedAdjustUI onto the
     * editor's view stack.
     */
    private fun openSpeedAdjust(audio: ImageLayer, editor: EditorActivity) {
        editor.viewStack.push(SpeedAdjustUI(editor.requireContext(), audio, editor))
    }

    private fun openPitchEditor(audio: ImageLayer, editor: EditorActivity) {
        editor.viewStack.push(
            PitchEffectUI(editor.requireContext(), editor, audio.getPitchAnimatable())
        )
    }

    /**
     * Takes the effective duration when the editor opens, not the value captured at build time.
     */
    private fun openFadeEditor(audio: ImageLayer, editor: EditorActivity) {
        editor.viewStack.push(
            FadeEffectUI(
                editor.requireContext(),
                editor,
                effectiveDuration(audio),
                audio.getFadeInAnimatable(),
                audio.getFadeOutAnimatable()
            )
        )
    }

    /**
     * Speed counts as constant with no speed state, or when it is not animated and has at most one
     * keyframe.
     */
    private fun isSpeedConstant(layer: Layer): Boolean {
        val speed = layer.getLayerState().speedState ?: return true
        return !speed.isAnimated && speed.keyframeStates.size <= 1
    }

    private fun isSpeedConstantAndAlive(alive: () -> Boolean, layer: Layer): Boolean =
        alive() && isSpeedConstant(layer)

    private fun openSpeedProperty(layer: Layer, editor: EditorActivity) {
        editor.bindLayerView(SpeedProperty(layer, editor), layer)
    }

    /**
     * Falls back in order: first keyframe start value, then default value, then 1. A missing speed
     * state also gives 1.
     */
    private fun readSpeed(layer: Layer): Float {
        val state = layer.getLayerState().speedState ?: return 1f
        return state.keyframeStates.firstOrNull()?.startValue ?: state.defaultValue ?: 1f
    }

    private fun writeSpeed(layer: Layer, speed: Any) {
        // Skips setConstantSpeed when the new value equals the current reading, so repeated writes
        // of the same value leave the layer untouched.
        if (readSpeed(layer) != speed) layer.setConstantSpeed(speed as Float)
    }

    /**
     * Writes JSON null when there is no speed state, so a snapshot keeps it apart from an explicit
     * speed of 1, although readSpeed returns 1 for both.
     */
    private fun serializeSpeed(layer: Layer): String =
        ObjectSerializer.toJson(if (layer.getLayerState().speedState == null) null else readSpeed(layer))

    private fun restoreSpeed(layer: Layer, json: String) {
        // Parses with Gson directly so that JSON null can be detected. Any other non-numeric
        // element makes asFloat throw.
        val element = JsonParser.parseString(json)
        // JSON null is passed to setConstantSpeed as null, mirroring the null written by serializeSpeed.
        layer.setConstantSpeed(if (element.isJsonNull) null else element.asFloat)
    }
}
