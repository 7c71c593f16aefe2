/*
 * Builds and applies AI-requested edits that add or remove a GlassSphereFilterLayer effect on
 * layers held directly by one composition scope, and lists the effects already there as summaries.
 * createEdit checks an AiEffectIntent, finds the layer and effect, and wraps them in an
 * EffectEdit. EffectEdit.apply checks the layer again before it changes the filter list. The
 * edit's action captures a snapshot, and calling the function it returns hands that snapshot to
 * restoreMembership to put the filters back. Every validation failure leaves through reject as a
 * MotionRejected carrying a short code.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.LottieComposition
import app.animation.animatable.AnimatableValue
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.AdjustmentLayer
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.model.layer.ExtrudableLayer
import com.airbnb.lottie.model.layer.ShapeLayer
import com.airbnb.lottie.model.layer.SolidLayer
import com.airbnb.lottie.model.layer.TextLayer
import com.airbnb.lottie.persist.AnimatableState
import com.airbnb.lottie.persist.PropertyItem

import app.anim.ScaledTimeEffect
import app.filter.FilterSpec.FilterPropertyItem
import app.filter.GlassSphereFilterLayer
import app.ui.language.LanguageUtils
import app.util2.ObjectSerializer

import layout.ae.ai.motion.AiProperty
import layout.ae.ai.motion.MotionRejected
import layout.ae.filters.AEColorFilterProperty
import layout.ae.filters.AEContinousIntFilterProperty
import layout.ae.filters.AEContiousInt2ArrayFilterProperty
import layout.ae.filters.AEContiousInt3ArrayFilterProperty

/**
 * Every layer check below compares against scope by identity, so a layer counts only while scope
 * still holds that exact object.
 */
internal class AiEffectEdits(
    private val composition: LottieComposition,
    private val scope: CompositionModel
) {
    /**
     * One pending add or remove of a single effect on one layer.
     */
    inner class EffectEdit(
        override val layer: Layer,
        private val effect: GlassSphereFilterLayer,
        private val operation: AiEffectOperation
    ) : AiPendingOperation {
        /**
         * The prefix depends on the operation and is followed by the effect's name in the current
         * language.
         */
        override val id = "${if (operation == AiEffectOperation.ADD) "添加特效 " else "删除特效 "}${effect.getProperty(LanguageUtils.getCurrentLanguage())}"
        /**
         * Read live from the effect, so a later change to its time range shows here.
         */
        override val range: Pair<Double, Double>
            get() = effect.startTime to effect.endTime
        /**
         * First property item of one of the four continuous int, color or int-array kinds, or null
         * when the effect has none.
         */
        private val targetItem = effect.propertyItems.firstOrNull {
            it.property is AEContinousIntFilterProperty || it.property is AEColorFilterProperty || it.property is AEContiousInt2ArrayFilterProperty || it.property is AEContiousInt3ArrayFilterProperty
        }
        /**
         * An ADD with such an item focuses on it through an attribute id built from the layer id,
         * the filter id and the item name; a REMOVE, or an effect without one, focuses on the
         * effect list.
         */
        override val owner = if (operation == AiEffectOperation.ADD && targetItem != null) AiPropertyFocus(layer, null, AiProperty.OPACITY, attributeId = "layer:${layer.getLayerId()}/attribute:effect:${effect.filterState.id}/${targetItem.name}")
        else AiPropertyFocus(
            layer,
            null,
            AiProperty.OPACITY,
            effectList = true
        )
        // Snapshots the filter list and the effect's properties so the edit can be undone later.
        override val action: () -> Unit
            get() { val base = layer.getFilters().toList(); val ranges = listOf(effect).map { filter -> FilterRange(filter, filter.startTime, filter.endTime, filter.propertyItems.map { PropertyBinding(layer, filter, it) }) }; return { restoreMembership(base, ranges) } }
        /**
         * Three parts joined by '#': the normalized layer state JSON, the filter ids in list
         * order, and one entry per edited filter holding its state JSON and its property items
         * sorted by name, so item order does not change the string.
         */
        override val title: String
            get() {
                return "${LayerJsonSerializer.normalizeJsonString(LayerJsonSerializer.toJson2(layer.getLayerState()))}#${layer.getFilters().joinToString(",") { it.filterState.id.toString() }}#${
                    editedFilters().joinToString("|") { filter ->
                        val keyNormalizer = LayerJsonSerializer; "${keyNormalizer.normalizeJsonString(keyNormalizer.toJson2(filter.filterState))}${filter.propertyItems.sortedWith(FilterPropertyComparator()).joinToString { "${it.name}:${keyNormalizer.normalizeJsonString(keyNormalizer.toJson2(it.animatable.state))}:${it.continuous}:${it.frameOffset}" }}"
                    }
                }"
            }
        /**
         * Editability is checked again because the layer may have left the scope or changed since
         * createEdit.
         */
        override fun apply() {
            requireEditable(layer)
            when (operation) {
                AiEffectOperation.ADD -> {
                    // A matching instance or filter id already on the layer means the add was
                    // already applied, so a second apply is refused instead of adding a duplicate.
                    if (layer.getFilters().any { it === effect || it.filterState.id == effect.filterState.id }) reject("effect_changed")
                    layer.addFilter(effect)
                }
                // Removal needs the exact instance; an equal filter with the same id is not
                // enough.
                AiEffectOperation.REMOVE -> if (layer.getFilters().any { it === effect }) layer.removeSpecialEffect(effect) else reject("effect_changed")
            }
        }
        // Current effect filters of the layer plus the edited one, one per filter id.
        private fun editedFilters(): List<GlassSphereFilterLayer> = (layer.getFilters().filterIsInstance<GlassSphereFilterLayer>() + effect).distinctBy { it.filterState.id }
        /**
         * Puts the effect back where it sat in base. Example: base [A, E, B] and current [A, B]
         * give baseIndex 1 and currentIndex -1, so nothing is removed and E is inserted at 1. Base
         * [A, B] and current [A, B, E] give baseIndex -1 and currentIndex 2, so E is removed and
         * not reinserted.
         */
        private fun restoreMembership(base: List<ScaledTimeEffect>, ranges: List<FilterRange>) {
            val baseIndex = base.indexOf(effect)
            val currentIndex = layer.getFilters().indexOf(effect)
            // The effect is removed only when it sits at a different index from the one it had in
            // base.
            if (currentIndex >= 0 && currentIndex != baseIndex) layer.removeSpecialEffect(effect)
            // Restores saved property states and time ranges before reinsertion, then recomputes
            // values at the layer's current progress.
            ranges.forEach { state ->
                state.properties.forEach { it.applyState() }
                state.filter.setTimeRange(state.start, state.end)
                state.filter.updateValues(layer.getCurrentProgress())
            }
            if (baseIndex >= 0 && layer.getFilters().none { it === effect }) layer.insertFilter(effect, baseIndex)
            // Any other change to the filter list since the snapshot, such as another filter added
            // or a new order, makes the lists differ and ends the restore with
            // IllegalStateException instead of MotionRejected.
            if (layer.getFilters() != base) throw IllegalStateException("effect_membership_restore_failed")
            // The modified flag and the change notices are sent only after the list matches base.
            layer.getLayerState().setModified(true)
            layer.notifyLayerChanged()
            layer.markChanged(true)
        }

        /**
         * Orders items by name alone; compareValues puts null names first.
         */
        private inner class FilterPropertyComparator : Comparator<FilterPropertyItem> {
            override fun compare(left: FilterPropertyItem, right: FilterPropertyItem): Int = compareValues(left.name, right.name)
        }
    }

    /**
     * Snapshot of one filter: its time range and a binding for each of its property items.
     */
    class FilterRange(val filter: GlassSphereFilterLayer, val start: Double, val end: Double, val properties: List<PropertyBinding>)

    /**
     * Captures serialized copies of an item's animatable state and of the matching PropertyItem at
     * construction; applyState writes them back onto the same objects.
     */
    class PropertyBinding(val layer: Layer, val filter: GlassSphereFilterLayer, val item: FilterPropertyItem) {
        /**
         * Throws IllegalStateException when filterState has no item with this name, so building
         * the snapshot fails before any edit.
         */
        val propertyItem = checkNotNull(filter.filterState.findPropertyItemByName(item.name))
        /**
         * Holds the JSON of the animatable state, not a map key.
         */
        val jsonKey = ObjectSerializer.toJson(item.animatable.state)
        val jsonValue = ObjectSerializer.toJson(propertyItem)
        val continuous = item.continuous
        val frameOffset = item.frameOffset

        fun applyState() {
            // Deserialized into the type that propertyItem reports; a fresh AnimatableValue is
            // built from it only so its keyframes can be taken.
            val state = ObjectSerializer.fromJsonType(jsonKey, propertyItem.jsonTypeOfAnimateState) as AnimatableState<Any>
            @Suppress("UNCHECKED_CAST")
            val value = state.createAnimatableValueWithState(layer.a) as AnimatableValue<Any, Any>
            @Suppress("UNCHECKED_CAST")
            val animatable = item.animatable as AnimatableValue<Any, Any>
            // Fields are copied onto the existing state object rather than replacing it, so the
            // item keeps its own animatable instance.
            val state2 = animatable.state
            state2.defaultValue = state.defaultValue
            state2.isAnimated = state.isAnimated
            state2.isContiousKeyframe = state.isContiousKeyframe
            state2.shortNameOfVForJson = state.shortNameOfVForJson
            state2.verion = state.verion
            animatable.updateKeyframes(value.keyframes)
            // Only the animated flag, the two frame offsets and the default value string are
            // restored from the saved PropertyItem.
            val savedProperty = ObjectSerializer.fromJson2(jsonValue, PropertyItem::class.java)
            propertyItem.run { isAnimated = savedProperty.isAnimated; fFrameOfSetAnimated = savedProperty.fFrameOfSetAnimated; frameOfSetAnimated = savedProperty.frameOfSetAnimated; defaultValueStr = savedProperty.defaultValueStr }
            item.continuous = continuous
            item.frameOffset = frameOffset
            state2.setModified(true)
            filter.filterState.setModified(true)
        }
    }

    /**
     * A null targets set means every layer held directly by scope; otherwise only ids of the form
     * "layer:<id>" that appear in it. A blank display name falls back to the resource id, and the
     * lazy sequence stops at 64 summaries in total across all layers.
     */
    fun summaries(targets: Set<String>?) = scope.getLayerList().asSequence().filter { layer -> layer.getContainerParent() === scope && (targets == null || "layer:${layer.getLayerId()}" in targets) }.filter(::supported).flatMap { layer -> layer.getFilters().asSequence().filterIsInstance<GlassSphereFilterLayer>().map { filter -> AiEffectSummary("layer:${layer.getLayerId()}/effect:${filter.filterState.id}", "layer:${layer.getLayerId()}", filter.resource.resId, filter.getProperty(LanguageUtils.getCurrentLanguage()).ifBlank { filter.resource.resId }, filter.startTime, filter.endTime) } }.take(64).toList()

    /**
     * Returns an edit without changing anything; only apply changes the layer.
     */
    fun createEdit(intent: AiEffectIntent): AiPendingOperation {
        if (!composition.isOpen() || !composition.isActiveOrContainer(scope)) reject("effect_target_removed")
        val layer: Layer
        val effect: GlassSphereFilterLayer
        when (intent.operation) {
            AiEffectOperation.ADD -> {
                // ADD needs a target and a catalog id and must not name an existing effect.
                if (intent.targetId == null || intent.catalogId == null || intent.effectId != null) reject("effect_invalid_parameters")
                // singleOrNull refuses both no match and more than one match on the id.
                layer = scope.getLayerList().singleOrNull { "layer:${it.getLayerId()}" == intent.targetId } ?: reject("effect_target_removed")
                requireEditable(layer)
                // A layer may hold at most 64 filters.
                if (layer.getFilters().size >= 64) reject("effect_limit")
                val frameDuration = composition.getFrameDuration()
                // Missing times default to the layer's in point and end time.
                val rawStart = intent.startMs ?: layer.getInPoint()
                val rawEnd = intent.endMs ?: layer.getEndTime()
                if (!frameDuration.isFinite() || frameDuration <= 0.0 || !rawStart.isFinite() || !rawEnd.isFinite() || rawStart < layer.getInPoint() || rawEnd > layer.getEndTime() || rawEnd <= rawStart) reject("effect_invalid_time")
                // Explicitly given times are snapped to the frame grid.
                val start = if (intent.startMs == null) rawStart else Math.round(rawStart / frameDuration) * frameDuration
                val end = if (intent.endMs == null) rawEnd else Math.round(rawEnd / frameDuration) * frameDuration
                // Snapping can push times outside the layer, hence this second check with a 0.001
                // tolerance. With a 40 ms frame, in point 1000, start 1000 and end 1010, the end
                // rounds to 1000, the span drops below one frame, and the edit is rejected.
                if (start < layer.getInPoint() - 0.001 || end > layer.getEndTime() + 0.001 || end - start < frameDuration - 0.001) reject("effect_invalid_time")
                val resource = AiEffectCatalog.loadResource(composition.e, intent.catalogId)
                // The new filter gets its range and default values here but stays off the layer
                // until apply.
                effect = GlassSphereFilterLayer(composition.e, layer, resource).also { it.setTimeRange(start, end); it.setDefaultValues() }
            }
            AiEffectOperation.REMOVE -> {
                // REMOVE takes only an effect id; any add-only field is refused.
                if (intent.effectId == null || intent.targetId != null || intent.catalogId != null || intent.startMs != null || intent.endMs != null) reject("effect_invalid_parameters")
                // Searches the filters of every layer in scope's list, and a duplicated effect id
                // is rejected like a missing one.
                val match = scope.getLayerList().flatMap { current -> current.getFilters().filterIsInstance<GlassSphereFilterLayer>().map { current to it } }.singleOrNull { (current, filter) -> "layer:${current.getLayerId()}/effect:${filter.filterState.id}" == intent.effectId }
                    ?: reject("effect_target_removed")
                layer = match.first
                effect = match.second
                requireEditable(layer)
            }
        }
        return EffectEdit(layer, effect, intent.operation)
    }

    /**
     * Shared by createEdit and apply, so both stages enforce the same rules.
     */
    private fun requireEditable(layer: Layer) {
        // The layer must still be in scope's list by identity, and scope must be its direct
        // container.
        if (!composition.isOpen() || !composition.isActiveOrContainer(scope) || scope.getLayerList().none { it === layer } || layer.getContainerParent() !== scope) reject("effect_target_removed")
        if (!supported(layer)) reject("effect_layer_not_supported")
        // Time-remapped layers, layers with a parent and layers whose getSpeed is not 1 are refused, and
        // so is any scope where some layer is not visible.
        if (layer.hasTimeEffects() || layer.isReversed() || layer.getSpeed() != 1f || !scope.allLayersVisible()) reject("unsupported_time_or_parent")
    }

    /**
     * Six layer kinds qualify, minus image layers flagged as music, and the layer must report 2D
     * effect support; because of the short-circuit, the cast to ExtrudableLayer runs only after
     * the kind checks pass.
     */
    private fun supported(layer: Layer) = (layer is TextLayer || layer is ShapeLayer || layer is SolidLayer || layer is ImageLayer || layer is CompositionModel || layer is AdjustmentLayer) && (layer !is ImageLayer || !layer.isMusicLayer()) && (layer as ExtrudableLayer).supports2DEffects()
    /**
     * Returning Nothing lets callers use it after ?: and in if statements without an else.
     */
    private fun reject(code: String): Nothing = throw MotionRejected(code)
}
