/*
 * Builds the editable text-animation attributes for a TextLayer: one preset picker per effect
 * slot, plus the parameters that apply to the preset currently in that slot. collect reads the
 * layer's motion config and walks the slots in a fixed order. Every attribute passes through
 * addSpecAttribute and addTextAttribute, which wrap a getter and setter pair in an
 * AnimatedAttribute backed by a StateBinding. Writes go through commitAttribute or setPreset.
 * These read the config fresh from layer.Dc(), change the slot's effect and hand the config back
 * through layer.ne. A parameter attribute stays enabled only while its slot still holds the preset
 * it was built for.
 */
package layout.aftereffects.ai

import animation.ActionDispatcher
import com.airbnb.lottie.model.layer.TextLayer
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import layout.ae.ai.motion.MotionRejected
import layout.ae.ui.EditorActivity
import app.animation.wrap.TextMotions2.MotionEffect
import app.animation.wrap.TextMotions2.TimedSpan
import app.animation.wrap.TextMotions
import app.animation.wrap.TextSegmenter
import java.util.Locale

internal object TextMotionAttributes {
    /**
     * The linked map keeps insertion order, so attributes are emitted slot by slot in this order.
     * Each key is used as the tag for TextMotions.motionsWithTag, as the key into motion.effects
     * and as a segment of the attribute id.
     */
    private val effectLabels = linkedMapOf(
        "in" to "入场",
        "out" to "出场",
        "loop" to "循环",
        "subtitle" to "字幕",
        "effect" to "特效",
        "path" to "路径"
    )
    /**
     * Presets listed here get no strength attribute (see the check in collect).
     */
    private val perCharPresets = setOf(
        "A01", "A05", "A09", "B1_TYPEWRITER", "B1_BACKSPACE", "B1_COUNTER", "B1_ROLLER",
        "B1_DECODE", "B2_WIPE", "B3_KARAOKE", "B4_FLIP", "B4_CARD"
    )
    /**
     * The spec serializes to a JSON string and parses by trimming it and passing it to
     * AiSubtitleTimingIntent.parse. A non-string value or an unparseable instruction raises
     * MotionRejected("attribute_invalid_value"). Only the subtitle cue attribute uses it.
     */
    private val TEXT_SPEC = AttributeSpec(
        "TEXT", "图层内秒，SET 文字指令（第2条字幕时间改为1秒到2秒 / 第2条字幕的开始时间改为1秒 / 拆分第2条字幕 / 合并第2条字幕和下一条）",
        null, null, String::class.java,
        { JsonPrimitive(it as String) },
        { element, _ ->
            if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) throw MotionRejected("attribute_invalid_value")
            AiSubtitleTimingIntent.parse(element.asString.trim()) ?: throw MotionRejected("attribute_invalid_value")
        }
    )

    /**
     * Returns an empty list if reading the config throws, yields null or fails validate(). The
     * alive callback is ANDed with each attribute's own enabled check.
     */
    fun collect(layer: TextLayer, alive: () -> Boolean): List<AnimatedAttribute> {
        val motion = runCatching { layer.Dc() }.getOrNull() ?: return emptyList()
        if (motion.validate().isNotEmpty()) return emptyList()
        val result = mutableListOf<AnimatedAttribute>()
        effectLabels.forEach { (slot, slotLabel) ->
            val choices = linkedMapOf("NONE" to "无")
            TextMotions.motionsWithTag(slot).forEach { info ->
                choices[info.id] = if (slot == "path") "${if (info.category == "glyph") "逐字" else "整段"}${info.name}" else info.name
            }
            // The preset picker is emitted for every slot, even an empty one. Parameter attributes
            // follow only when the slot holds an effect with a non-null motion.
            addTextAttribute(result, layer, slot, slotLabel, alive, "preset", "预设", enumSpec(choices), { isPresetEnabled() }, { getPreset(layer, slot) }) { setPreset(layer, slot, it) }
            val effect = motion.effects[slot] ?: return@forEach
            val preset = effect.motion ?: return@forEach
            // Changing the duration rescales the per-character delay proportionally.
            addNumberAttribute(layer, slot, preset, result, slotLabel, alive, "duration", if (slot == "loop" || slot == "path") "周期" else "时长", 0.01f, 3600f, "s", { duration }, { value -> offset *= value / duration; duration = value })
            // The path slot gets its own parameter set, and the return below skips strength,
            // direction, seed and the other general parameters.
            if (slot == "path") {
                addNumberAttribute(layer, slot, preset, result, slotLabel, alive, "pathSize", "路径大小", 0.1f, 5f, "×", { pathScale }, { pathScale = it })
                addNumberAttribute(layer, slot, preset, result, slotLabel, alive, "pathOffset", "路径起点偏移", 0f, 1f, "relative", { pathOffset }, { pathOffset = it })
                // Only presets starting with P_GLYPH_ get the span setting.
                if (preset.startsWith("P_GLYPH_")) addNumberAttribute(layer, slot, preset, result, slotLabel, alive, "pathSpan", "字形占用路径比例", 0.05f, 1f, "relative", { pathSpread }, { pathSpread = it })
                addBooleanAttribute(layer, slot, preset, result, slotLabel, alive, "pathReverse", "路径反向", { flipY }, { flipY = it })
                addBooleanAttribute(layer, slot, preset, result, slotLabel, alive, "pathRotate", "字形跟随路径方向", { flipX }, { flipX = it })
                // Presets ending in _CIRCLE get no repeat toggle.
                if (!preset.endsWith("_CIRCLE")) addBooleanAttribute(layer, slot, preset, result, slotLabel, alive, "pathRepeat", "路径重复（关闭为往返）", { wrap }, { wrap = it })
                return@forEach
            }
            // The setter receives a Double and narrows it to Float for storage.
            if (preset !in perCharPresets) addNumberAttribute(layer, slot, preset, result, slotLabel, alive, "strength", "强度", 0f, 1f, "relative", { strength }, { strength = it.toFloat() })
            if (preset == "A10") addNumberAttribute(layer, slot, preset, result, slotLabel, alive, "width", "扫光宽度", 0.01f, 1f, "relative", { sweepWidth }, { sweepWidth = it.toFloat() })
            if (preset in setOf("A05", "A06", "A07", "B4_FLIP", "B4_CARD", "B4_DEPTH")) {
                addNumberAttribute(layer, slot, preset, result, slotLabel, alive, "delay", "逐字间隔", 0f, 60f, "s", { offset }, { offset = it })
            }
            if (preset in setOf("A02", "A04", "A06", "A10")) {
                val directions = if (preset == "A04") linkedMapOf("left" to "逆时针", "right" to "顺时针") else linkedMapOf("up" to "上", "down" to "下", "left" to "左", "right" to "右")
                // A missing stored direction, or one outside the current map, reads as "right".
                // For example, "up" stored on A04 reads as "right", so the shown value is always
                // one of the enum keys.
                addSpecAttribute(layer, slot, preset, result, slotLabel, alive, "direction", "方向", enumSpec(directions), { direction?.takeIf { it in directions.keys } ?: "right" }, { direction = it as String })
            }
            if (preset in setOf("A05", "A06", "A07", "A09", "B1_TYPEWRITER", "B1_BACKSPACE", "B4_FLIP", "B4_CARD", "B4_DEPTH")) {
                addSpecAttribute(layer, slot, preset, result, slotLabel, alive, "order", "播放顺序", enumSpec(linkedMapOf("forward" to "正序", "reverse" to "倒序", "random" to "随机")), { order }, { order = it as String })
            }
            if (preset in setOf("A09", "A10", "B2_TITLE", "B2_NEON", "B3_COLOR", "B3_BOX", "B3_KARAOKE")) {
                addSpecAttribute(layer, slot, preset, result, slotLabel, alive, "color", "效果颜色", AttributeSpec.colorSpec(), { color }, { color = it as Int })
            }
            // effect.order is read at collect time. After order changes to "random", the seed
            // attribute appears only once collect runs again.
            if (effect.order == "random" || preset in setOf("B1_JITTER", "B1_DECODE", "B2_RGB", "B2_TEAR", "B2_FLICKER", "B2_NEON")) {
                // The seed is bounded to 0..Int.MAX_VALUE as an integer and widened to Long on
                // write.
                addSpecAttribute(layer, slot, preset, result, slotLabel, alive, "seed", "随机种子", AttributeSpec.scaledNumberSpec(0f, Int.MAX_VALUE.toFloat(), integer = true), { seed }, { seed = (it as Int).toLong() })
            }
            if (preset == "A05") addBooleanAttribute(layer, slot, preset, result, slotLabel, alive, "hardCut", "逐字硬切", { loop }, { loop = it })
            if (preset in setOf("B1_TYPEWRITER", "B1_BACKSPACE")) addNumberAttribute(layer, slot, preset, result, slotLabel, alive, "pause", "停顿", 0f, 60f, "s", { pause }, { pause = it })
            if (preset in setOf("B1_COUNTER", "B1_ROLLER")) {
                addNumberAttribute(layer, slot, preset, result, slotLabel, alive, "from", "起始数字", -1_000_000_000_000f, 1_000_000_000_000f, getter = { rangeStart }, setter = { rangeStart = it })
                addNumberAttribute(layer, slot, preset, result, slotLabel, alive, "to", "结束数字", -1_000_000_000_000f, 1_000_000_000_000f, getter = { rangeEnd }, setter = { rangeEnd = it })
                addSpecAttribute(layer, slot, preset, result, slotLabel, alive, "decimals", "小数位数", AttributeSpec.scaledNumberSpec(0f, 6f, integer = true), { level }, { level = it as Int })
            }
            if (preset == "B1_DECODE") addSpecAttribute(layer, slot, preset, result, slotLabel, alive, "alphabet", "解码字符集", AttributeSpec.textSpec(), { alphabet }, { alphabet = it as String })
            // The subtitle slot adds two attributes: grouping, and cue editing through text
            // instructions.
            if (slot == "subtitle") {
                addSpecAttribute(layer, slot, preset, result, slotLabel, alive, "grouping", "字幕分组（同时均分时间）", enumSpec(linkedMapOf("word" to "逐词", "grapheme" to "逐字")), { grouping }, {
                    grouping = it as String
                    // Changing grouping discards the current cues and re-splits the text evenly.
                    // The layer duration is divided by 1000 and floored at 0.001, so a duration of
                    // 0 gives 0.001.
                    cues = TextSegmenter.splitEvenly(layer.kc().text, layer.getDuration().toDouble().div(1_000.0).coerceAtLeast(0.001), grouping)
                })
                // The getter rebuilds spans from the effect and summarizes them. The setter
                // applies the parsed intent to the effect. commitAttribute skips its cue rebuild
                // for this attribute.
                addSpecAttribute(layer, slot, preset, result, slotLabel, alive, "cue", "单条时间与分段", TEXT_SPEC, { cueSummary(TextSegmenter.buildSpans(this, layer.kc().text, layer.getDuration().toDouble().div(1_000.0).coerceAtLeast(0.001))) }) {
                    (it as AiSubtitleTimingIntent).applyTo(this, layer.kc().text, layer.getDuration().toDouble().div(1_000.0).coerceAtLeast(0.001))
                }
            }
        }
        return result
    }

    private fun isPresetEnabled(): Boolean = true
    /**
     * Rejects any value that is not a string key of choices, and passes choices to the spec as the
     * selectable options.
     */
    private fun enumSpec(choices: Map<String, String>) = AttributeSpec(
        "ENUM", "", null, null, String::class.java,
        { JsonPrimitive(it as String) },
        { element, _ ->
            if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString || element.asString !in choices) throw MotionRejected("attribute_invalid_value")
            element.asString
        },
        choices
    )

    /**
     * The getter looks up the slot fresh on every call. getValue throws if the slot is absent,
     * which the enabled check (slot holds this preset) is meant to keep out of reach.
     */
    private fun addSpecAttribute(layer: TextLayer, slot: String, preset: String, result: MutableList<AnimatedAttribute>, slotLabel: String, alive: () -> Boolean, attribute: String, label: String, spec: AttributeSpec, getter: MotionEffect.() -> Any, setter: MotionEffect.(Any) -> Unit) {
        addTextAttribute(result, layer, slot, slotLabel, alive, attribute, label, spec, { isPresetActive(layer, slot, preset) }, { layer.Dc().effects.getValue(slot).getter() }) { value -> commitAttribute(layer, slot, attribute, setter, value) }
    }

    private fun addBooleanAttribute(layer: TextLayer, slot: String, preset: String, result: MutableList<AnimatedAttribute>, slotLabel: String, alive: () -> Boolean, attribute: String, label: String, getter: MotionEffect.() -> Boolean, setter: MotionEffect.(Boolean) -> Unit) {
        // The incoming value is cast to Boolean before the typed setter runs.
        addSpecAttribute(layer, slot, preset, result, slotLabel, alive, attribute, label, AttributeSpec.booleanSpec(), getter) { applyValue -> setter(applyValue as Boolean) }
    }

    private fun addNumberAttribute(layer: TextLayer, slot: String, preset: String, result: MutableList<AnimatedAttribute>, slotLabel: String, alive: () -> Boolean, attribute: String, label: String, min: Float, max: Float, unit: String = "", getter: MotionEffect.() -> Number, setter: MotionEffect.(Double) -> Unit) {
        // The value is cast to Number and converted to Double, so number setters always receive a
        // Double, whatever the spec produced.
        addSpecAttribute(layer, slot, preset, result, slotLabel, alive, attribute, label, AttributeSpec.scaledNumberSpec(min, max, unit), getter) { value -> setter((value as Number).toDouble()) }
    }

    private fun addTextAttribute(result: MutableList<AnimatedAttribute>, layer: TextLayer, slot: String, slotLabel: String, alive: () -> Boolean, attribute: String, label: String, spec: AttributeSpec, enabled: () -> Boolean, getValue: () -> Any, setValue: (Any) -> Unit) {
        // The saved-state hooks capture and restore the whole string from layer.pc(), not just
        // this attribute's value.
        val binding = StateBinding(getValue, setValue, { getSavedJson(layer) }) { json -> restoreSaved(layer, json) }
        // Example id: layer id 7, slot "in", attribute "duration" gives
        // layer:7/attribute:textMotion/in/duration.
        val id = "layer:${layer.getLayerId()}/attribute:textMotion/$slot/$attribute"
        val name = "文字动画 $slotLabel · $label"
        result += AnimatedAttribute(layer, id, name, null, spec, alive = { alive() && enabled() }, navigation = { editor -> requestRedraw(layer, editor) }, staticAccess = binding)
    }
    /**
     * A null is encoded as JSON null, so restoreSaved can tell an absent value from a string.
     */
    private fun getSavedJson(layer: TextLayer): String {
        val saved = layer.pc()
        return (if (saved != null) JsonPrimitive(saved) else JsonNull.INSTANCE).toString()
    }
    private fun restoreSaved(layer: TextLayer, saved: String) {
        // JSON null maps back to null; any other element is read as a string and passed to
        // layer.Zd.
        val element = JsonParser.parseString(saved)
        layer.Zd(if (element.isJsonNull) null else element.asString)
    }
    private fun commitAttribute(layer: TextLayer, slot: String, attribute: String, setValue: (MotionEffect, Any) -> Unit, value: Any) {
        val motion = layer.Dc()
        val effect = motion.effects.getValue(slot)
        // For subtitle edits other than cue, cues are rebuilt from the effect's current settings
        // before the new value is set. The cue attribute skips this, so its intent works on the
        // stored cues.
        if (slot == "subtitle" && attribute != "cue") {
            effect.cues = TextSegmenter.buildSpans(effect, layer.kc().text, layer.getDuration().toDouble().div(1_000.0).coerceAtLeast(0.001))
        }
        setValue(effect, value)
        layer.ne(motion)
    }
    private fun requestRedraw(layer: TextLayer, editor: EditorActivity) = ActionDispatcher.getInstance().dispatch(layer, 115, null)
    /**
     * An absent slot or a null motion reads as "NONE", matching the picker's first choice.
     */
    private fun getPreset(layer: TextLayer, slot: String): String = layer.Dc().effects[slot]?.motion ?: "NONE"
    private fun setPreset(layer: TextLayer, slot: String, value: Any) {
        val motion = layer.Dc()
        val preset = value as String
        // Selecting the preset already in the slot keeps the existing effect and its tuned
        // parameters. A different preset replaces it with fresh createConfig defaults. A new
        // subtitle preset also gets evenly split cues from its own grouping.
        if (preset == "NONE") motion.effects.remove(slot) else if (motion.effects[slot]?.motion != preset) {
            val created = TextMotions.createConfig(preset)
            if (slot == "subtitle") created.cues = TextSegmenter.splitEvenly(layer.kc().text, layer.getDuration().toDouble().div(1_000.0).coerceAtLeast(0.001), created.grouping)
            motion.effects[slot] = created
        }
        if (motion != layer.Dc()) layer.ne(motion)
    }
    /**
     * Compares the slot's preset with the one an attribute was built for. This gates parameter
     * attributes after the preset changes.
     */
    private fun isPresetActive(layer: TextLayer, slot: String, preset: String) = layer.Dc().effects[slot]?.motion == preset
    /**
     * Lists at most 10 cues, each cut to 24 chars. A trailing high surrogate is dropped so a
     * surrogate pair is never split. Times use Locale.ROOT, so the decimal separator is always a
     * dot. With 12 cues, ten entries are listed, followed by the total of 12.
     */
    private fun cueSummary(cues: List<TimedSpan>): String {
        if (cues.isEmpty()) return "没有字幕条目"
        val entries = cues.take(10).mapIndexed { index, cue ->
            val text = if (cue.text.length > 24) "${cue.text.take(24).dropLastWhile { it.isHighSurrogate() }}…" else cue.text
            "第${index + 1}条「$text」 ${"%.3f–%.3f秒".format(Locale.ROOT, cue.startTime, cue.endTime)}"
        }.joinToString("；")
        return if (cues.size > 10) "$entries；共${cues.size}条" else entries
    }
}
