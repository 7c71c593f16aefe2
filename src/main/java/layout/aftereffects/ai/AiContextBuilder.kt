/*
 * Builds a size-bounded edit context by turning shape layers and layer masks into geometry
 * summaries and then fitting targets, catalogs, transitions, geometries, groups, effects and
 * attributes under byte limits. collectLayerGeometries produces path and mask summaries through
 * buildGeometrySummary, which reads vertex ids from a serialized "contours" payload. limitContext
 * first trims targets and the effect catalog until the base fits, then adds each category entry by
 * entry, with its own count cap and byte threshold. Every size decision goes through
 * isWithinByteLimit, which re-serializes the whole context on each call.
 */
package layout.aftereffects.ai

import app.util2.ObjectSerializer
import com.airbnb.lottie.model.content.IShapeData
import com.airbnb.lottie.model.content.ShapeRectangle
import com.airbnb.lottie.model.content.CurveShapeData
import com.airbnb.lottie.model.content.CircleContent
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.ShapeLayer
import com.google.gson.JsonElement

internal object AiContextBuilder {
    /**
     * Measures UTF-8 bytes rather than characters, so multi-byte text such as the Chinese name
     * prefixes counts several bytes per character. The default of 56,000 is the overall ceiling.
     */
    fun isWithinByteLimit(context: AiEditContext, maxBytes: Int = 56_000): Boolean =
        ObjectSerializer.toJson(context).toByteArray(Charsets.UTF_8).size <= maxBytes

    fun buildGeometrySummary(
        id: String,
        layerId: String,
        name: String,
        geometryValue: JsonElement?,
        supported: Boolean,
        fallbackType: String = "NATIVE",
        fallbackClosed: Boolean = false
    ): AiGeometrySummary {
        // Vertex ids are gathered in contour order: the first element of each contour's "start"
        // array, then every segment "id". For example, contour A with start [3] and segments 4 and
        // 5, then contour B with start [7] and segment 8, yields [3, 4, 5, 7, 8].
        val indexes = mutableListOf<Int>()
        val contours = geometryValue
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.getAsJsonArray("contours")
        if (contours != null) {
            for (contour in contours) {
                // Each contour must be an object with "start" and "segments"; otherwise Gson
                // throws instead of the contour being skipped.
                val contourObject = contour.asJsonObject
                indexes += contourObject["start"].asJsonArray[0].asInt
                val segments = contourObject["segments"].asJsonArray
                for (segment in segments) {
                    indexes += segment.asJsonObject["id"].asInt
                }
            }
        }
        val payload = geometryValue
        // Any non-null payload is reported as BEZIER, and only a null payload uses fallbackType.
        val geometryType = if (payload != null) "BEZIER" else fallbackType
        // "closed" is read only when the payload is an object that has the field; otherwise
        // fallbackClosed applies.
        val geometryClosed = payload?.takeIf { it.isJsonObject }?.asJsonObject?.get("closed")?.asBoolean ?: fallbackClosed
        return AiGeometrySummary(
            id = id,
            targetId = layerId,
            name = name.take(96),
            kind = geometryType,
            vertexIds = indexes,
            closed = geometryClosed,
            editable = supported
        )
    }

    fun limitContext(
        base: AiEditContext,
        attributes: List<AiAttributeSummary>,
        paths: List<AiGeometrySummary>,
        masks: List<AiGeometrySummary>,
        groups: List<AiGroupSummary>,
        effects: List<AiEffectSummary>,
        effectCatalog: List<AiEffectCatalogSummary>
    ): AiEditContext {
        // Starts from base with the attributes, recent attribute and all three transition lists
        // cleared and the effect catalog capped at 64. The cleared lists are re-added later under
        // their own limits.
        var context = base.copy(
            attributes = emptyList(),
            recentAttribute = null,
            effectCatalog = effectCatalog.take(64),
            transitionCatalog = emptyList(),
            transitionLayers = emptyList(),
            transitions = emptyList()
        )
        // true sorts before false, so selected targets come first and the trimming below removes
        // unselected ones first. The sort is stable within each group.
        context = context.copy(
            targets = context.targets.sortedWith(compareByDescending { it.selected })
        )
        // Drops targets from the end until the context fits 56,000 bytes, but always keeps at
        // least one.
        while (!isWithinByteLimit(context) && context.targets.size > 1) {
            context = context.copy(targets = context.targets.dropLast(1))
        }
        while (!isWithinByteLimit(context) && context.effectCatalog.isNotEmpty()) {
            context = context.copy(effectCatalog = context.effectCatalog.dropLast(1))
        }
        // Every later category is filtered against these surviving target ids.
        val retainedTargetIds = context.targets.map { target -> target.target.id }.toSet()
        // 最近的动作和时间线只在其目标仍被保留时才保留。
        context = context.copy(
            recentMotion = context.recentMotion?.takeIf { it.target.id in retainedTargetIds },
            recentTimeline = context.recentTimeline?.takeIf { it.targetId in retainedTargetIds }
        )
        // Fails when even one target with an empty effect catalog is too large.
        if (!isWithinByteLimit(context)) {
            throw IllegalStateException("context_base_too_large")
        }
        // 以下各类条目逐项加入，每类有各自的字节上限，超出上限的条目被跳过。
        for (entry in base.transitionCatalog.take(192)) {
            val includes = context.copy(transitionCatalog = context.transitionCatalog + entry)
            if (isWithinByteLimit(includes, 40_000)) {
                context = includes
            }
        }
        for (entry in base.transitionLayers.filter { it.targetId in retainedTargetIds }.take(64)) {
            // Links to targets that were not retained are removed before the size check.
            val candidateLayer = context.transitionLayers + entry.copy(
                nextTargetIds = entry.nextTargetIds.filter { it in retainedTargetIds }
            )
            val includes = context.copy(transitionLayers = candidateLayer)
            if (isWithinByteLimit(includes, 46_000)) {
                context = includes
            }
        }
        val eligibleTargetIds = context.transitionLayers
            .filter { it.eligible }
            .map { it.targetId }
            .toSet()
        // Once the layers are chosen, links are narrowed again to targets whose included
        // transition layer is eligible. Every remaining link then points inside the context.
        val closedLayers = context.transitionLayers.map { entry ->
            entry.copy(nextTargetIds = entry.nextTargetIds.filter { it in eligibleTargetIds })
        }
        context = context.copy(transitionLayers = closedLayers)
        // A transition is considered only when both its source and its next target were retained.
        for (entry in base.transitions.filter { it.targetId in retainedTargetIds && it.nextTargetId in retainedTargetIds }.take(64)) {
            val includes = context.copy(transitions = context.transitions + entry)
            if (isWithinByteLimit(includes, 48_000)) {
                context = includes
            }
        }
        for (entry in paths.filter { it.targetId in retainedTargetIds }.take(64)) {
            val includes = context.copy(paths = context.paths + entry)
            if (isWithinByteLimit(includes, 24_000)) {
                context = includes
            }
        }
        for (entry in masks.filter { it.targetId in retainedTargetIds }.take(64)) {
            val includes = context.copy(masks = context.masks + entry)
            if (isWithinByteLimit(includes, 28_000)) {
                context = includes
            }
        }
        for (entry in groups.filter { it.targetId in retainedTargetIds }.take(64)) {
            // 子目标未全部保留的分组标记为受上下文限制。
            val limitedEntry = if (entry.childTargetIds.any { it !in retainedTargetIds }) {
                entry.copy(editable = false, reason = "group_context_limit")
            } else {
                entry
            }
            val candidate = context.copy(groups = context.groups + limitedEntry)
            if (isWithinByteLimit(candidate, 32_000)) {
                context = candidate
            }
        }
        for (entry in effects.filter { it.targetId in retainedTargetIds }.take(64)) {
            val includes = context.copy(effects = context.effects + entry)
            if (isWithinByteLimit(includes, 36_000)) {
                context = includes
            }
        }
        // 属性可属于保留的目标，也可属于已加入的路径或蒙版。
        val retainedPathAndMaskIds = retainedTargetIds +
            context.paths.map { it.id } +
            context.masks.map { it.id }
        // Attributes may belong to retained targets or to paths and masks actually added above.
        // Masks or paths rejected for size take their attributes with them.
        for (entry in attributes.filter { it.targetId in retainedPathAndMaskIds }.take(128)) {
            val boundedEntry = entry.copy(name = entry.name.take(128))
            val includes = context.copy(attributes = context.attributes + boundedEntry)
            if (isWithinByteLimit(includes)) {
                context = includes
            }
        }
        // The recent attribute survives only if an attribute with the same id was added and the
        // context still fits the default 56,000 bytes.
        context = context.copy(
            recentAttribute = base.recentAttribute
                ?.takeIf { recentAttribute -> context.attributes.any { attribute -> attribute.id == recentAttribute.id } }
                ?.takeIf { isWithinByteLimit(context.copy(recentAttribute = it)) }
        )
        return context
    }

    fun collectLayerGeometries(
        layers: List<Layer>,
        attributes: List<AiAttributeSummary>
    ): Pair<List<AiGeometrySummary>, List<AiGeometrySummary>> {
        // Only shape layers contribute paths, and shape groups without a first path are skipped.
        val paths = layers.filterIsInstance<ShapeLayer>().flatMap { layer ->
            layer.getShapeGroups().mapNotNull { group ->
                val shape = group.getFirstPath() ?: return@mapNotNull null
                val id = AiPathMaskRegistry.buildPathId(layer, shape)
                // The geometry payload comes from the attribute whose id ends in
                // "/attribute:geometry". With no such attribute, the payload is null and the kind
                // falls back to the shape type.
                val attribute = attributes.firstOrNull { candidate -> candidate.id == "$id/attribute:geometry" }
                // 3D layers produce non-editable summaries. Non-curve shapes such as rectangles
                // and ellipses default to closed.
                buildGeometrySummary(
                    id,
                    "layer:${layer.getLayerId()}",
                    "形状 ${shape.getId()}",
                    attribute?.value,
                    !layer.is3D(),
                    fallbackType = when (shape) {
                        is ShapeRectangle -> "RECTANGLE"
                        is CircleContent -> "ELLIPSE"
                        else -> "NATIVE"
                    },
                    fallbackClosed = if (shape is CurveShapeData) shape.getShapeData().isClosed else true
                )
            }
        }
        // Masks are resolved from the layer state's mask ids converted to Int. Ids that resolve to
        // null are dropped, and only the "layermask" category is kept.
        val masks = layers.flatMap { layer ->
            layer.getLayerState().maskStates
                .mapNotNull { state -> layer.getMask(state.id.toInt()) }
                .filter { it.getMaskCatagory() == "layermask" }
                .map { mask ->
                    val id = AiPathMaskRegistry.buildMaskId(layer, mask)
                    val attribute = attributes.firstOrNull { candidate -> candidate.id == "$id/attribute:geometry" }
                    // Closed falls back to the first keyframe's start shape. A missing keyframe or
                    // value gives false, and the kind stays NATIVE.
                    val fallbackClosed = ((mask.getShape().keyframes.firstOrNull() as com.airbnb.lottie.value.Keyframe<*>?)?.startValue as IShapeData?)?.isClosed == true
                    buildGeometrySummary(
                        id,
                        "layer:${layer.getLayerId()}",
                        "蒙版 ${mask.getId()}",
                        attribute?.value,
                        !layer.is3D(),
                        fallbackClosed = fallbackClosed
                    )
                }
        }
        // The pair holds paths first and masks second, matching the separate paths and masks
        // parameters of limitContext.
        return paths to masks
    }
}
