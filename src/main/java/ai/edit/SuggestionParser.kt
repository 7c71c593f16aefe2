/*
 * Turns either a JSON action object or a short free-text request into one EditAction.
 * parseActionJson checks the size and reads "action". It hands batch, transition and
 * AiIntentParser-listed actions to other parsers, and otherwise checks a per-action key whitelist
 * before building the matching EditAction. Every exception on that path becomes MotionRejected.
 * parseSuggestion matches fixed Chinese and English phrases and returns null for anything negated,
 * compound, ambiguous or holding leftover words. The private JsonObject helpers check each value's
 * JSON type with require, so bad input throws into parseActionJson's catch.
 */
package ai.edit

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import layout.aftereffects.ai.AiAttributeIntent
import layout.aftereffects.ai.AiAttributeOperation
import layout.aftereffects.ai.AiBatchPlanner
import layout.aftereffects.ai.AiIntentParser
import layout.aftereffects.ai.AiLayerIntent
import layout.aftereffects.ai.AiLayerOperation
import layout.aftereffects.ai.AiTimelineIntent
import layout.aftereffects.ai.AiTimelineIntentParser
import layout.aftereffects.ai.AiTimelineOperation
import layout.ae.ai.motion.AiProperty
import layout.ae.ai.motion.MotionAdjustment
import layout.ae.ai.motion.MotionAxis
import layout.ae.ai.motion.MotionEasing
import layout.ae.ai.motion.MotionRecipe
import layout.ae.ai.motion.MotionRejected

object SuggestionParser {
    fun parseActionJson(json: String): EditAction {
        return try {
            // The limit counts UTF-8 bytes, not characters, so a Chinese character uses three of
            // the 32,768.
            require(json.toByteArray(Charsets.UTF_8).size <= 32_768)
            // A top-level array or primitive fails here and is rejected.
            val root = JsonParser.parseString(json).asJsonObject
            val action = root.string("action") ?: throw IllegalStateException("missing_action")
            // These two actions go to other parsers with the whole root, before any key check in
            // this method.
            if (action == "edit_batch") return AiBatchPlanner.parseBatch(root)
            if (action == "edit_transition") return AiTimelineIntentParser.parse(root)
            // Actions listed by AiIntentParser take precedence, so a same-named branch below is
            // never reached for them.
            if (action in AiIntentParser.allowedKeysByAction) return AiIntentParser.parseEdit(action, root)
            // Each set includes "action" itself so the whole root can be checked against it; an
            // unknown action throws here.
            val allowed = when (action) {
                "model_spin" -> setOf("action", "targetId", "startMs", "durationMs", "turns", "axis", "easing")
                "push_in" -> setOf("action", "targetId", "startMs", "durationMs", "factor", "easing")
                "fade_in" -> setOf("action", "targetId", "startMs", "durationMs", "easing")
                "revise_motion" -> setOf("action", "startMs", "durationMs", "factor", "turns", "axis", "easing", "value", "fromValue")
                "preview" -> setOf("action")
                "set_property" -> setOf("action", "targetId", "property", "value", "fromValue", "startMs", "durationMs", "easing")
                "edit_timeline" -> setOf("action", "operation", "targetId", "startMs", "endMs", "offsetMs")
                "edit_layer" -> setOf(
                    "action", "operation", "targetId", "type", "text", "name",
                    "color", "startMs", "endMs", "sourceTargetId",
                )
                "edit_attribute" -> setOf(
                    "action",
                    "attributeId",
                    "operation",
                    "value",
                    "fromValue",
                    "atMs",
                    "durationMs",
                    "easing",
                )
                "adjust" -> setOf("action", "adjustment")
                else -> throw IllegalStateException("unknown_action")
            }
            // This rejects only extra keys: {"action":"fade_in","scale":2} fails. A missing
            // required key instead surfaces later as null and fails at a !! call.
            require(root.keySet().all(allowed::contains))
            // Enum names go through valueOf, which matches exactly, so "LINEAR" passes and
            // "linear" throws.
            when (action) {
                "preview" -> EditAction.PreviewAction
                "adjust" -> EditAction.AdjustAction(MotionAdjustment.valueOf(root.string("adjustment")!!))
                "edit_layer" -> EditAction.LayerEditAction(
                    AiLayerIntent(
                        operation = AiLayerOperation.valueOf(root.string("operation")!!),
                        targetId = root.string("targetId"),
                        type = root.string("type"),
                        text = root.string("text"),
                        name = root.string("name"),
                        color = root.string("color"),
                        startMs = root.double("startMs"),
                        endMs = root.double("endMs"),
                        sourceTargetId = root.string("sourceTargetId"),
                    ),
                )
                "edit_timeline" -> EditAction.TimelineAction(
                    AiTimelineIntent(
                        operation = AiTimelineOperation.valueOf(root.string("operation")!!),
                        targetId = root.string("targetId"),
                        startMs = root.double("startMs"),
                        endMs = root.double("endMs"),
                        offsetMs = root.double("offsetMs"),
                    ),
                )
                "edit_attribute" -> EditAction.AttributeAction(
                    AiAttributeIntent(
                        attributeId = root.string("attributeId")!!.also { require(it.length in 1..256) },
                        operation = AiAttributeOperation.valueOf(root.string("operation")!!),
                        value = root.get("value"),
                        fromValue = root.get("fromValue"),
                        atMs = root.double("atMs"),
                        durationMs = root.double("durationMs"),
                        easing = root.string("easing")?.let(MotionEasing::valueOf),
                    ),
                )
                "set_property" -> EditAction.PropertyAction(
                    property = AiProperty.valueOf(root.string("property")!!),
                    value = root.floatList("value")!!,
                    fromValue = root.floatList("fromValue"),
                    startMs = root.double("startMs"),
                    durationMs = root.double("durationMs"),
                    easing = root.string("easing")?.let(MotionEasing::valueOf) ?: MotionEasing.LINEAR,
                    targetId = root.string("targetId"),
                )
                "revise_motion" -> EditAction.ReviseAction(
                    MotionPatch(
                        startMs = root.double("startMs"),
                        durationMs = root.double("durationMs"),
                        factor = root.double("factor")?.toFloat(),
                        turns = root.double("turns")?.toFloat(),
                        axis = root.string("axis")?.let(MotionAxis::valueOf),
                        easing = root.string("easing")?.let(MotionEasing::valueOf),
                        value = root.floatList("value"),
                        fromValue = root.floatList("fromValue"),
                    ),
                )
                else -> {
                    // Only model_spin, push_in and fade_in reach this branch, so else stands for
                    // model_spin.
                    val recipe = when (action) {
                        "push_in" -> MotionRecipe.PUSH_IN
                        "fade_in" -> MotionRecipe.FADE_IN
                        else -> MotionRecipe.MODEL_SPIN
                    }
                    // Absent fields take defaults: factor 1.15, turns 1, axis Y, easing LINEAR,
                    // while startMs and durationMs stay null. Because fade_in's key set has no
                    // factor, turns or axis, fade_in always gets those defaults.
                    val intent = MotionIntent(
                        recipe = recipe,
                        startMs = root.double("startMs"),
                        durationMs = root.double("durationMs"),
                        factor = root.double("factor")?.toFloat() ?: 1.15f,
                        turns = root.double("turns")?.toFloat() ?: 1f,
                        axis = root.string("axis")?.let(MotionAxis::valueOf) ?: MotionAxis.Y,
                        easing = root.string("easing")?.let(MotionEasing::valueOf) ?: MotionEasing.LINEAR,
                    )
                    // targetId stays null when the key is absent.
                    EditAction.CreateAction(intent, root.string("targetId"))
                }
            }
        } catch (e: Exception) {
            // The cause and its message are dropped, and callers see only "invalid_suggestion".
            throw MotionRejected("invalid_suggestion")
        }
    }

    /**
     * Returns null instead of throwing. It accepts only a single step: preview, one relative
     * adjustment, or the creation of exactly one spin, push or fade.
     */
    fun parseSuggestion(text: String): EditAction? {
        // Lowercasing makes English phrases such as "Zoom In" match.
        val normalized = text.trim().lowercase()
        // Both checks use the trimmed text, so whitespace alone counts as empty.
        if (normalized.isEmpty() || normalized.length > 2_000) return null
        // Negation, cancel or sequencing words, or any full- or half-width comma or semicolon,
        // reject the whole text, so a compound request is never partly applied.
        if (normalized.contains(Regex("不要|别|不能|取消|然后|同时|[，,;；]"))) return null
        // Only an exact whole-text match counts; "预览动画" falls through.
        if (normalized in setOf("预览", "播放", "预览一下", "播放预览", "preview")) return EditAction.PreviewAction
        // The text must equal a phrase or the phrase prefixed with 再, so "再慢一点" gives SLOWER. Both
        // 小一点 forms map to LESS and both 大一点 forms map to MORE.
        val adjustment = mapOf(
            "慢一点" to MotionAdjustment.SLOWER,
            "快一点" to MotionAdjustment.FASTER,
            "幅度小一点" to MotionAdjustment.LESS,
            "小一点" to MotionAdjustment.LESS,
            "幅度大一点" to MotionAdjustment.MORE,
            "大一点" to MotionAdjustment.MORE,
            "最后缓停" to MotionAdjustment.EASE_OUT,
            "末尾缓停" to MotionAdjustment.EASE_OUT,
        ).entries.firstOrNull { normalized == it.key || normalized == "再${it.key}" }?.value
        if (adjustment != null) return EditAction.AdjustAction(adjustment)
        // 转.*圈 matches 转 followed anywhere later by 圈, as in 转一圈.
        val spin = normalized.contains(Regex("转.*圈|旋转|spin"))
        val push = normalized.contains(Regex("推进|推近|慢慢放大|缓慢放大|zoom in"))
        val fade = normalized.contains(Regex("淡入|fade in"))
        // Exactly one recipe family must match, so text with both 旋转 and 淡入 returns null.
        if (listOf(spin, push, fade).count { it } != 1) return null
        // Turn counts written as words (半圈, 两圈, 三圈) are rejected, while digit counts such as 2圈
        // are parsed below.
        if (normalized.contains(Regex("生成|删除|导出|替换|变成|翻转|淡出|倒放|一半|半圈|两圈|三圈"))) return null
        // The first number before 秒 is read as seconds: "3.5秒" gives 3500.0 ms, and no match
        // leaves it null.
        val duration = Regex("([0-9]+(?:[.][0-9]+)?)\\s*秒")
            .find(normalized)?.groupValues?.get(1)?.toDouble()?.times(1000.0)
        // Turns are parsed for every recipe. 转一圈 has no digit, so it keeps the default of 1.
        val turns = Regex("([0-9]+(?:[.][0-9]+)?)\\s*圈")
            .find(normalized)?.groupValues?.get(1)?.toFloat() ?: 1f
        // A percent sign is accepted only for push.
        if (!push && normalized.contains("%")) return null
        // The first number before % is read as a percent: 到120% gives 1.2, and no match gives
        // 1.15.
        val factor = Regex("([0-9]+(?:[.][0-9]+)?)\\s*%")
            .find(normalized)?.groupValues?.get(1)?.toFloat()?.div(100f) ?: 1.15f
        // Longer phrases come before their substrings so that, for example, 缓慢推进 is stripped whole
        // rather than leaving 缓慢 behind.
        val tokens = if (spin) listOf("转一圈", "旋转", "spin", "模型", "3d") else if (push) listOf("缓慢推进", "慢慢推进", "缓慢放大", "慢慢放大", "推进", "推近", "zoom in", "图片", "照片") else listOf("fade in", "淡入", "标题", "文字")
        // The residual starts from the text with its seconds clause removed and is stripped step
        // by step until only unrecognised words remain.
        var residual = normalized.replace(Regex("[0-9]+(?:[.][0-9]+)?\\s*秒"), "")
        // This removes 转N圈 so the parsed digits don't stay in the residual.
        if (spin) residual = residual.replace(Regex("转[0-9]+(?:[.][0-9]+)?\\s*圈"), "")
        if (push && normalized.contains("%")) {
            // The percent must follow 到: 推进到120% passes, but 推进120% returns null.
            if (!normalized.contains(Regex("到[0-9]+(?:[.][0-9]+)?\\s*%"))) return null
            residual = residual.replace(Regex("到[0-9]+(?:[.][0-9]+)?\\s*%"), "")
        }
        (tokens + listOf("选中的", "当前", "这张", "这个", "图层", "请", "帮我", "让", "把", "用", "它"))
            .forEach { residual = residual.replace(it, "") }
        // For example, "请把这张图片缓慢推进3秒" loses 3秒, then 缓慢推进, then 图片, then 这张, 请 and 把, which leaves
        // nothing. That request yields PUSH_IN with 3000 ms, factor 1.15 and turns 1.
        if (residual.isNotBlank()) return null
        // Only recipe, duration, factor and turns are passed, so every other MotionIntent field
        // takes that class's defaults.
        return EditAction.CreateAction(
            MotionIntent(
                recipe = when {
                    spin -> MotionRecipe.MODEL_SPIN
                    push -> MotionRecipe.PUSH_IN
                    else -> MotionRecipe.FADE_IN
                },
                durationMs = duration,
                factor = factor,
                turns = turns,
            ),
        )
    }

    /**
     * An absent key gives null. A present non-string value, including an explicit JSON null
     * (stored as JsonNull), fails require.
     */
    private fun JsonObject.string(key: String): String? {
        val value = get(key) ?: return null
        require(value.isJsonPrimitive && value.asJsonPrimitive.isString)
        return value.asString
    }

    /**
     * Only JSON numbers pass, so "1000" as a string is rejected. The abs check rejects infinities
     * such as 1e400 and also NaN, because comparisons with NaN are false.
     */
    private fun JsonObject.double(key: String): Double? {
        val value = get(key) ?: return null
        require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber)
        return value.asDouble.also { require(kotlin.math.abs(it) <= Double.MAX_VALUE) }
    }

    /**
     * The value must be an array of 1 to 3 numbers, so [] or four elements fail. Each element must
     * also fit a Float: 1e39 becomes Infinity and fails the bound.
     */
    private fun JsonObject.floatList(key: String): List<Float>? {
        val array = get(key) ?: return null
        require(array.isJsonArray && array.asJsonArray.size() in 1..3)
        return array.asJsonArray.map {
            require(it.isJsonPrimitive && it.asJsonPrimitive.isNumber)
            it.asFloat.also { number -> require(kotlin.math.abs(number) <= Float.MAX_VALUE) }
        }
    }
}
