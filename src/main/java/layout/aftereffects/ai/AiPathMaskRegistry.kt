package layout.aftereffects.ai

import com.airbnb.lottie.model.content.CurveShapeData
import com.airbnb.lottie.model.content.Mask
import com.airbnb.lottie.model.content.ShapeContent
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.ShapeLayer
import layout.ae.ai.motion.MotionRejected

/**
 * Ids and geometry attributes of the shape paths and layer masks the AI may edit. A path is
 * "layer:<id>/path:<content id>", a mask "layer:<id>/mask:<mask id>"; the geometry attribute of
 * either is that id followed by "/attribute:geometry".
 */
internal object AiPathMaskRegistry {
    private const val LAYER_MASK = "layermask"

    fun buildPathId(layer: Layer, shape: ShapeContent): String = "layer:${layer.getLayerId()}/path:${shape.getId()}"

    fun buildMaskId(layer: Layer, mask: Mask): String = "layer:${layer.getLayerId()}/mask:${mask.getId()}"

    /** ADD, SUBTRACT, INTERSECT or NONE; any other name is refused. */
    fun nameToMaskMode(name: String): Mask.MaskMode = when (name) {
        "ADD" -> Mask.MaskMode.MaskModeAdd
        "SUBTRACT" -> Mask.MaskMode.MaskModeSubtract
        "INTERSECT" -> Mask.MaskMode.MaskModeIntersect
        "NONE" -> Mask.MaskMode.None
        else -> throw MotionRejected("attribute_invalid_value")
    }

    /** The layer still sits in the scope's own layer list. */
    fun isLayerInScope(layer: Layer, scope: CompositionModel): Boolean = scope.getLayerList().any { it === layer }

    fun createShapePathBinding(layer: ShapeLayer, shape: CurveShapeData, scope: CompositionModel): AnimatedAttribute {
        val path = shape.getPathAnimation()
        val id = buildPathId(layer, shape)
        return AnimatedAttribute(
            layer = layer,
            id = "$id/attribute:geometry",
            name = "形状 ${shape.getId()} 路径",
            obj = path,
            codec = ShapePathCodec.createPathProperty(layer, path),
            alive = {
                isLayerInScope(layer, scope) && shape.getPathAnimation() === path &&
                    layer.getShapeGroups().any { it.getFirstPath() === shape }
            },
            changed = { layer.notifyShapePathChanged(shape) },
            ownerTargetId = id
        )
    }

    fun createMaskBinding(layer: Layer, mask: Mask, scope: CompositionModel): AnimatedAttribute {
        val path = mask.getShape()
        val id = buildMaskId(layer, mask)
        return AnimatedAttribute(
            layer = layer,
            id = "$id/attribute:geometry",
            name = "蒙版 ${mask.getId()} 路径",
            obj = path,
            codec = ShapePathCodec.createPathProperty(layer, path),
            alive = { isLayerInScope(layer, scope) && layer.getMask(mask.getId()) === mask && mask.getShape() === path },
            ownerTargetId = id
        )
    }

    /**
     * Geometry attributes of the layer's editable paths (groups whose first path is a curve) and
     * of its layer masks; a path or mask whose geometry the codec refuses is left out.
     */
    fun collectAttributes(layer: Layer, scope: CompositionModel): List<AnimatedAttribute> {
        val result = ArrayList<AnimatedAttribute>()
        if (layer is ShapeLayer) {
            layer.getShapeGroups().forEach { group ->
                val shape = group.getFirstPath() as? CurveShapeData ?: return@forEach
                try {
                    result += createShapePathBinding(layer, shape, scope)
                } catch (_: MotionRejected) {
                }
            }
        }
        layer.allMasks().filter { it.getMaskCatagory() == LAYER_MASK && !it.isImageMaskShape() }.forEach { mask ->
            try {
                result += createMaskBinding(layer, mask, scope)
            } catch (_: MotionRejected) {
            }
        }
        return result
    }
}
