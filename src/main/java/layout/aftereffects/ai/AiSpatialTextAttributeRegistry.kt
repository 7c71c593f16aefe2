/*
 * Exposes a 3D text layer's spatial text path settings as animated attributes for the AI motion
 * tools. attributeEntries picks which attributes a layer gets from its current config, and entry
 * wraps each one with an id, a liveness check, navigation to the motion path screen and a
 * StateBinding. Writes go through applyConfig, which checks and saves the whole config. capture
 * and restore snapshot the raw config together with whether a static map existed.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.TextLayer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import layout.ae.ai.motion.MotionRejected
import layout.ae.ui.motionpath.MotionPathLayout
import app.animation.wrap.SpatialTextConfig
import app.animation.wrap.SpatialTextUtils

internal object AiSpatialTextAttributeRegistry {
    fun captureConfigJson(text: TextLayer): String? {
        // No static map means no stored config, so null is what restoreConfig compares against.
        if (text.getLayerState().name2value == null) return null
        return SpatialTextUtils.readRaw(text)
    }

    fun restoreConfig(text: TextLayer, raw: String) {
        val wrapper = JsonParser.parseString(raw).asJsonObject
        val json = wrapper.get("json").takeUnless { it.isJsonNull }?.asString
        if (json != captureConfigJson(text)) SpatialTextUtils.write(text, json)
        // If the snapshot had no static map and the map is now empty, it is set back to null so
        // the layer matches its captured state.
        if (!wrapper.get("hasStaticMap").asBoolean && text.getLayerState().name2value?.isEmpty() == true) {
            text.getLayerState().name2value = null
        }
    }

    fun entry(
        text: TextLayer,
        available: () -> Boolean,
        key: String,
        name: String,
        spec: AttributeSpec,
        read: (SpatialTextConfig) -> Any?,
        write: (SpatialTextConfig, Any) -> Unit,
    ): AnimatedAttribute = AnimatedAttribute(
        layer = text,
        id = "layer:${text.getLayerId()}/attribute:spatialText/$key",
        name = name,
        codec = spec,
        alive = { available() && text.isSupported() },
        navigation = { editor ->
            val activeView = editor.getVideoEditView().getScaleRotateView(text)
            if (activeView != null) {
                // Navigation does nothing when the layer has no scale/rotate view.
                editor.getSettings().push(MotionPathLayout(editor.requireContext(), text, activeView, editor))
            }
        },
        staticAccess = StateBinding(
            read = { read(text.readConfig()) },
            write = { value -> applyConfig(text, key, read, write, value) },
            capture = { text.capture() },
            restore = { raw -> text.restore(raw) },
        ),
    )

    /**
     * Builds the two-field snapshot restoreConfig parses: the raw config or null, and whether a
     * static map existed.
     */
    fun TextLayer.capture(): String = JsonObject().apply {
        addProperty("json", captureConfigJson(this@capture))
        addProperty("hasStaticMap", getLayerState().name2value != null)
    }.toString()

    fun TextLayer.restore(raw: String) = restoreConfig(this, raw)

    fun attributeEntries(layer: Layer, alive: () -> Boolean): List<AnimatedAttribute> {
        val text = layer as? TextLayer ?: return emptyList()
        if (!text.isSupported()) return emptyList()
        // Any RuntimeException while reading the config or effects leaves the layer with no
        // attributes.
        val state = try {
            text.readConfig() to text.hasPathAttribute()
        } catch (e: RuntimeException) {
            return emptyList()
        }
        val (config, hasEffectPath) = state
        // A path effect with wrap off hides even the enabled switch.
        if (hasEffectPath && !config.wrap) return emptyList()
        val attr = AttributeSpec
        val result = mutableListOf<AnimatedAttribute>()
        result += entry(text, alive, "enabled", "启用文字空间路径", attr.booleanSpec(),
            { it.wrap }, { c, v -> c.wrap = v as Boolean })
        // Tuning attributes are listed only while wrap is on and no path effect exists.
        if (config.wrap && !hasEffectPath) {
            result += entry(text, alive, "speed", "文字空间路径速度和方向",
                attr.scaledNumberSpec(-4000f, 4000f, "px/s (+ \u6b63\u5411\uff0c\u2212 \u53cd\u5411)"),
                { it.speed }, { c, v ->
                    val speed = v as Float
                    // With a full span the direction can no longer be flipped
                    if (c.isSpanFull() && speed != 0f && (speed < 0f) != (c.speed < 0f)) {
                        throw MotionRejected("attribute_invalid_value")
                    }
                    c.speed = speed
                })
            result += entry(text, alive, "loop", "文字空间路径循环", attr.booleanSpec(),
                { it.anchored }, { c, v -> c.anchored = v as Boolean })
            result += entry(text, alive, "rotate", "文字朝向跟随空间路径", attr.booleanSpec(),
                { it.independent }, { c, v -> c.independent = v as Boolean })
            result += entry(text, alive, "span", "文字占空间路径比例",
                attr.scaledNumberSpec(5f, 100f, "%", scale = 100f),
                { it.span }, { c, v -> c.span = v as Float })
            // Offset is listed only when the span is not full at listing time; its write checks
            // again because the span can change later.
            if (!config.isSpanFull()) result += entry(text, alive, "offset",
                "文字空间路径起点偏移", attr.scaledNumberSpec(0f, 100f, "%", scale = 100f),
                { it.offset }, { c, v ->
                    if (c.isSpanFull()) throw MotionRejected("attribute_invalid_value")
                    c.offset = v as Float
                })
        }
        return result
    }

    private fun applyConfig(
        text: TextLayer,
        key: String,
        read: (SpatialTextConfig) -> Any?,
        write: (SpatialTextConfig, Any) -> Unit,
        value: Any,
    ) {
        if (!text.isSupported()) throw MotionRejected("target_removed")
        val config = text.readConfig()
        // An unchanged value returns without saving.
        if (read(config) == value) return
        // While wrap is off, only the enabled switch may be written.
        if (key != "enabled" && !config.wrap) throw MotionRejected("attribute_invalid_value")
        write(config, value)
        // Checked after the write so that turning wrap on for a layer with a path effect is
        // rejected; the throw comes before save.
        if (config.wrap && text.hasPathAttribute()) throw MotionRejected("attribute_invalid_value")
        SpatialTextUtils.save(text, config)
    }

    /**
     * A layer with no static map reads as a default config.
     */
    private fun TextLayer.readConfig(): SpatialTextConfig =
        if (getLayerState().name2value == null) SpatialTextConfig() else SpatialTextUtils.read(this)

    private fun TextLayer.hasPathAttribute(): Boolean =
        getLayerState().name2value != null && Ec().effects?.containsKey("path") == true

    /**
     * True when not anchored and span is within 1e-6 of 1, e.g. span 1.0 with anchored false;
     * anchored true never counts as full.
     */
    fun SpatialTextConfig.isSpanFull() = !anchored && 1f - span <= 1e-6f

    /**
     * Needs a 3D layer whose position has at least two keyframes.
     */
    private fun TextLayer.isSupported() = is3D() && getPositionAnimatable().keyframeCount() >= 2
}
