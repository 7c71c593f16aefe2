/*
 * Converts the shape data of a PATH channel, either one cubic contour or a multi-contour shape, to
 * and from a JSON object holding a "closed" flag and a list of contours. createPathProperty builds
 * an AttributeSpec: its read side calls toJson, and its write side calls parseShape and then
 * checks the result against every keyframe with shapeSignature. parseShape validates the input
 * strictly and builds a MutipleCubicShapeDatas, which it normalizes against the layer's screen
 * size. It then narrows and aligns that result to the sample shape. toJson realizes normalized
 * values back to screen units before it emits them, and every rejection is thrown as
 * MotionRejected with a reason code.
 */
package layout.aftereffects.ai

import android.graphics.PointF
import app.animation.animatable.ShapeValue
import com.airbnb.lottie.model.content.IShapeData
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.persist.CubicCurveData
import com.airbnb.lottie.persist.CubicShapeData
import com.airbnb.lottie.persist.MutipleCubicShapeDatas
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import layout.ae.ai.motion.MotionRejected
import kotlin.math.abs

/** PATH 通道的形状数据与 JSON 之间的编解码。 */
object ShapePathCodec {
    /**
     * Bounds the contours array to 1..16 entries.
     */
    private const val MAX_CONTOURS = 16
    /**
     * Counts each contour's segments plus its start vertex. For example, two contours with 3
     * segments each count 8 toward the 128 limit.
     */
    private const val MAX_TOTAL_SEGMENTS = 128
    /**
     * Applies to every parsed coordinate, including control points.
     */
    private const val MAX_ABS_COORD = 100_000f

    /**
     * The first keyframe's start value picks the state type. A channel with no keyframes or a null
     * start value is rejected as path_invalid_geometry.
     */
    fun createPathProperty(layer: Layer, channel: ShapeValue<*>): AttributeSpec {
        val statefulSample = channel.keyframes.firstOrNull()?.startValue as IShapeData?
            ?: throw MotionRejected("path_invalid_geometry")
        if (!isSupportedShape(statefulSample)) throw MotionRejected("path_type_not_supported")
        // The token must match the sample's concrete class so that stored state reads back as the
        // same shape type.
        val reflectType = if (statefulSample is CubicShapeData) {
            CubicShapeStateToken().type
        } else {
            MultiCubicShapeStateToken().type
        }
        return AttributeSpec(
            "PATH",
            "layer local px",
            min = null,
            max = null,
            stateType = reflectType,
            read = { shape -> toJson(layer, shape as IShapeData) },
            write = { json, old ->
                val candidate = parseShape(layer, json, old as IShapeData)
                // 每个关键帧的拓扑必须与解析结果一致
                for (keyframe in channel.keyframes) {
                    // Every keyframe is checked, not only the first, so a write must keep the
                    // class, closed flag, contour count and vertex IDs that all keyframes share.
                    if (shapeSignature(keyframe.startValue as IShapeData) != shapeSignature(candidate))
                        throw MotionRejected("path_topology_mismatch")
                }
                candidate
            },
        )
    }

    fun isSupportedShape(shape: IShapeData): Boolean = shape is CubicShapeData || shape is MutipleCubicShapeDatas

    fun parseShape(layer: Layer, json: JsonElement, sample: IShapeData? = null): IShapeData {
        val expected = setOf("closed", "contours")
        val root = requireObjectKeys(json, expected)
        // "closed" must be a JSON boolean; strings and numbers are rejected.
        val closed = root.get("closed").let { if (!it.isJsonPrimitive || !it.asJsonPrimitive.isBoolean) fail(); it.asBoolean }
        val contoursJson = root.get("contours")
        if (!contoursJson.isJsonArray || contoursJson.asJsonArray.size() !in 1..MAX_CONTOURS) fail()

        // One ID set covers all contours, so vertex IDs, including start vertices, must be unique
        // across the whole shape.
        val ids = HashSet<Int>()
        val multiple = MutipleCubicShapeDatas()
        // Holds the same object as multiple and is returned when the sample is not single-contour.
        val contoursStateful: IShapeData = multiple
        var totalSegments = 0

        contoursJson.asJsonArray.forEach { contourElement ->
            val contourJson = requireObjectKeys(contourElement, setOf("start", "segments"))
            val start = contourJson.get("start")
            if (!start.isJsonArray || start.asJsonArray.size() != 3) fail()
            val startVertexNo = parseVertexId(start.asJsonArray[0])
            if (!ids.add(startVertexNo)) fail()
            val contour = CubicShapeData().apply {
                setInitialPoint(parseFloatValue(start.asJsonArray[1]), parseFloatValue(start.asJsonArray[2]), startVertexNo)
            }

            val segments = contourJson.get("segments")
            if (!segments.isJsonArray || segments.asJsonArray.size() < 1) fail()
            // A closed contour needs at least 2 segments and an open one at least 1.
            val minSegments = if (closed) 2 else 1
            if (segments.asJsonArray.size() < minSegments) fail()
            // The +1 counts the contour's start vertex.
            totalSegments += segments.asJsonArray.size() + 1
            if (totalSegments > MAX_TOTAL_SEGMENTS) fail()

            segments.asJsonArray.forEach { segmentElement ->
                val segmentJson = requireObjectKeys(segmentElement, setOf("id", "x", "y"), setOf("c1", "c2"))
                val vertexNo = parseVertexId(segmentJson.get("id"))
                // c1 and c2 must both be present or both absent. When both are absent, the curve
                // keeps whatever control points CubicCurveData gives it by default.
                if (!ids.add(vertexNo) || segmentJson.has("c1") != segmentJson.has("c2")) fail()
                val curve = CubicCurveData(PointF(parseFloatValue(segmentJson.get("x")), parseFloatValue(segmentJson.get("y"))), vertexNo)
                if (segmentJson.has("c1")) {
                    curve.controlPoint1 = parsePointValue(segmentJson.get("c1"))
                    curve.controlPoint2 = parsePointValue(segmentJson.get("c2"))
                }
                contour.addCubicCurveData(curve)
            }
            // Contours stay open; the closed flag is stored only on the container, and is copied
            // to the contour when the result is narrowed to one contour.
            contour.setClose(false)
            multiple.addShapeData(contour)
        }
        multiple.setClose(closed)

        val screen = layer.getScreenContext().getSize()
        // A zero or negative screen size is rejected before it can reach normalize.
        if (screen.width <= 0 || screen.height <= 0) fail()
        multiple.normalize(screen.width, screen.height)

        // 样本为单轮廓时，结果也收为单轮廓
        val sanitized: IShapeData = if (sample is CubicShapeData) {
            // A single-contour sample accepts exactly one contour, so a JSON value with two
            // contours fails here.
            if (multiple.cubicShapeDataList.size != 1) throw MotionRejected("path_topology_mismatch")
            multiple.cubicShapeDataList.single().also { it.setClose(multiple.isClosed) }
        } else contoursStateful
        if (sample != null && shapeSignature(sample) != shapeSignature(sanitized))
            throw MotionRejected("path_topology_mismatch")
        if (sample != null) {
            // Works on a clone so that normalizing does not change the sample keyframe itself.
            val sampleNormalized = sample.clone()
            if (!sampleNormalized.isNormalized()) {
                sampleNormalized.normalize(screen.width, screen.height)
            }
            // Contours and curves are paired by position; the signature check above guarantees the
            // counts match.
            toCubicShapeList(sanitized).zip(toCubicShapeList(sampleNormalized)).forEach { (target, sourceContour) ->
                target.initialPoint.controlPoint1 = sourceContour.initialPoint.controlPoint1?.let { PointF(it.x, it.y) }
                target.initialPoint.controlPoint2 = sourceContour.initialPoint.controlPoint2?.let { PointF(it.x, it.y) }
                target.curves.zip(sourceContour.curves).forEach { (targetCurve, sourceCurve) ->
                    val isLine = targetCurve.controlPoint1 == null && targetCurve.controlPoint2 == null
                    // Copies only when the parsed curve has no control points and the sample curve
                    // has exactly one. For example, sample c1 set and c2 null with both omitted in
                    // JSON gives the target the sample's c1 and a null c2.
                    if (isLine && (sourceCurve.controlPoint1 == null) != (sourceCurve.controlPoint2 == null)) {
                        targetCurve.controlPoint1 = sourceCurve.controlPoint1?.let { PointF(it.x, it.y) }
                        targetCurve.controlPoint2 = sourceCurve.controlPoint2?.let { PointF(it.x, it.y) }
                    }
                }
            }
        }
        return sanitized
    }

    /**
     * Normalized values are realized with the layer's screen size; others are emitted as they are.
     */
    fun toJson(layer: Layer, value: IShapeData): JsonElement {
        val size = layer.getScreenContext().getSize()
        val normalized = if (value.isNormalized()) value.realize(size.width, size.height) else value
        return JsonObject().apply {
            addProperty("closed", normalized.isClosed)
            add("contours", JsonArray().also { contours ->
                toCubicShapeList(normalized).forEach { contour ->
                    contours.add(JsonObject().apply {
                        // The start array is [vertexNo, x, y], the three-element form that
                        // parseShape requires.
                        add("start", JsonArray().apply {
                            add(contour.initialPoint.vertexNo)
                            add(contour.initialPoint.vertex.x)
                            add(contour.initialPoint.vertex.y)
                        })
                        add("segments", JsonArray().also { segments ->
                            contour.curves.forEach { curve ->
                                segments.add(JsonObject().apply {
                                    addProperty("id", curve.vertexNo)
                                    addProperty("x", curve.vertex.x)
                                    addProperty("y", curve.vertex.y)
                                    // Line curves omit c1 and c2, which matches the parse rule
                                    // that the two appear together or not at all.
                                    if (!curve.isLine) {
                                        add("c1", pointToJson(curve.controlPoint1))
                                        add("c2", pointToJson(curve.controlPoint2))
                                    }
                                })
                            }
                        })
                    })
                }
            })
        }
    }

    /**
     * A multi-contour value yields a new list made from its contour list; any other shape type is
     * rejected.
     */
    fun toCubicShapeList(value: IShapeData): List<CubicShapeData> = when (value) {
        is CubicShapeData -> listOf(value)
        is MutipleCubicShapeDatas -> value.cubicShapeDataList.toList()
        else -> throw MotionRejected("path_type_not_supported")
    }

    private fun pointToJson(point: PointF): JsonArray = JsonArray().apply {
        add(point.x)
        add(point.y)
    }

    /**
     * Ignores coordinates. For example, two closed contours with vertices 1,2,3 and 4,5,6 give
     * "MutipleCubicShapeDatas:true:1,2,3;4,5,6".
     */
    fun shapeSignature(value: IShapeData): String {
        return value.javaClass.simpleName + ":" + value.isClosed + ":" +
            toCubicShapeList(value).joinToString(";") { contour ->
                (listOf(contour.initialPoint) + contour.curves).joinToString(",") { it.vertexNo.toString() }
            }
    }

    /**
     * The object must contain every required key and no key outside the required and optional
     * sets.
     */
    private fun requireObjectKeys(value: JsonElement, required: Set<String>, optional: Set<String> = emptySet()): JsonObject {
        if (!value.isJsonObject || !value.asJsonObject.keySet().containsAll(required)) fail()
        if (value.asJsonObject.keySet().any { it !in required && it !in optional }) fail()
        return value.asJsonObject
    }

    private fun parseVertexId(value: JsonElement): Int {
        if (!value.isJsonPrimitive || !value.asJsonPrimitive.isNumber) fail()
        // intValueExact rejects fractional IDs such as 1.5 and values outside Int range; zero and
        // negative IDs are rejected next.
        val id = try { value.asBigDecimal.intValueExact() } catch (e: ArithmeticException) { fail() }
        if (id <= 0) fail()
        return id
    }

    private fun parseFloatValue(value: JsonElement): Float {
        if (!value.isJsonPrimitive || !value.asJsonPrimitive.isNumber) fail()
        // A number too large for Float becomes infinite and then fails the isFinite check.
        val number = value.asFloat
        if (!number.isFinite() || abs(number) > MAX_ABS_COORD) fail()
        return number
    }

    private fun parsePointValue(value: JsonElement): PointF {
        if (!value.isJsonArray || value.asJsonArray.size() != 2) fail()
        return PointF(parseFloatValue(value.asJsonArray[0]), parseFloatValue(value.asJsonArray[1]))
    }

    /**
     * Returns Nothing, so it can be used as an expression, as in the catch block of parseVertexId.
     */
    private fun fail(): Nothing = throw MotionRejected("path_invalid_geometry")
}
