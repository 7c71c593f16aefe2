/*
 * Picks one localized hint string for a layer in the AI editor by testing it against a fixed
 * priority list: audio-like image layers, Pure3DLayer, AdjustmentLayer with a positive ga(), 3D
 * layers, masks, editable paths, effects, then text, image, shape, solid and particle layers, with
 * the name hint as fallback. The first matching branch returns, so a layer fitting several cases
 * gets the earliest one. Several branches choose between a plain hint and a keys variant by
 * whether the layer has an adjust parent and an animated or non-static property. isUnlinked and
 * isSimpleParentPair decide variants that need the layer to stand alone directly under the root at
 * normal time.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.model.content.ShapeRectangle
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.AdjustmentLayer
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.airbnb.lottie.model.layer.ShapeLayer
import com.airbnb.lottie.model.layer.SolidLayer
import com.airbnb.lottie.model.layer.TextLayer
import com.elrirel.R

import app.particle.ParticleLayer

/**
 * Short locale-bound hint labels for layers in the AI editor.
 */
internal object AiEditorHints {
    fun resolveHint(
        layer: Layer,
        groups: AiGroupRegistry,
        effects: AiEffectEdits,
        scope: CompositionModel,
    ): String {
        // Checked first, so these image layers never reach the image or video hints further down;
        // only unlinked ones get the audio hint.
        if (layer is ImageLayer && layer.isMusicOrTimeStretched()) {
            return localizedString(
                layer,
                if (isUnlinked(layer)) R.string.ai_editor_hint_audio
                else R.string.ai_editor_hint_name,
            )
        }
        if (layer is Pure3DLayer) {
            // Models passing E() are preferred; when none pass, all of ga() is used, and any count
            // other than exactly one gives the select-model hint.
            val visibleModels = layer.ga().filter { it.E() }
            val model = visibleModels.ifEmpty { layer.ga().toList() }.singleOrNull()
                ?: return localizedString(layer, R.string.ai_editor_hint_select_model)
            val rotation = model.y()?.rotation
                ?: return localizedString(layer, R.string.ai_editor_hint_name)
            // The plain model hint needs no adjust parent and a rotation that is neither animating
            // nor non-static; anything else gives the keys variant.
            return localizedString(
                layer,
                if (layer.getAdjustParent() == null && !rotation.isAnimating && rotation.isStatic) R.string.ai_editor_hint_model
                else R.string.ai_editor_hint_model_keys,
            )
        }
        if (layer is AdjustmentLayer && layer.ga() > 0) {
            // The group hint needs a summarized group targeting "layer:<id>" with editable set; a
            // non-editable match falls back to the name hint.
            val localGroups = groups.summarize()
            return localizedString(
                layer,
                if (localGroups.any { it.targetId == "layer:${layer.getLayerId()}" && it.editable }) R.string.ai_editor_hint_group
                else R.string.ai_editor_hint_name,
            )
        }
        // Any remaining 3D layer gets the extrusion hint before masks, paths or effects are looked
        // at.
        if (layer.is3D()) {
            return localizedString(layer, R.string.ai_editor_hint_extrusion)
        }
        // Only masks whose type is "layermask" count, and ids with no entry from getMask are dropped.
        val maskIds = layer.getLayerState().maskStates.map { it.id.toInt() }
        val maskCount = maskIds.mapNotNull { maskId ->
            layer.getMask(maskId)
        }.count { it.getMaskCatagory() == "layermask" }
        // Two or more counted masks give the plural hint; masks on a layer where supportsMasks()
        // is false fall through to the later checks.
        if (maskCount > 0 && layer.supportsMasks()) {
            return localizedString(
                layer,
                if (maskCount == 1) R.string.ai_editor_hint_mask else R.string.ai_editor_hint_masks,
            )
        }
        if (layer is ShapeLayer) {
            val attributes = AiPathMaskRegistry.collectAttributes(layer, scope)
            // Needs codec type PATH and an id containing "/path:"; otherwise the shape layer goes
            // on to the effect checks and the shape hints.
            if (attributes.any { it.codec.type == "PATH" && it.id.contains("/path:") }) {
                return localizedString(layer, R.string.ai_editor_hint_path)
            }
        }
        // Effects are looked up only for this layer's own target id.
        val candidates = effects.summaries(setOf("layer:${layer.getLayerId()}"))
        if (candidates.isNotEmpty()) {
            val attributes = AiEffectAttributeRegistry.buildEffectAttributes(layer, scope)
            // Effects that still expose at least one attribute on this layer.
            val matched = candidates.filter { summary ->
                attributes.any {
                    // Summary ids are cut after their last colon, so e.g. summary "effect:7" on
                    // layer 3 matches attributes beginning "layer:3/attribute:effect:7/".
                    it.id.startsWith(
                        "layer:${layer.getLayerId()}/attribute:effect:${summary.id.substringAfterLast(":")}/",
                    )
                }
            }
            if (matched.size == 1) {
                return localizedString(
                    layer,
                    R.string.ai_editor_hint_effect,
                    matched.single().name,
                )
            }
            if (matched.isNotEmpty()) {
                return localizedString(
                    layer,
                    R.string.ai_editor_hint_effects,
                )
            }
            // When no candidate still has attributes on the layer, the hint suggests removal,
            // naming the effect only when there is a single candidate.
            return if (candidates.size == 1) {
                localizedString(
                    layer,
                    R.string.ai_editor_hint_remove_effect,
                    candidates.single().name,
                )
            } else {
                localizedString(
                    layer,
                    R.string.ai_editor_hint_remove_effects,
                )
            }
        }
        // Same plain-or-keys rule as for models, but on opacity.
        if (layer is TextLayer) {
            return localizedString(
                layer,
                if (layer.getAdjustParent() == null && !layer.isOpacityAnimated() && layer.f.getOpacity().isStatic) R.string.ai_editor_hint_text
                else R.string.ai_editor_hint_text_keys,
            )
        }
        if (layer is ImageLayer) {
            val asset = layer.getAudioResource()
            val resource = asset?.getResource()
            // Needs both asset and resource with isSpecialType(); unlinked ones get the video
            // hint, linked ones the image keys hint.
            if (asset != null && resource != null && resource.isSpecialType()) {
                return localizedString(
                    layer,
                    if (isUnlinked(layer)) R.string.ai_editor_hint_video
                    else R.string.ai_editor_hint_image_keys,
                )
            }
            return localizedString(
                layer,
                if (layer.getAdjustParent() == null && !layer.isScaleAnimated() && layer.f.getScale().isStatic) R.string.ai_editor_hint_image
                else R.string.ai_editor_hint_image_keys,
            )
        }
        (layer as? ShapeLayer)?.let { shapeLayer ->
            val hasRectangle = shapeLayer.getShapeGroups().any {
                // One shape group whose first path is a ShapeRectangle is enough for the rectangle
                // hint.
                it.getFirstPath() is ShapeRectangle
            }
            return localizedString(
                layer,
                if (hasRectangle) R.string.ai_editor_hint_rectangle
                else R.string.ai_editor_hint_shape,
            )
        }
        if (layer is SolidLayer) {
            return localizedString(layer, R.string.ai_editor_hint_solid)
        }
        if (layer is ParticleLayer) {
            return localizedString(layer, R.string.ai_editor_hint_particle)
        }
        // Layers of any other type end here with the name hint.
        return localizedString(layer, R.string.ai_editor_hint_name)
    }

    private fun localizedString(
        layer: Layer,
        resId: Int,
        vararg formatArgs: Any?,
    ): String {
        // Format arguments are spread into getString, so hints with a placeholder receive the
        // effect name.
        return layer.getComposition().e.getString(resId, *formatArgs)
    }

    /**
     * True only when the layer passes every check below and no other root layer points to it as
     * adjust parent or owner.
     */
    fun isUnlinked(layer: Layer): Boolean {
        // Any parent, second link, sub-layer state, missing end time or failed canMove/canTrim check means
        // the layer is treated as linked.
        if (!isSimpleParentPair(layer) || layer.getAdjustParent() != null ||
            layer.getOwnerLayer() != null || layer.getLayerState().asSubLayer ||
            layer.getLayerState().fEndTime == null || !layer.canMove() || !layer.canTrim()) {
            return false
        }
        // No other layer of the root composition may reference this one.
        return layer.getComposition().getRootModel().getLayerList().none {
            // Compared by identity, so only this exact layer object counts as referenced.
            it.getAdjustParent() === layer || it.getOwnerLayer() === layer
        }
    }

    /**
     * Needs direct placement in the root composition and, for both layer and root, no time
     * effects, no reversal and speed exactly 1.0f; e.g. a root speed of 1.5f fails it.
     */
    fun isSimpleParentPair(layer: Layer): Boolean {
        val root = layer.getComposition().getRootModel()
        return layer.getContainerParent() === root && !layer.hasTimeEffects() && !root.hasTimeEffects() && !layer.isReversed() && !root.isReversed() &&
            layer.getSpeed() == 1.0f && root.getSpeed() == 1.0f
    }
}
