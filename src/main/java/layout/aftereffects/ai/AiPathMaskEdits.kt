/*
 * Plans AI-requested creation, deletion and vertex edits of shape-layer paths and layer masks, and
 * returns each as a pending operation that is applied and undone later. planMaskEdit and
 * planPathEdit validate the layer and the intent's fields, then find or build the ShapeGroup or
 * Mask. They return a PathEditOperation, MaskEditOperation or VertexEditOperation. Each operation
 * checks its target again in apply(). Its action getter captures the current state (index, order,
 * a serialized description or a binding snapshot), and the returned lambda restores that state, so
 * reading action before apply() yields an undo. Refusals throw MotionRejected with a code string,
 * and failed restores throw IllegalStateException.
 */
package layout.aftereffects.ai

import android.graphics.Path
import android.graphics.PointF
import app.animation.animatable.FloatAnimatable
import app.animation.animatable.IntegerAnimatable
import app.animation.animatable.OpacityAnimatable
import app.animation.animatable.Point3DAnimatable
import app.animation.animatable.PointFAnimatable
import app.animation.animatable.ShapeValue
import com.airbnb.lottie.model.content.IShapeData
import com.airbnb.lottie.model.content.Mask
import com.airbnb.lottie.model.content.ShapeStroke
import com.airbnb.lottie.model.content.ShapeRectangle
import com.airbnb.lottie.model.content.ShapeFill
import com.airbnb.lottie.model.content.ShapeGroup
import com.airbnb.lottie.model.content.CurveShapeData
import com.airbnb.lottie.model.content.CircleContent
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.ShapeLayer
import com.airbnb.lottie.persist.BaseAnimatablesState
import com.airbnb.lottie.persist.Point3D
import com.airbnb.lottie.value.ShapeKeyframe
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import kotlin.math.abs
import layout.ae.ai.motion.AiProperty
import layout.ae.ai.motion.MotionRejected
import layout.ae.persist.IdGenerator

internal object AiPathMaskEdits {
    // Fingerprint of the layer's shapes and masks, plus the tracked group and mask, used to detect outside changes.
    private fun buildSignature(layer: Layer, tracked: ShapeGroup? = null, mask: Mask? = null): String {
        // Layers that are not shape layers contribute an empty shape section, so only their masks
        // and the tracked items affect the result.
        val shapes = (layer as? ShapeLayer)?.getShapeGroups() ?: emptyList()
        // Four sections are joined by "#": all groups, all masks, the tracked group and the
        // tracked mask. An absent tracked value leaves its section empty, so the section count
        // stays fixed.
        return shapes.joinToString("|") { group ->
            "${group.getId()}:${describeGroup(group)}"
        } + "#" + collectMasks(layer).joinToString("|") { value ->
            "${value.getId()}:${describeMaskFull(value)}"
        } + "#" + (tracked?.let { describeGroup(it) } ?: "") + "#" + (mask?.let { describeMaskFull(it) } ?: "")
    }

    /**
     * Nested groups are described recursively and other contents through their state, so a change
     * anywhere in the group tree changes the string.
     */
    private fun describeGroup(group: ShapeGroup): String =
        describeState(group.getState3()) + "|" + group.contents.joinToString(";") { content ->
            if (content is ShapeGroup) describeGroup(content) else describeState(content.getState())
        }

    /**
     * Animatable names are sorted so the string does not depend on the map's iteration order.
     */
    private fun describeState(state: BaseAnimatablesState): String =
        LayerJsonSerializer.normalizeJsonString(LayerJsonSerializer.toJson2(state)) + "|" +
            state.animatableName2Id.keys.sorted().joinToString(";") { name ->
                name + ":" + LayerJsonSerializer.normalizeJsonString(LayerJsonSerializer.toJson2(state.findAnimatableState(name)))
            }

    /**
     * The mask's own state JSON is followed by eight animated properties in a fixed order, each
     * normalized before joining.
     */
    private fun describeMaskFull(mask: Mask): String =
        LayerJsonSerializer.normalizeJsonString(LayerJsonSerializer.toJson2(mask.getState())) + "|" +
            listOf(mask.getShape(), mask.getOpacity(), mask.getFeather(), mask.getExtension(), mask.getAnchor(), mask.getPosition(), mask.getRotation(), mask.getScale())
                .joinToString(";") { LayerJsonSerializer.normalizeJsonString(LayerJsonSerializer.toJson2(it)) }

    private fun collectMasks(layer: Layer): List<Mask> {
        // Masks come back in maskStates order. A state whose id has no live Mask rejects the whole
        // call instead of being skipped.
        return layer.getLayerState().maskStates.map { layer.getMask(it.id.toInt()) ?: throw MotionRejected("mask_membership_invalid") }
    }

    /**
     * CREATE builds a new Mask from the geometry or the bounds. DELETE and vertex edits resolve an
     * existing "layermask" by its registry id first.
     */
    fun planMaskEdit(layer: Layer, intent: AiMaskIntent, scope: CompositionModel): AiPendingOperation {
        validateTarget(layer, scope)
        require(layer.supportsMasks(), "mask_not_supported")
        if (intent.operation == AiPathOperation.CREATE) {
            // Creation must not name an existing mask, vertex or split position.
            require(intent.maskId == null && intent.vertexId == null && intent.splitT == null)
            val kind = intent.kind ?: throw MotionRejected("path_kind_required")
            // BEZIER takes geometry JSON and no bounds. Other kinds take bounds and no geometry,
            // and the path is built by buildPathData.
            val pathData = if (kind == AiPathKind.BEZIER) {
                require(intent.bounds == null && intent.geometry != null); ShapePathCodec.parseShape(layer, intent.geometry!!)
            } else {
                require(intent.geometry == null); buildPathData(layer, kind, validateRectValues(intent.bounds))
            }
            require(pathData.isClosed(), "mask_requires_closed_path")
            // The mode defaults to "ADD". The animatables start from 100, a unit Point3D and zero
            // values.
            val mask = Mask(layer, "layermask", IdGenerator.nextId(), AiPathMaskRegistry.nameToMaskMode(intent.mode ?: "ADD"),
                ShapeValue.createFromData(layer, pathData), PointF(), FloatAnimatable(layer.a, 100f),
                Point3DAnimatable(layer.a, Point3D(1f, 1f, 1f)), Point3DAnimatable(layer.a, Point3D()),
                PointFAnimatable(layer.a, PointF()), Point3DAnimatable(layer.a, Point3D()),
                FloatAnimatable(layer.a, 0f))
            return maskOperation(layer, scope, mask, true)
        }
        // Edits and deletions name the mask only by maskId, so every creation-only field must be
        // absent.
        require(intent.kind == null && intent.bounds == null && intent.geometry == null && intent.mode == null)
        // Zero matches and more than one match both end as mask_not_found. Masks of other type
        // names are never matched.
        val mask = collectMasks(layer).filter { AiPathMaskRegistry.buildMaskId(layer, it) == intent.maskId && it.getMaskCatagory() == "layermask" }.singleOrNull()
            ?: throw MotionRejected("mask_not_found")
        if (intent.operation == AiPathOperation.DELETE) {
            require(intent.vertexId == null && intent.splitT == null); return maskOperation(layer, scope, mask, false)
        }
        // Image-mask shapes have no editable vertices, so only path masks reach the vertex edit.
        require(!mask.isImageMaskShape(), "path_type_not_supported")
        // The split and remove lambdas act through the layer by mask id. The binding gives
        // buildVertexEdit the mask shape's keyframes.
        return buildVertexEdit(layer, scope, AiPathMaskRegistry.createMaskBinding(layer, mask, scope), intent.operation, intent.vertexId, intent.splitT,
            { vertex, t, id -> layer.splitMaskSegment(mask.getId(), vertex, t, id, Layer.LayerChangedFrom.Other) },
            { vertex -> layer.removeMaskVertex(mask.getId(), vertex) },
            AiPropertyFocus(layer, null, AiProperty.POSITION, maskId = mask.getId()),
            "编辑蒙版节点")
    }

    /**
     * Mirrors planMaskEdit for shape groups. Creation goes through createPath, and existing paths
     * are found by the id of each group's first path.
     */
    fun planPathEdit(layer: ShapeLayer, intent: AiPathIntent, scope: CompositionModel): AiPendingOperation {
        validateTarget(layer, scope)
        if (intent.operation == AiPathOperation.CREATE) {
            require(intent.pathId == null && intent.vertexId == null && intent.splitT == null)
            return pathOperation(layer, scope, createPath(layer, intent), true)
        }
        // Paint and geometry fields apply only to CREATE.
        require(intent.kind == null && intent.bounds == null && intent.geometry == null && intent.fillColor == null && intent.strokeColor == null && intent.strokeWidth == null)
        // Groups without a first path never match. Duplicate ids reject as path_not_found.
        val group = layer.getShapeGroups().filter { it.getFirstPath()?.let { shape -> AiPathMaskRegistry.buildPathId(layer, shape) == intent.pathId } == true }
            .singleOrNull() ?: throw MotionRejected("path_not_found")
        if (intent.operation == AiPathOperation.DELETE) {
            require(intent.vertexId == null && intent.splitT == null); return pathOperation(layer, scope, group, false)
        }
        // Only free curve data can be edited by vertex. Groups whose first path is a rectangle or
        // ellipse primitive reject here.
        val shape = group.getFirstPath() as? CurveShapeData ?: throw MotionRejected("path_type_not_supported")
        return buildVertexEdit(layer, scope, AiPathMaskRegistry.createShapePathBinding(layer, shape, scope), intent.operation, intent.vertexId, intent.splitT,
            { vertex, t, id -> shape.addVertexAfterVertex(vertex, t, id) }, shape::removeVertex3,
            AiPropertyFocus(layer, null, AiProperty.POSITION, pathId = shape.getId().toInt()), "编辑路径节点")
    }

    /**
     * The vertex and operation are checked against the shape of every keyframe, so the later edit
     * is valid at each keyframe.
     */
    private fun buildVertexEdit(owner: Layer, scope: CompositionModel, binding: AnimatedAttribute,
        operation: AiPathOperation, vertex: Int?, t: Float?, split: (Int, Float, Int) -> Unit,
        remove: (Int) -> Unit, navigation: AiPropertyFocus, label: String): AiPendingOperation {
        // Vertex ids must be positive, so 0 or a negative id rejects.
        require(vertex != null && vertex > 0)
        require(operation == AiPathOperation.SPLIT_SEGMENT || operation == AiPathOperation.REMOVE_VERTEX)
        // A split needs t strictly between 0 and 1: 0.5 passes, while 0, 1 or NaN reject. A
        // removal must carry no t.
        require(if (operation == AiPathOperation.SPLIT_SEGMENT) t != null && t.isFinite() && t > 0f &&
            t < 1f else t == null)
        val frames = binding.requireAnimatable().keyframes!!
        require(frames.isNotEmpty() && frames.all { it is ShapeKeyframe<*> }, "path_invalid_keyframes")
        // Each keyframe's original start value is the shape checked below.
        val shapes = frames.map { (it as ShapeKeyframe<*>).getOrginalStartValue() as IShapeData }
        val signature = ShapePathCodec.shapeSignature(shapes.first())
        // All keyframes must share one topology signature, so the same vertex id exists in each of
        // them.
        require(shapes.all { ShapePathCodec.shapeSignature(it) == signature }, "path_topology_mismatch")
        shapes.forEach { shape ->
            val cubics = ShapePathCodec.toCubicShapeList(shape).filter { it.findVeretxById(vertex!!) != null }
            require(cubics.size == 1, "path_vertex_not_found")
            if (operation == AiPathOperation.SPLIT_SEGMENT) {
                // A split adds one vertex, so a shape with 127 vertices can still split to 128,
                // but a shape with 128 cannot.
                require(shape.getVertexCount() < 128, "path_too_many_points")
                // When the vertex is the contour's last curve, the split rejects as
                // path_segment_not_found.
                require(cubics.single().curves.lastOrNull()?.vertexNo != vertex, "path_segment_not_found")
            } else require(cubics.single().getVertexCount() > if (shape.isClosed()) 3 else 2, "path_too_few_points")
        }
        // Id for the vertex created by a split; must not clash with any vertex of any keyframe.
        val pointId = generateSequence { IdGenerator.nextId() }.first { candidate -> shapes.all { it.findVeretxById(candidate) == null } }
        require(pointId > 0, "path_id_exhausted")
        return VertexEditOperation(owner, label, navigation, binding, scope, operation, split, vertex, t, pointId, remove)
    }

    /**
     * Writes a single closed contour as JSON in the form parseShape reads. The start is [id, x,
     * y], and each segment has an id, x, y and optional control points c1 and c2.
     */
    private fun buildPathData(layer: Layer, kind: AiPathKind, rect: List<Float>): IShapeData {
        fun toJsonArray(vararg values: Number): JsonArray {
            val array = JsonArray()
            for (value in values) array.add(value)
            return array
        }

        fun addVertex(segments: JsonArray, x: Float, y: Float, c1: PointF? = null, c2: PointF? = null) {
            val vertex = JsonObject()
            vertex.addProperty("id", IdGenerator.nextId())
            vertex.addProperty("x", x)
            vertex.addProperty("y", y)
            if (c1 != null && c2 != null) {
                vertex.add("c1", toJsonArray(c1.x, c1.y))
                vertex.add("c2", toJsonArray(c2.x, c2.y))
            }
            segments.add(vertex)
        }

        // The rect order is x, y, width, height.
        val x = rect[0]; val y = rect[1]; val w = rect[2]; val h = rect[3]
        val startId = IdGenerator.nextId()
        val data = JsonArray()
        val start: JsonArray
        if (kind == AiPathKind.RECTANGLE) {
            // The rectangle starts at the top-left and runs through the other corners. For bounds
            // 10,20,30,40 the points are (10,20), (40,20), (40,60) and (10,60). The closed flag
            // adds the last edge.
            start = toJsonArray(startId, x, y)
            addVertex(data, x + w, y); addVertex(data, x + w, y + h)
            addVertex(data, x, y + h)
        } else {
            // Ellipse from four cubic segments; 0.55228 is the circle approximation factor.
            val rx = w / 2f; val ry = h / 2f
            // For bounds 0,0,100,50: rx=50, ry=25, centre (50,25), kx≈27.61, ky≈13.81.
            val cx = x + rx; val cy = y + ry; val kx = rx * 0.55228f; val ky = ry * 0.55228f
            // The ellipse starts at top centre. Its segments end at the right, bottom and left
            // points and then back at the start.
            start = toJsonArray(startId, cx, y)
            addVertex(data, x + w, cy, PointF(cx + kx, y), PointF(x + w, cy - ky))
            addVertex(data, cx, h + y, PointF(x + w, ky + cy), PointF(cx + kx, h + y))
            addVertex(data, x, cy, PointF(cx - kx, h + y), PointF(x, ky + cy))
            // The last segment ends on the start point, which closes the curve.
            addVertex(data, cx, y, PointF(x, cy - ky), PointF(cx - kx, y))
        }
        val shape = JsonObject()
        shape.addProperty("closed", true)
        val contours = JsonArray()
        val contour = JsonObject()
        contour.add("start", start)
        contour.add("segments", data)
        contours.add(contour)
        shape.add("contours", contours)
        return ShapePathCodec.parseShape(layer, shape)
    }

    private fun validateRectValues(value: List<Float>?): List<Float> {
        // Every value must be finite and within ±100000.
        require(value != null && value.size == 4 && value.all { it.isFinite() && abs(it) <= 100_000f })
        // Width and height must be positive and at most 20000.
        require(value!![2] > 0f && value[3] > 0f && value[2] <= 20_000f && value[3] <= 20_000f)
        // The right and bottom edges must also stay within ±100000. For example, x=-100000 with
        // w=10 gives -99990 and passes.
        require(abs(value[0] + value[2]) <= 100_000f && abs(value[1] + value[3]) <= 100_000f)
        return value
    }

    /**
     * Builds a new ShapeGroup holding one shape plus a fill and/or stroke. The group is not added
     * to the layer until apply().
     */
    private fun createPath(layer: ShapeLayer, intent: AiPathIntent): ShapeGroup {
        val kind = intent.kind ?: throw MotionRejected("path_kind_required")
        // At least one paint is required. The stroke color and width must both be present or both
        // be absent.
        require(intent.fillColor != null || intent.strokeColor != null, "shape_paint_required")
        require((intent.strokeColor == null) == (intent.strokeWidth == null))
        // Colors are converted through the color spec's write and cast to Int.
        val fill = intent.fillColor?.let { AttributeSpec.FACTORY.colorSpec().write(JsonPrimitive(it), 0) as Int }
        val stroke = intent.strokeColor?.let { AttributeSpec.FACTORY.colorSpec().write(JsonPrimitive(it), 0) as Int }
        // The stroke width must be in (0, 2000].
        intent.strokeWidth?.let { require(it.isFinite() && it > 0f && it <= 2000f) }
        val group = ShapeGroup(layer)
        val content = if (kind == AiPathKind.BEZIER) {
            require(intent.bounds == null && intent.geometry != null)
            // Bezier geometry is stored as curve data, and the group's translation stays at its
            // default.
            CurveShapeData(layer, group, ShapeValue.createFromData(layer, ShapePathCodec.parseShape(layer, intent.geometry!!)))
        } else {
            require(intent.geometry == null)
            val rect = validateRectValues(intent.bounds)
            // The size and centre pass through the layer's getScreenContext() conversion before they are stored.
            val size = PointFAnimatable(layer.a, layer.getScreenContext().normalizePoint(PointF(rect[2], rect[3])))
            val centerState = layer.getScreenContext().normalizePoint3D(Point3D(rect[0] + rect[2] / 2f, rect[1] + rect[3] / 2f, 0f))
            // Primitives are placed through the group translation, both at keyframe 0 and as the
            // default value. The primitive itself carries only its size.
            group.transform.getTranslate().getKeyframe(0).setStartValue(centerState)
            group.transform.getTranslate().getState().defaultValue = centerState
            // The rectangle is given a corner radius of 0.
            if (kind == AiPathKind.RECTANGLE) ShapeRectangle(layer, group, size, FloatAnimatable(layer.a, 0f)) else CircleContent(layer, group, size, false)
        }
        // The shape is added first, and the fill and stroke follow it in the contents.
        group.addContent(content)
        fill?.let { group.addContent(ShapeFill(layer, group, true, Path.FillType.WINDING, IntegerAnimatable(layer.a, it), OpacityAnimatable(layer.a, 100))) }
        stroke?.let { group.addContent(ShapeStroke(layer, group, IntegerAnimatable(layer.a, it), OpacityAnimatable(layer.a, 100), FloatAnimatable(layer.a, intent.strokeWidth!!), ShapeStroke.LineCapType.Butt, ShapeStroke.LineJoinType.Miter, null, null)) }
        return group
    }

    private fun pathOperation(layer: ShapeLayer, scope: CompositionModel, group: ShapeGroup, create: Boolean): AiPendingOperation =
        PathEditOperation(layer, create, group, scope)

    private fun maskOperation(layer: Layer, scope: CompositionModel, mask: Mask, create: Boolean): AiPendingOperation =
        MaskEditOperation(layer, create, mask, scope)

    private fun validateTarget(layer: Layer, scope: CompositionModel) {
        require(AiPathMaskRegistry.isLayerInScope(layer, scope), "target_removed")
        // Layers, or scopes, for which hasTimeEffects() or isReversed() is true, or getSpeed() is not 1, are refused, as are
        // layers with is3D() true.
        require(!layer.hasTimeEffects() && !scope.hasTimeEffects() && !layer.isReversed() && !scope.isReversed() &&
            layer.getSpeed() == 1f && scope.getSpeed() == 1f && !layer.is3D(), "unsupported_time_or_parent")
    }

    /**
     * This shadows Kotlin's require. Calls without a code reject with path_invalid_parameters.
     */
    private fun require(condition: Boolean, code: String = "path_invalid_parameters") {
        if (!condition) throw MotionRejected(code)
    }

    /**
     * Inserts or removes one ShapeGroup. The group instance is captured at planning time and
     * tracked by identity.
     */
    private class PathEditOperation(override val layer: ShapeLayer, private val create: Boolean,
        private val group: ShapeGroup, private val scope: CompositionModel) : AiPendingOperation {
        override val id = if (create) "创建形状" else "删除形状"
        /**
         * A creation focuses on the new path. A deletion focuses on the path list.
         */
        override val owner: AiPropertyFocus = if (create) AiPropertyFocus(layer, null, AiProperty.POSITION, pathId = group.getFirstPath().getId().toInt())
        else AiPropertyFocus(layer, null, AiProperty.POSITION, pathList = true)

        override fun apply() {
            // The scope and time checks run again because the layer may have changed since
            // planning.
            validateTarget(layer, scope)
            if (create) {
                // Identity checks stop a second apply() from inserting the same group twice or
                // removing one that is already gone.
                require(layer.getShapeGroups().none { it === group }, "path_already_present")
                // New groups are appended after all existing groups.
                layer.insertShapeGroupAt(group, layer.getShapeGroups().size)
            } else {
                require(layer.getShapeGroups().any { it === group }, "path_not_found")
                layer.removeShapeGroup2(group.getFirstPath())
            }
        }

        override val action: () -> Unit get() {
            // indexOf gives -1 when the group is absent, which restorePath treats as "should be
            // absent".
            val index = layer.getShapeGroups().indexOf(group)
            val signature = describeGroup(group)
            val order = layer.getShapeGroups().toList()
            return { restorePath(group, signature, layer, index, order) }
        }

        /**
         * The title is a fingerprint of the whole layer plus this group, for comparing states.
         */
        override val title: String get() = buildSignature(layer, tracked = group)

        companion object {
            private fun restorePath(group: ShapeGroup, signature: String, layer: ShapeLayer, index: Int,
                order: List<ShapeGroup>) {
                // Restoring stops if the group's content differs from the captured description.
                if (describeGroup(group) != signature) throw IllegalStateException("path_data_changed")
                val currentIndex = layer.getShapeGroups().indexOf(group)
                // The group is removed if it should be absent or sits at another index, then
                // reinserted at the captured index. For example, a group captured at index 2 and
                // now missing goes back in at 2.
                if (currentIndex >= 0 && (index < 0 || currentIndex != index)) layer.removeShapeGroup2(group.getFirstPath())
                if (index >= 0 && layer.getShapeGroups().none { it === group }) layer.insertShapeGroupAt(group, index)
                // The whole list is compared with the captured order, so any other change to the
                // group list also fails the restore.
                if (layer.getShapeGroups() != order) throw IllegalStateException("path_order_restore_failed")
            }
        }
    }

    /**
     * Inserts or removes one Mask, which is tracked by identity under its id.
     */
    private class MaskEditOperation(override val layer: Layer, private val create: Boolean,
        private val mask: Mask, private val scope: CompositionModel) : AiPendingOperation {
        override val id = if (create) "创建蒙版" else "删除蒙版"
        override val owner: AiPropertyFocus = if (create) AiPropertyFocus(layer, null, AiProperty.POSITION, maskId = mask.getId())
        else AiPropertyFocus(layer, null, AiProperty.POSITION, maskList = true)

        override fun apply() {
            validateTarget(layer, scope)
            if (create) {
                require(layer.getMask(mask.getId()) == null, "mask_already_present")
                // The mask is appended after the existing masks of its own type name.
                layer.insertMask(mask, layer.getMasks(mask.getMaskCatagory()).size, Layer.LayerChangedFrom.Other)
            } else {
                // Deletion requires this exact instance under the id, not just any mask with that
                // id.
                require(layer.getMask(mask.getId()) === mask, "mask_not_found")
                layer.removeMask(mask.getId())
            }
        }

        override val action: () -> Unit get() {
            // The full mask list is captured so restoreMask can restore the order as well as
            // presence.
            val masks = collectMasks(layer)
            val signature = describeMaskFull(mask)
            val wasPresent = masks.any { it === mask }
            // The index counts only masks of the same type name, matching the way insertMask places masks.
            val index = masks.filter { it.getMaskCatagory() == mask.getMaskCatagory() }.indexOf(mask)
            return { restoreMask(mask, signature, wasPresent, layer, index, masks) }
        }

        override val title: String get() = buildSignature(layer, mask = mask)

        companion object {
            private fun restoreMask(mask: Mask, signature: String, wasPresent: Boolean, layer: Layer,
                index: Int, masks: List<Mask>) {
                if (describeMaskFull(mask) != signature) throw IllegalStateException("mask_data_changed")
                // A mask that was absent at capture and is present now is removed. A mask that was
                // present and is now gone is inserted at its captured index among masks of its
                // type.
                if (!wasPresent && layer.getMask(mask.getId()) === mask) layer.removeMask(mask.getId())
                if (wasPresent && layer.getMask(mask.getId()) !== mask) layer.insertMask(mask, index, Layer.LayerChangedFrom.Other)
                // The order is forced back to the captured list and then verified. A mismatch
                // throws instead of leaving a partial restore.
                layer.reorderMasks(masks)
                if (collectMasks(layer) != masks) throw IllegalStateException("mask_order_restore_failed")
            }
        }
    }

    /**
     * Splits a segment or removes a vertex through the supplied lambdas, then marks the binding
     * modified. Undo restores a snapshot of the binding.
     */
    private class VertexEditOperation(override val layer: Layer, override val id: String,
        override val owner: AiPropertyFocus, private val binding: AnimatedAttribute,
        private val scope: CompositionModel, private val operation: AiPathOperation,
        private val split: (Int, Float, Int) -> Unit, private val vertex: Int?,
        private val t: Float?, private val pointId: Int, private val remove: (Int) -> Unit) : AiPendingOperation {
        override fun apply() {
            validateTarget(layer, scope)
            // The binding runs its own target check before the edit.
            binding.validateTarget()
            // pointId was chosen at planning time to be free in every keyframe, so the new vertex
            // always gets that id.
            if (operation == AiPathOperation.SPLIT_SEGMENT) split(vertex!!, t!!, pointId) else remove(vertex!!)
            binding.markModified()
        }

        /**
         * The snapshot is taken when action is read, and the lambda restores exactly that
         * snapshot.
         */
        override val action: () -> Unit get() = binding.snapshot().let { { binding.restore(it) } }

        /**
         * The binding's cache key serves as the state fingerprint.
         */
        override val title: String get() = binding.cacheKey()
    }
}
