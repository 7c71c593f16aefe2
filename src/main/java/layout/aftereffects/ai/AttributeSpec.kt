/*
 * Describes how animatable attributes are exposed as JSON and validated when written back. Each
 * AttributeSpec pairs a public type label, a unit and optional bounds with the Gson reflection
 * type of the stored AnimatableState, plus two converters: read turns an engine value into JSON,
 * and write checks incoming JSON and returns a new engine value, sometimes built from the old one.
 * The FACTORY companion builds specs for numbers, vectors, colors, gradients, text, booleans,
 * skew, anchor points and text-document fields. Most numeric writes go through readFloatList, and
 * every validation failure throws MotionRejected("attribute_invalid_value").
 */
package layout.aftereffects.ai

import android.graphics.Color
import android.graphics.PointF
import com.airbnb.lottie.model.DocumentData
import com.airbnb.lottie.model.content.GradientColor
import com.airbnb.lottie.persist.AnchorPoint
import com.airbnb.lottie.persist.AnimatableState
import com.airbnb.lottie.persist.Point3D
import com.airbnb.lottie.persist.SkewXY
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import layout.ae.ai.motion.MotionRejected
import app.editor.TextBuilder

/**
 * read receives the current engine value as Any and casts it. write receives the JSON and the
 * current engine value, and returns the replacement as Any for the caller to cast. min and max
 * stay null for non-numeric types. No factory here sets choices, so it keeps its empty default.
 */
class AttributeSpec(
    val type: String,
    val unit: String,
    val min: Float?,
    val max: Float?,
    val stateType: Type,
    val read: (Any) -> JsonElement,
    val write: (JsonElement, Any) -> Any,
    val choices: Map<String, String> = emptyMap()
) {
    /**
     * Each private TypeToken subclass captures a generic AnimatableState type at runtime, which is
     * then read through .type. NumberStateToken and FloatStateToken resolve to the same
     * AnimatableState<Float> type.
     */
    companion object FACTORY {
        private class AnchorPointStateToken : TypeToken<AnimatableState<AnchorPoint>>()
        private class NumberStateToken : TypeToken<AnimatableState<Float>>()
        private class FloatStateToken : TypeToken<AnimatableState<Float>>()

        private class SkewStateToken : TypeToken<AnimatableState<SkewXY>>()

        private class DocumentStateToken : TypeToken<AnimatableState<DocumentData>>()

        private class StringStateToken : TypeToken<AnimatableState<String>>()

        /**
         * The range check runs before toEngine, so min and max are in public units. For example,
         * with toEngine = { it / 100 }, writing 50 is checked against min..max and then stored as
         * 0.5.
         */
        fun numberSpec(
            min: Float,
            max: Float,
            unit: String,
            toPublic: (Float) -> Float = { it },
            toEngine: (Float) -> Float = { it }
        ): AttributeSpec = AttributeSpec(
            type = "NUMBER",
            unit = unit,
            min = min,
            max = max,
            stateType = NumberStateToken().type,
            read = { JsonPrimitive(toPublic((it as Number).toFloat())) },
            write = { value, _ -> toEngine(readFloatList(value, 1, min, max).single()) }
        )

        /**
         * Bounds are in public units: write checks the range first and then divides by scale. With
         * scale 100, an input of 300 stores 3.0. With integer = true, an input of 250 gives 2.5,
         * which truncates to 2 and does not match, so it is rejected. read multiplies by scale and
         * always emits a float, even for INTEGER specs.
         */
        fun scaledNumberSpec(
            min: Float = -100000f,
            max: Float = 100000f,
            unit: String = "",
            integer: Boolean = false,
            scale: Float = 1f
        ): AttributeSpec = AttributeSpec(
            type = if (integer) "INTEGER" else "NUMBER",
            unit = unit,
            min = min,
            max = max,
            stateType = if (integer) AnimatableState.intAnimateStateType else FloatStateToken().type,
            read = { JsonPrimitive((it as Number).toFloat() * scale) },
            write = { value, _ ->
                val engine = readFloatList(value, 1, min, max).single() / scale
                if (integer) engine.toInt().also { if (engine != it.toFloat()) rejectInvalidValue() } else engine
            }
        )

        /**
         * Both x and y are checked against the same min..max in public units before toEngine maps
         * the point into engine space.
         */
        fun pointFSpec(
            min: Float = -100000f,
            max: Float = 100000f,
            unit: String = "px",
            toPublic: (PointF) -> PointF = { it },
            toEngine: (PointF) -> PointF = { it }
        ): AttributeSpec = AttributeSpec(
            type = "VECTOR2",
            unit = unit,
            min = min,
            max = max,
            stateType = AnimatableState.pointFAnimateStateType,
            read = {
                val value = toPublic(it as PointF)
                toJsonArray(value.x, value.y)
            },
            write = { value, _ ->
                val values = readFloatList(value, 2, min, max)
                toEngine(PointF(values[0], values[1]))
            }
        )

        /**
         * Like pointFSpec but with three components; the shared bounds apply to x, y and z alike.
         */
        fun point3dSpec(
            min: Float = -100000f,
            max: Float = 100000f,
            unit: String = "",
            toPublic: (Point3D) -> Point3D = { it },
            toEngine: (Point3D) -> Point3D = { it }
        ): AttributeSpec = AttributeSpec(
            type = "VECTOR3",
            unit = unit,
            min = min,
            max = max,
            stateType = AnimatableState.point3dAnimateStateType,
            read = {
                val value = toPublic(it as Point3D)
                toJsonArray(value.x, value.y, value.z)
            },
            write = { value, _ ->
                val values = readFloatList(value, 3, min, max)
                toEngine(Point3D(values[0], values[1], values[2]))
            }
        )

        /**
         * The type label follows size, for example VECTOR4. Each component must be a whole number:
         * 2.0 is stored as 2, while 2.5 truncates to 2, does not match and is rejected. read emits
         * the stored ints directly.
         */
        fun vectorSpec(size: Int, min: Float, max: Float): AttributeSpec = AttributeSpec(
            type = "VECTOR$size",
            unit = "",
            min = min,
            max = max,
            stateType = AnimatableState.intarrayAnimateStateType,
            read = { JsonArray().apply { (it as IntArray).forEach { value -> add(value) } } },
            write = { value, _ ->
                readFloatList(value, size, min, max).map { number ->
                    number.toInt().also { if (number != it.toFloat()) rejectInvalidValue() }
                }.toIntArray()
            }
        )

        /**
         * The field name picks the label, unit and bounds. A field outside the six handled names
         * gets NUMBER with bounds -1000..1000. For such a field, read throws
         * IllegalArgumentException through documentField, and write changes nothing but still runs
         * layout and the bound check. write edits the result of clone() on the old DocumentData
         * instead of the old object.
         */
        fun documentSpec(field: String): AttributeSpec = AttributeSpec(
            type = when (field) {
                "text" -> "TEXT"
                "fillColor", "strokeColor" -> "COLOR"
                else -> "NUMBER"
            },
            unit = when (field) {
                "text" -> ""
                "fillColor", "strokeColor" -> "#AARRGGBB"
                else -> "px"
            },
            min = when (field) {
                "size" -> 1f; "strokeWidth" -> 0f
                "text", "fillColor", "strokeColor" -> null
                else -> -1000f
            },
            max = when (field) {
                "size" -> 2000f; "text", "fillColor", "strokeColor" -> null
                else -> 1000f
            },
            stateType = DocumentStateToken().type,
            read = { documentField(it as DocumentData, field) },
            write = { value, old ->
                val data = (old as DocumentData).clone()
                when (field) {
                    "text" -> {
                        // Only a JSON string of 1 to 2000 characters passes. A number or boolean
                        // is rejected even though asString could render it as text.
                        if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString || value.asString.length !in 1..2000) {
                            rejectInvalidValue()
                        }
                        data.text = value.asString
                    }

                    "fillColor" -> data.fillColor = colorSpec().write(value, data.fillColor) as Int
                    "strokeColor" -> data.strokeColor = colorSpec().write(value, data.strokeColor) as Int
                    "size" -> data.size = readFloatList(value, 1, 1f, 2000f)[0]
                    "tracking" -> data.tracking =
                        readFloatList(value, 1, -1000f, 1000f)[0]

                    "strokeWidth" -> data.strokeWidth =
                        readFloatList(value, 1, 0f, 1000f)[0]

                    else -> {}
                }
                TextBuilder.getInstance().layoutText(data)
                if (data.bound.width() <= 0 || data.bound.height() <= 0) {
                    // layoutText runs on the edited data first. A zero or negative bound width or
                    // height then rejects the edit with its own reason code instead of the generic
                    // invalid-value code.
                    throw MotionRejected("layer_text_layout_unavailable")
                }
                data
            }
        )

        /**
         * read formats the color int as eight uppercase hex digits, so opaque green (-16711936)
         * reads as "#FF00FF00". write accepts exactly 6 or 8 hex digits after '#', and
         * Color.parseColor gives the 6-digit form full alpha. Named colors are refused by the
         * regex before parseColor runs.
         */
        fun colorSpec(): AttributeSpec = AttributeSpec(
                type = "COLOR",
                unit = "#AARRGGBB",
                min = null,
                max = null,
                stateType = AnimatableState.intAnimateStateType,
                read = { JsonPrimitive(String.format("#%08X", it)) },
                write = { value, _ ->
                    if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString ||
                        !Regex("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})").matches(value.asString)
                    ) {
                        rejectInvalidValue()
                    }
                    Color.parseColor(value.asString)
                }
            )

        /**
         * The JSON form is an object with parallel "positions" and "colors" arrays. write replaces
         * the whole GradientColor but must keep the old number of stops.
         */
        fun gradientSpec(): AttributeSpec = AttributeSpec(
                type = "GRADIENT",
                unit = "positions 0..1 / #AARRGGBB",
                min = null,
                max = null,
                stateType = AnimatableState.gradientColorAnimateStateType,
                read = {
                    val value = it as GradientColor
                    JsonObject().apply {
                        add("positions", JsonArray().apply {
                            // When positions is absent or shorter than colors, each missing stop
                            // is spaced evenly. With three colors, the divisor is 2, giving 0, 0.5
                            // and 1. With one color, the divisor is coerced to 1, which avoids
                            // dividing by zero and gives 0.
                            value.colors.indices.forEach { index ->
                                add(
                                    value.positions?.getOrNull(index) ?: (index.toFloat() / (value.colors.size - 1).coerceAtLeast(1))
                                )
                            }
                        })
                        add("colors", JsonArray().apply {
                            value.colors.forEach { add(colorSpec().read(it)) }
                        })
                    }
                },
                write = { value, old ->
                    if (!value.isJsonObject || value.asJsonObject.keySet() != setOf("positions", "colors")) rejectInvalidValue()
                    val positionsJson = value.asJsonObject["positions"]
                    val colorsJson = value.asJsonObject["colors"]
                    if (!positionsJson.isJsonArray || !colorsJson.isJsonArray || positionsJson.asJsonArray.size() !in 2..16 || positionsJson.asJsonArray.size() != colorsJson.asJsonArray.size()) {
                        // Both arrays must hold 2 to 16 entries and have equal length.
                        rejectInvalidValue()
                    }
                    val count = positionsJson.asJsonArray.size()
                    if ((old as GradientColor).colors.size != count) rejectInvalidValue()
                    val positions = readFloatList(positionsJson, count, 0f, 1f).toFloatArray()
                    if (positions.indices.drop(1).any { positions[it] <= positions[it - 1] }) rejectInvalidValue()
                    GradientColor(positions, colorsJson.asJsonArray.map { color -> colorSpec().write(color, 0) as Int }.toIntArray())
                }
            )

        /**
         * Blank strings, including whitespace-only ones, are rejected, as is anything longer than
         * maxLength (128 by default).
         */
        fun textSpec(maxLength: Int = 128): AttributeSpec = AttributeSpec(
            type = "TEXT",
            unit = "",
            min = null,
            max = null,
            stateType = StringStateToken().type,
            read = { JsonPrimitive(it as String) },
            write = { value, _ ->
                if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString || value.asString.isBlank() || value.asString.length > maxLength) {
                    rejectInvalidValue()
                }
                value.asString
            }
        )

        /**
         * write accepts only a JSON boolean literal; the string "true" and the number 1 are
         * rejected.
         */
        fun booleanSpec(): AttributeSpec = AttributeSpec(
                type = "BOOLEAN",
                unit = "",
                min = null,
                max = null,
                stateType = AnimatableState.intAnimateStateType,
                read = { JsonPrimitive(it as Boolean) },
                write = { value, _ ->
                    if (!value.isJsonPrimitive || !value.asJsonPrimitive.isBoolean) rejectInvalidValue()
                    value.asBoolean
                }
            )

        /**
         * As a getter, this builds a new spec on every access. Values are tangents limited to
         * -10..10. write builds a SkewXY from the old one and then sets both tangents.
         */
        val skewSpec: AttributeSpec
            get() = AttributeSpec(
                type = "VECTOR2",
                unit = "tan(angle)",
                min = -10f,
                max = 10f,
                stateType = SkewStateToken().type,
                read = {
                    val value = it as SkewXY
                    toJsonArray(value.x_rotate_tan, value.y_rotate_tan)
                },
                write = { value, old ->
                    val values = readFloatList(value, 2, -10f, 10f)
                    SkewXY(old as SkewXY).apply {
                        x_rotate_tan = values[0]
                        y_rotate_tan = values[1]
                    }
                }
            )

        /**
         * Also a getter that builds a new spec on each access. write builds an AnchorPoint from
         * the old one and sets all three normalized components, each within -10..10.
         */
        val anchorPointSpec: AttributeSpec
            get() = AttributeSpec(
                type = "VECTOR3",
                unit = "local normalized",
                min = -10f,
                max = 10f,
                stateType = AnchorPointStateToken().type,
                read = {
                    val value = (it as AnchorPoint).anchorPoint
                    toJsonArray(value.x, value.y, value.z)
                },
                write = { value, old ->
                    val values = readFloatList(value, 3, -10f, 10f)
                    AnchorPoint(old as AnchorPoint).apply {
                        set(values[0], values[1], values[2])
                    }
                }
            )

        /**
         * Colors reuse colorSpec().read, so document colors read as the same hex strings. An
         * unknown field throws IllegalArgumentException carrying the field name.
         */
        private fun documentField(data: DocumentData, field: String): JsonElement = when (field) {
            "text" -> JsonPrimitive(data.text)
            "fillColor" -> colorSpec().read(data.fillColor)
            "strokeColor" -> colorSpec().read(data.strokeColor)
            "size" -> JsonPrimitive(data.size)
            "tracking" -> JsonPrimitive(data.tracking)
            "strokeWidth" -> JsonPrimitive(data.strokeWidth)
            else -> throw IllegalArgumentException(field)
        }

        // Accepts a single number or an array of exactly `count` finite numbers within [min, max].
        fun readFloatList(value: JsonElement, count: Int, min: Float, max: Float): List<Float> {
            // A non-array value is wrapped in a list, so count 1 accepts either 5 or [5]. For
            // count 2, a bare 5 has size 1 and is rejected.
            val values = if (value.isJsonArray) value.asJsonArray.toList() else listOf(value)
            if (values.size != count) rejectInvalidValue()
            return values.map {
                // Numeric strings such as "5" are rejected here, even though Gson's asFloat could
                // parse them.
                if (!it.isJsonPrimitive || !it.asJsonPrimitive.isNumber) rejectInvalidValue()
                val number = it.asFloat
                // NaN and infinities fail isFinite. A JSON number too large for Float becomes
                // infinite and is rejected the same way. The range check includes both ends.
                if (!number.isFinite() || number !in min..max) rejectInvalidValue()
                number
            }
        }

        private fun toJsonArray(vararg values: Float): JsonArray = JsonArray().apply {
            values.forEach { add(it) }
        }

        /**
         * Because the return type is Nothing, code after each guarded check runs only on accepted
         * input. This is why callers can use value.asString right after their checks.
         */
        private fun rejectInvalidValue(): Nothing {
            throw MotionRejected("attribute_invalid_value")
        }
    }
}
