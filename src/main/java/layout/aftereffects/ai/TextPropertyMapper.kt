/*
 * Builds attribute specs for text-document properties such as spacing, font, alignment and paint
 * flags. Each spec has a reader that turns DocumentData into JSON and a writer that applies JSON
 * to a copy. The writer checks the input, lays the text out again and rejects a result with an
 * empty bound, raising MotionRejected for bad values.
 */
package layout.aftereffects.ai

import android.graphics.PointF
import com.airbnb.lottie.model.DocumentData
import com.airbnb.lottie.persist.AnimatableState
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import com.elrirel.data.maker_entity.FontNameAndPath
import app.editor.TextBuilder
import layout.ae.ai.motion.MotionRejected
import java.util.Locale

object TextPropertyMapper {
    internal fun buildSpec(field: String, fonts: Map<String, FontNameAndPath>): AttributeSpec {
        // Font keys are the fonts map keys, labelled with font names; alignment has three fixed
        // keys.
        val choices = when (field) {
            "font" -> fonts.mapValues { it.value.name }
            "alignment" -> linkedMapOf(
                "LEFT" to "左对齐",
                "CENTER" to "居中",
                "RIGHT" to "右对齐"
            )
            else -> emptyMap()
        }
        // Spacing is a two-component value in px and any field with choices is an enum. Every
        // other field is boolean, including the paint flags, vertical, and font when the fonts map
        // is empty.
        return AttributeSpec(
            when {
                field == "spacing" -> "VECTOR2"
                choices.isNotEmpty() -> "ENUM"
                else -> "BOOLEAN"
            },
            if (field == "spacing") "px" else "",
            null,
            null,
            object : TypeToken<AnimatableState<DocumentData>>() {}.type,
            { readProperty(field, it) },
            { value, current -> writeProperty(field, fonts, choices, value, current) },
            choices
        )
    }

    /**
     * Expects DocumentData; an unknown field throws through error().
     */
    private fun readProperty(field: String, raw: Any): JsonElement {
        val data = raw as DocumentData
        return when (field) {
            "spacing" -> AttributeSpec.FACTORY.pointFSpec().read(data.vertexSpace)
            "vertical" -> JsonPrimitive(data.isVerticalText)
            "italic" -> JsonPrimitive(data.isITALIC)
            "underline" -> JsonPrimitive(data.isUnderline)
            "bold" -> JsonPrimitive(data.isBold)
            "font" -> JsonPrimitive(data.fontInfo.fontId)
            "strokeOverFill" -> JsonPrimitive(data.strokeOverFill)
            "alignment" -> JsonPrimitive(
                when (data.textAlign) {
                    // Any textAlign other than 1, 17 or 5 reads as LEFT, so the 3 written for LEFT
                    // reads back as LEFT.
                    1, 17 -> "CENTER"
                    5 -> "RIGHT"
                    else -> "LEFT"
                }
            )
            else -> error(field)
        }
    }

    private fun writeProperty(
        field: String,
        fonts: Map<String, FontNameAndPath>,
        choices: Map<String, String>,
        value: JsonElement,
        raw: Any
    ): Any {
        // Works on a clone, so the current value stays unchanged and the returned copy is the new
        // state.
        val data = (raw as DocumentData).clone()
        // A font key passes parseKey only if it is in choices, whose keys are the fonts map keys,
        // so getValue finds it. Spacing passes limits of -1000 and 1000 to the point spec.
        when (field) {
            "spacing" -> data.vertexSpace = AttributeSpec.FACTORY.pointFSpec(-1_000f, 1_000f)
                .write(value, data.vertexSpace) as PointF
            "vertical" -> data.isVerticalText = value.parseBoolean()
            "font" -> data.setFont(fonts.getValue(value.parseKey(choices)))
            "strokeOverFill" -> data.strokeOverFill = value.parseBoolean()
            "alignment" -> data.textAlign = when (value.parseKey(choices)) {
                "CENTER" -> 1
                "RIGHT" -> 5
                else -> 3
            }
            "italic", "underline", "bold" -> {
                // The field name, upper-cased, must match an eFlag constant, e.g. bold becomes
                // BOLD.
                val flag = DocumentData.eFlag.valueOf(field.uppercase(Locale.ROOT))
                if (value.parseBoolean()) data.addPaintFlag(flag) else data.removePaintFlag(flag)
            }
        }
        // Layout refreshes bound for the new values; a zero or negative width or height rejects
        // the write.
        TextBuilder.getInstance().layoutText(data)
        if (data.bound.width() <= 0 || data.bound.height() <= 0) {
            throw MotionRejected("layer_text_layout_unavailable")
        }
        return data
    }

    /**
     * Accepts only JSON booleans; a string such as "true" is rejected.
     */
    private fun JsonElement.parseBoolean(): Boolean {
        if (!isJsonPrimitive || !asJsonPrimitive.isBoolean) {
            throw MotionRejected("attribute_invalid_value")
        }
        return asBoolean
    }

    /** Accepts only a string that is one of the keys of [choices]. */
    private fun JsonElement.parseKey(choices: Map<String, String>): String {
        if (!isJsonPrimitive || !asJsonPrimitive.isString || !choices.containsKey(asString)) {
            throw MotionRejected("attribute_invalid_value")
        }
        return asString
    }
}
