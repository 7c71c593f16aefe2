/*
 * Turns a short typed editor command into a single setting change, made of a slash-separated key
 * and a JSON value. The companion object builds anchored regular expressions from shared optional
 * fragments and keeps two lookup maps. `parse` trims the input, tries each pattern in a fixed
 * order and returns at the first match. Text motion presets are looked up through `TextMotions`,
 * and blend mode names are checked against the map's values.
 */
package layout.aftereffects.ai

import app.animation.wrap.TextMotions
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import java.util.Locale
import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Holds one parsed setting. `key` names the target setting and `value` is its JSON payload.
 * `aspect` is true only for the ratio pattern, where the two-element size array holds a ratio
 * rather than pixel dimensions.
 */
data class AiEditorSettingIntent(
        val key: String,
        val value: JsonElement,
        val aspect: Boolean = false
) {
    companion object {
        /**
         * Each shared fragment ends in `?`, so a command matches whether or not it includes it;
         * ACTION is the optional connector between the setting name and its value.
         */
        private const val ACTION = "(?:\u8BBE\u7F6E\u4E3A|\u8BBE\u7F6E\u6210|\u6539\u6210|\u6539\u4E3A|\u8BBE\u4E3A|\u8C03\u5230|\u8C03\u6210|\u8C03\u6574\u4E3A|\u4E3A|[:\uFF1A=])?"
        private const val VERB = "(?:\u628A|\u5C06|\u7ED9)?"
        private const val POLITE = "(?:\u8BF7|\u5E2E\u6211|\u9EBB\u70E6)?"
        /**
         * Project-level patterns use this prefix and layer-level patterns use the next one; the
         * antialias pattern uses neither.
         */
        private const val PROJECT_PREFIX = "(?:(?:\u9879\u76EE|\u5DE5\u7A0B|\u753B\u5E03|\u89C6\u9891|\u8F93\u51FA)\u7684?\\s*)?"
        private const val LAYER_PREFIX = "(?:(?:\u5F53\u524D|\u9009\u4E2D|\u6240\u9009)(?:\u7684)?\u56FE\u5C42\u7684?\\s*)?"
        /**
         * `\A` and `\z` anchor the whole trimmed string, so trailing text makes the match fail.
         * Width and height are limited to 1–5 digits, so `toInt` stays far below overflow; for
         * example "1920x1080" captures 1920 and 1080.
         */
        private val pixelSizeRegex = Regex(
                "\\A$POLITE\\s*$VERB\\s*$PROJECT_PREFIX(?:\u5206\u8FA8\u7387|\u5C3A\u5BF8)\\s*$ACTION\\s*(\\d{1,5})\\s*[xX\u00D7*]\\s*(\\d{1,5})(?:\\s*(?:\u50CF\u7D20|px))?\\s*[\u3002\uff01!]*\\z"
        )
        /**
         * Both ratio terms are limited to 1–2 digits, so "16:9" captures 16 and 9.
         */
        private val aspectRatioRegex = Regex(
                "\\A$POLITE\\s*$VERB\\s*$PROJECT_PREFIX(?:\u5BBD\u9AD8\u6BD4|\u6BD4\u4F8B)\\s*$ACTION\\s*(\\d{1,2})\\s*[:\uff1A\u6BD4]\\s*(\\d{1,2})\\s*[\u3002\uff01!]*\\z"
        )
        /**
         * IGNORE_CASE lets the unit be written in any case; the value allows up to three integer
         * and three decimal digits, so "29.97" becomes 29.97f.
         */
        private val frameRateRegex = Regex(
                "\\A$POLITE\\s*$VERB\\s*$PROJECT_PREFIX(?:\u5E27\u7387|FPS)\\s*$ACTION\\s*(\\d{1,3}(?:\\.\\d{1,3})?)\\s*(?:\u5E27(?:\u6BCF\u79D2)?|fps)?\\s*[\u3002\uff01!]*\\z",
                RegexOption.IGNORE_CASE
        )
        /**
         * Any 1–28 letters, underscores or spaces are captured here; whether the name is a real
         * blend mode is decided later in `parse`.
         */
        private val blendModeRegex = Regex(
                "\\A$POLITE\\s*$VERB\\s*$LAYER_PREFIX\u6DF7\u5408\u6A21\u5F0F\\s*$ACTION\\s*([\\p{L}_ ]{1,28})\\s*[\u3002\uff01!]*\\z"
        )
        private val shadowRegex = Regex(
                "\\A$POLITE\\s*$VERB\\s*$LAYER_PREFIX(\u5F00\u542F|\u5173\u95ED|\u542F\u7528|\u7981\u7528)\\s*(\u53D7\u5149|\u6295\u5C04\u9634\u5F71|\u63A5\u6536\u9634\u5F71)\\s*[\u3002\uff01!]*\\z"
        )
        private val volumeRegex = Regex(
                "\\A$POLITE\\s*$VERB\\s*$LAYER_PREFIX\u97F3\u91CF\\s*$ACTION\\s*(\\d{1,3}(?:\\.\\d{1,3})?)\\s*[%\uff05]\\s*[\u3002\uff01!]*\\z"
        )
        /**
         * A percent sign is required, but the number is not range-checked, so "150%" yields 150.0.
         */
        private val opacityRegex = Regex(
                "\\A$POLITE\\s*$VERB\\s*$LAYER_PREFIX(?:\u56FE\u5C42)?\u4E0D\u900F\u660E\u5EA6\\s*$ACTION\\s*(\\d{1,3}(?:\\.\\d{1,3})?)\\s*[%\uff05]\\s*[\u3002\uff01!]*\\z"
        )
        /**
         * Group 1 is the speed label that `parse` uses to pick the key, and group 2 is the
         * multiplier.
         */
        private val speedRegex = Regex(
                "\\A$POLITE\\s*$VERB\\s*$LAYER_PREFIX(\u97F3\u9891\u901F\u5EA6|\u64AD\u653E\u901F\u5EA6|\u89C6\u9891\u901F\u5EA6)\\s*$ACTION\\s*(\\d{1,2}(?:\\.\\d{1,3})?)\\s*[\u500DxX\u00D7]\\s*[\u3002\uff01!]*\\z"
        )
        private val muteRegex = Regex(
                "\\A$POLITE\\s*$VERB\\s*$LAYER_PREFIX(\u5F00\u542F\u9759\u97F3|\u53D6\u6D88\u9759\u97F3|\u5173\u95ED\u9759\u97F3|\u9759\u97F3)\\s*[\u3002\uff01!]*\\z"
        )
        private val reverseRegex = Regex(
                "\\A$POLITE\\s*$VERB\\s*$LAYER_PREFIX(\u5F00\u542F\u5012\u653E|\u53D6\u6D88\u5012\u653E|\u5173\u95ED\u5012\u653E|\u5012\u653E|\u9006\u5E8F\u64AD\u653E)\\s*[\u3002\uff01!]*\\z"
        )
        private val antialiasRegex = Regex(
                "\\A$POLITE\\s*$VERB\\s*(\u5F00\u542F|\u5173\u95ED|\u542F\u7528|\u7981\u7528)\\s*(?:\u5168\u5C40|\u6E32\u67D3)?(\u6297\u952F\u9F7F|\u8272\u5F69\u6296\u52A8)\\s*[\u3002\uff01!]*\\z"
        )
        /**
         * Group 1 selects the motion category and group 2 is the requested preset id or name.
         */
        private val textMotionRegex = Regex(
                "\\A$POLITE\\s*$VERB\\s*$LAYER_PREFIX\u6587\u5B57(\u5165\u573A|\u51FA\u573A|\u5FAA\u73AF|\u5B57\u5E55|\u7279\u6548|\u8DEF\u5F84)\u52A8\u753B\\s*$ACTION\\s*([\\p{L}\\p{N}_ ]{1,36})\\s*[\u3002\uff01!]*\\z"
        )

        /**
         * The keys must match group 1's alternatives exactly, because `parse` calls `getValue`,
         * which throws when a key is absent.
         */
        private val textMotionKeywords = mapOf(
                "\u5165\u573A" to "in",
                "\u51FA\u573A" to "out",
                "\u5FAA\u73AF" to "loop",
                "\u5B57\u5E55" to "subtitle",
                "\u7279\u6548" to "effect",
                "\u8DEF\u5F84" to "path"
        )

        /**
         * Its values also serve as the set of accepted blend modes in `parse`, with "ALPHA" as the
         * only extra value allowed.
         */
        private val blendModeNames = mapOf(
                "\u6B63\u5E38" to "NORMAL", "\u666E\u901A" to "NORMAL",
                "\u6B63\u7247\u53E0\u5E95" to "MULTIPLY", "\u53E0\u52A0" to "OVERLAY",
                "\u53D8\u6697" to "DARKEN", "\u53D8\u4EAE" to "LIGHTEN",
                "\u8272\u76F8" to "HUE", "\u9971\u548C\u5EA6" to "SATURATION",
                "\u660E\u5EA6" to "LUMINOSITY", "\u989C\u8272" to "COLOR",
                "\u7EBF\u6027\u52A0\u6DF1" to "LINEAR_BURN", "\u989C\u8272\u52A0\u6DF1" to "BURN",
                "\u989C\u8272\u51CF\u6DE1" to "DODGE", "\u6EE4\u8272" to "SCREEN",
                "\u6392\u9664" to "EXCLUSION", "\u5DEE\u503C" to "DIFFERENCE",
                "\u51CF\u53BB" to "SUBTRACT", "\u5F3A\u5149" to "HARD_LIGHT",
                "\u67D4\u5149" to "SOFT_LIGHT", "\u76F8\u52A0" to "ADD",
                "\u5212\u5206" to "DIVIDE"
        )

        /**
         * Tries each setting pattern in turn against the trimmed command and returns
         * the first matching intent, or null when nothing applies.
         */
        fun parse(input: String): AiEditorSettingIntent? {
            val value = input.trim()
            // Checks run in this order and return on the first match. A pattern that matches but
            // then fails validation, such as text motion or blend mode, returns null from `parse`
            // without trying the later patterns.
            pixelSizeRegex.matchEntire(value)?.let {
                return AiEditorSettingIntent("project/size", it.toSizeArray())
            }
            aspectRatioRegex.matchEntire(value)?.let {
                return AiEditorSettingIntent("project/size", it.toSizeArray(), true)
            }
            frameRateRegex.matchEntire(value)?.let {
                // `toFloat` cannot fail here, because the regex admits only digits and one
                // optional decimal part.
                return AiEditorSettingIntent("project/frameRate", JsonPrimitive(it.groupValues[1].toFloat()))
            }
            volumeRegex.matchEntire(value)?.let {
                return AiEditorSettingIntent("audio/volume", JsonPrimitive(it.groupValues[1].toFloat()))
            }
            opacityRegex.matchEntire(value)?.let {
                return AiEditorSettingIntent("layer/opacity", JsonPrimitive(it.groupValues[1].toFloat()))
            }
            speedRegex.matchEntire(value)?.let {
                // Only the first label maps to audio speed; the other two both map to
                // "time/speed".
                val key = if (it.groupValues[1] == "\u97F3\u9891\u901F\u5EA6") "audio/speed" else "time/speed"
                return AiEditorSettingIntent(key, JsonPrimitive(it.groupValues[2].toFloat()))
            }
            muteRegex.matchEntire(value)?.let {
                // The value is true for the first and fourth alternatives of the pattern and false
                // for the other two.
                return AiEditorSettingIntent("audio/mute",
                        JsonPrimitive(it.groupValues[1] in listOf("\u5F00\u542F\u9759\u97F3", "\u9759\u97F3")))
            }
            reverseRegex.matchEntire(value)?.let {
                // The value is true unless the match is the second or third alternative, so three
                // of the five forms enable reverse playback.
                return AiEditorSettingIntent("time/reverse",
                        JsonPrimitive(it.groupValues[1] !in listOf("\u53D6\u6D88\u5012\u653E", "\u5173\u95ED\u5012\u653E")))
            }
            antialiasRegex.matchEntire(value)?.let {
                val suffix = if (it.groupValues[2] == "\u6297\u952F\u9F7F") "antialiasing" else "dithering"
                // Enabling is true for the first and third alternatives of group 1; group 2
                // chooses between the antialiasing and dithering keys.
                return AiEditorSettingIntent("project/$suffix", JsonPrimitive(it.groupValues[1] in listOf("\u5F00\u542F", "\u542F\u7528")))
            }
            textMotionRegex.matchEntire(value)?.let {
                val category = textMotionKeywords.getValue(it.groupValues[1])
                val requested = it.groupValues[2].trim()
                // Three reserved words map to "NONE". Any other request must match exactly one
                // motion in the category, by id ignoring case or by exact name. Zero or several
                // matches make `singleOrNull` yield null, and `return null` then exits `parse`
                // itself.
                val presetValue = when {
                    requested in listOf("\u65E0", "\u5173\u95ED", "\u6E05\u9664") -> "NONE"
                    else -> {
                        val matches = TextMotions.motionsWithTag(category)
                                .filter { info -> info.id.equals(requested, ignoreCase = true) || info.name == requested }
                        matches.singleOrNull()?.id ?: return null
                    }
                }
                return AiEditorSettingIntent("textMotion/$category/preset", JsonPrimitive(presetValue))
            }
            blendModeRegex.matchEntire(value)?.let {
                val raw = it.groupValues[1].trim()
                // An unknown name is upper-cased with `Locale.ROOT` and has its spaces replaced by
                // underscores, so "soft light" becomes "SOFT_LIGHT" and is accepted, while "foo"
                // becomes "FOO" and is rejected.
                val blendMode = blendModeNames[raw] ?: raw.uppercase(Locale.ROOT).replace(' ', '_')
                if (blendMode !in blendModeNames.values && blendMode != "ALPHA") return null
                return AiEditorSettingIntent("static/blendMode", JsonPrimitive(blendMode))
            }
            shadowRegex.matchEntire(value)?.let {
                val target = it.groupValues[2]
                // The `else` branch covers the third target alternative; the on/off value is true
                // for the first and third verbs.
                val suffix = when (target) {
                    "\u53D7\u5149" -> "receiveLight"
                    "\u6295\u5C04\u9634\u5F71" -> "castShadow"
                    else -> "receiveShadow"
                }
                return AiEditorSettingIntent(
                        "static/$suffix",
                        JsonPrimitive(it.groupValues[1] in listOf("\u5F00\u542F", "\u542F\u7528"))
                )
            }
            // Reached when no pattern matches, including input that is empty after trimming.
            return null
        }

        /**
         * Used by both the size and ratio patterns, and reads capture groups 1 and 2 in order, so
         * "16:9" gives [16, 9].
         */
        private fun MatchResult.toSizeArray(): JsonArray {
            return JsonArray().apply {
                add(groupValues[1].toInt())
                add(groupValues[2].toInt())
            }
        }
    }
}
