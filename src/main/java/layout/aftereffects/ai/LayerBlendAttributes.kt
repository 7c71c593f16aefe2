/*
 * Builds the editable attribute list for one layer: a blend mode choice when the layer supports
 * blend modes, and three lighting flags when it is 3D. Each attribute's alive check tests the same
 * condition again, so it goes dead once the layer no longer qualifies. Blend modes are shown as
 * upper snake-case keys derived from the mode names of one shared, lazily built composite. Blend
 * mode snapshots are the layer's composite state serialized to JSON, while flag snapshots are the
 * JSON text of a boolean.
 */
package layout.aftereffects.ai

import app.blend.BlendComposite
import app.util2.ObjectSerializer
import com.airbnb.lottie.model.layer.Layer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import layout.ae.ai.motion.MotionRejected
import layout.maker.gifedit.services.ImageEditState
import java.util.Locale

object LayerBlendAttributes {
    /**
     * Returns an empty list when the layer neither supports blend modes nor is 3D; otherwise blend
     * mode comes first, then the 3D flags.
     */
    fun buildAttributes(
        layer: Layer,
        alive: () -> Boolean,
    ): List<AnimatedAttribute> = buildList {
        if (layer.supportsBlendModes()) {
            // Same keys, with a localized label for the multiply mode
            val blendEnumMap = blendModeMap.mapValues { (key, value) ->
                if (key == "MULTIPLY") "正片叠底 (Multiply)" else value
            }
            // The encoder casts the value to String, and decoding goes through parseBlendMode, so
            // only keys present in blendModeMap are accepted.
            val blendModeSpec = AttributeSpec(
                "ENUM",
                "",
                null,
                null,
                String::class.java,
                { JsonPrimitive(it as String) },
                { value, _ -> parseBlendMode(value) },
                blendEnumMap,
            )
            // The id combines the layer id with a fixed attribute name, so it is unique per layer
            // and attribute.
            val blendModeAttribute =
                AnimatedAttribute(
                    layer = layer,
                    id = "layer:${layer.getLayerId()}/attribute:static/blendMode",
                    name = "混合模式",
                    codec = blendModeSpec,
                    alive = { alive() && layer.supportsBlendModes() },
                    staticAccess = StateBinding(
                        read = { getBlendModeKey(layer) },
                        write = { setBlendMode(layer, it as String) },
                        capture = { snapshotState(layer) },
                        restore = { restoreState(layer, it) },
                    ),
                )
            this += blendModeAttribute
        }
        if (layer.is3D()) {
            // One boolean spec is shared by all three flag attributes.
            val boolSpec = AttributeSpec.FACTORY.booleanSpec()
            // Capture writes the flag as text through boolSpec and restore parses it back as a
            // JSON boolean, so the two formats must agree.
            add(
                AnimatedAttribute(
                    layer = layer,
                    id = "layer:${layer.getLayerId()}/attribute:static/receiveLight",
                    name = "图层受光",
                    codec = boolSpec,
                    alive = { alive() && layer.is3D() },
                    staticAccess = StateBinding(
                        read = { getReceiveLight(layer) },
                        write = { setReceiveLight(layer, it as Boolean) },
                        capture = { boolSpec.read(getReceiveLight(layer)).toString() },
                        restore = { setReceiveLight(layer, JsonParser.parseString(it).asBoolean) },
                    ),
                ),
            )
            add(
                AnimatedAttribute(
                    layer = layer,
                    id = "layer:${layer.getLayerId()}/attribute:static/castShadow",
                    name = "图层投射阴影",
                    codec = boolSpec,
                    alive = { alive() && layer.is3D() },
                    staticAccess = StateBinding(
                        read = { getCastShadow(layer) },
                        write = { setCastShadow(layer, it as Boolean) },
                        capture = { boolSpec.read(getCastShadow(layer)).toString() },
                        restore = { setCastShadow(layer, JsonParser.parseString(it).asBoolean) },
                    ),
                ),
            )
            add(
                AnimatedAttribute(
                    layer = layer,
                    id = "layer:${layer.getLayerId()}/attribute:static/receiveShadow",
                    name = "图层接收阴影",
                    codec = boolSpec,
                    alive = { alive() && layer.is3D() },
                    staticAccess = StateBinding(
                        read = { getReceiveShadow(layer) },
                        write = { setReceiveShadow(layer, it as Boolean) },
                        capture = { boolSpec.read(getReceiveShadow(layer)).toString() },
                        restore = { setReceiveShadow(layer, JsonParser.parseString(it).asBoolean) },
                    ),
                ),
            )
        }
    }

    /**
     * Built with false on first use and reused; it only supplies mode names and new mode states.
     */
    private val defaultComposite: BlendComposite by lazy {
        BlendComposite(false)
    }
    private val stateMapper: BlendComposite
        get() = defaultComposite

    // Upper snake-case key -> composite mode name
    private val blendModeMap: Map<String, String> by lazy {
        // For example "ColorDodge" becomes "COLOR_DODGE" and "Normal" becomes "NORMAL", while
        // "Shadow" is mapped to "MULTIPLY". The regex only splits a lowercase letter followed by
        // an uppercase one. If two names produce the same key, associateBy keeps the later one.
        stateMapper.GetAllCompositeModes().associateBy {
            if (it == "Shadow") {
                "MULTIPLY"
            } else {
                it.replace(Regex("([a-z])([A-Z])"), "$1_$2").uppercase(Locale.ROOT)
            }
        }
    }

    /**
     * Rejects non-string JSON and unknown keys with MotionRejected. Because a null key never
     * matches, the checkNotNull after the check cannot fail.
     */
    private fun parseBlendMode(value: JsonElement): String {
        val keyRaw = value.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
        if (blendModeMap.containsKey(keyRaw).not()) {
            throw MotionRejected("attribute_invalid_value")
        }
        return checkNotNull(keyRaw)
    }

    fun getReceiveLight(layer: Layer): Boolean {
        // Comparing with true treats a null result as false.
        return (layer.C.w() == true)
    }

    fun setReceiveLight(layer: Layer, enabled: Boolean) {
        layer.C.A(enabled)
    }

    fun getCastShadow(layer: Layer): Boolean {
        return layer.castsShadow()
    }

    fun setCastShadow(layer: Layer, enabled: Boolean) {
        layer.A.A(enabled)
    }

    fun getReceiveShadow(layer: Layer): Boolean {
        return layer.receivesShadow()
    }

    fun setReceiveShadow(layer: Layer, enabled: Boolean) {
        layer.B.A(enabled)
    }

    fun getBlendModeKey(layer: Layer): String {
        // This is a reverse lookup by mode name that takes the first matching entry. A layer with
        // no composite mode, or with a name not in the map, reports "NORMAL".
        return blendModeMap.entries.firstOrNull { it.value == layer.getCompositeMode()?.ActionName }?.key ?: "NORMAL"
    }

    fun setBlendMode(layer: Layer, key: String) {
        // An unknown key makes getValue throw, and a null state from createStateForMode fails
        // checkNotNull. Each call passes a new BlendComposite built with true.
        layer.setBlendMode(
            BlendComposite(true),
            checkNotNull(stateMapper.createStateForMode(blendModeMap.getValue(key)))
        )
    }

    fun snapshotState(layer: Layer): String {
        return ObjectSerializer.toJson(layer.getCompositeMode())
    }

    fun restoreState(layer: Layer, value: String) {
        // If deserialization yields null, the composite is also passed as null, so both arguments
        // are null together.
        val state = ObjectSerializer.fromJson2(value, ImageEditState::class.java)
        layer.setBlendMode(
            state?.let { BlendComposite(true) },
            state
        )
    }

}
