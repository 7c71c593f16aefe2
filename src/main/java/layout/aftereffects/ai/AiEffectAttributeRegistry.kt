/*
 * Builds animatable attributes for a layer's GlassSphereFilterLayer filters. Each attribute wraps
 * one filter property item's animatable value, with a codec chosen from the value and property
 * types and lambdas for flags, change marking, liveness, editor navigation, undo and animation
 * toggling. The animated state lives in two places: the FilterPropertyItem and the PropertyItem
 * found by name in the filter data. The helper methods write both places together so they stay in
 * step. Undo captures both through the Extra JSON, and restore writes the same fields back in the
 * same pairing.
 */
package layout.aftereffects.ai

import app.animation.animatable.AnimatableValue
import app.animation.animatable.IntArrayAnimatable
import app.animation.animatable.IntegerAnimatable
import app.animation.animatable.OpacityAnimatable
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.persist.PropertyItem
import app.calsario.SpecialEffectEditor
import app.filter.FilterSpec
import app.filter.GlassSphereFilterLayer
import app.filter.FilterSpec.FilterPropertyItem
import app.ui.language.LanguageUtils
import layout.ae.filters.AEContinousIntFilterProperty
import layout.ae.filters.AEContiousInt2ArrayFilterProperty
import layout.ae.filters.AEContiousInt3ArrayFilterProperty
import layout.ae.filters.AEFilterProperty
import layout.ae.ui.EditorActivity
import app.util2.ObjectSerializer
import ui.viewstack.ViewStack

internal object AiEffectAttributeRegistry {
    /**
     * Snapshots all five animation fields from both items into one JSON string, so a later
     * restoreState can put them back in one step. legacyFrame carries frameOfSetAnimated, which
     * setAnimatedFrame never writes.
     */
    fun serializeState(filterItem: FilterPropertyItem, item: PropertyItem): String {
        val json: String = ObjectSerializer.toJson(
            Extra(
                animated = filterItem.animated,
                frame = filterItem.frame,
                savedAnimated = item.isAnimated,
                savedFrame = item.fFrameOfSetAnimated,
                legacyFrame = item.frameOfSetAnimated
            )
        )
        return json
    }
    /**
     * Expects JSON produced by serializeState and writes each Extra field back to the field it was
     * read from.
     */
    fun restoreState(filterItem: FilterPropertyItem, item: PropertyItem, json: String) {
        val extra: Extra = ObjectSerializer.fromJson(json, Extra::class.java)
        filterItem.animated = extra.animated
        filterItem.frame = extra.frame
        item.isAnimated = extra.savedAnimated
        item.fFrameOfSetAnimated = extra.savedFrame
        item.frameOfSetAnimated = extra.legacyFrame
    }
    fun openFilterEditor(
        layer: Layer,
        filter: GlassSphereFilterLayer,
        property: AEFilterProperty,
        editor: EditorActivity
    ) {
        // The editor view is bound to the layer before its control screen is built, and the
        // property's localized name is used as the screen title.
        val editorView: SpecialEffectEditor = SpecialEffectEditor(
            editor.requireContext(),
            layer,
            filter,
            editor
        )
        editor.bindLayerView(editorView, layer)
        val lang: String = LanguageUtils.getCurrentLanguage()
        val newScreen: ViewStack.Screen? = editorView.createControl(
            property.getShowName(lang),
            layer.getEditingTime()
        )
        // A null screen from createControl leaves the view stack as it was.
        if (newScreen != null) {
            editor.getViewStack().push(newScreen)
        }
    }
    /**
     * Updates the filter item and the saved property item together so both agree on the animated
     * state and frame. frameOfSetAnimated is left untouched.
     */
    fun setAnimatedFrame(
        filterItem: FilterPropertyItem,
        item: PropertyItem,
        animated: Boolean,
        frame: Double
    ) {
        filterItem.animated = animated
        filterItem.frame = frame
        item.isAnimated = animated
        item.fFrameOfSetAnimated = frame
    }
    /**
     * Encodes the animated state as bit value 1. No other bit is ever set.
     */
    fun getAnimatedFlag(filterItem: FilterPropertyItem): Int {
        return if (filterItem.animated) 1 else 0
    }
    fun setAnimatedFlag(filterItem: FilterPropertyItem, item: PropertyItem, flags: Int) {
        // Only the low bit is read, so flags 3 gives animated = true and flags 2 gives false.
        val animated: Boolean = (flags and 1) != 0
        filterItem.animated = animated
        item.isAnimated = animated
    }
    /**
     * Flags the filter data as modified first, then notifies the layer that its effect data
     * changed.
     */
    fun markModified(filter: GlassSphereFilterLayer, layer: Layer) {
        filter.getFilterData().setModified(true)
        layer.onEffectDataChanged()
    }
    // True while the layer is in the scope, the filter on the layer and the item on the filter.
    fun isPropertyOf(
        scope: CompositionModel?,
        layer: Layer,
        filter: GlassSphereFilterLayer,
        filterItem: FilterPropertyItem
    ): Boolean {
        // Fails at once for a null scope or a closed composition. It also fails when the layer's
        // container parent is not this exact scope object.
        if (scope == null || !layer.getComposition().isOpen() || layer.getContainerParent() !== scope) {
            return false
        }
        val layers = scope.getLayerList()
        if (layers.isEmpty()) {
            return false
        }
        var found = false
        // Membership is tested by identity (===), so a different but equal layer object does not
        // count.
        for (other: Layer in layers) { if (other === layer) { found = true; break } }
        if (!found) {
            return false
        }
        val filters = layer.getFilters()
        if (filters.isEmpty()) {
            return false
        }
        var foundFilter = false
        // The filter is also matched by identity within the layer's own filter list.
        for (other in filters) { val iterator = other; if (iterator === filter) { foundFilter = true; break } }
        if (!foundFilter) {
            return false
        }
        val filterItems = filter.getPropertyItems()
        if (filterItems.isEmpty()) {
            return false
        }
        // Returns true only when this exact item object is still one of the filter's property
        // items.
        val itemsIterator = filterItems.iterator()
        while (itemsIterator.hasNext()) {
            val candidate: FilterPropertyItem = itemsIterator.next()
            if (candidate === filterItem) {
                return true
            }
        }
        return false
    }
    fun buildEffectAttributes(
        layer: Layer,
        scope: CompositionModel?
    ): List<AnimatedAttribute> {
        // Filters of any other type contribute no attributes.
        val filters: List<GlassSphereFilterLayer> = layer.getFilters().filterIsInstance<GlassSphereFilterLayer>()
        val out: MutableList<AnimatedAttribute> = mutableListOf()
        filters.forEach { filter: GlassSphereFilterLayer ->
            val items: List<FilterPropertyItem> = filter.getPropertyItems()
            out.addAll(
                items.mapNotNull { filterItem: FilterPropertyItem ->
                    val value: AnimatableValue<*, *> = filterItem.animatable ?: return@mapNotNull null
                    val property: AEFilterProperty = filterItem.property ?: return@mapNotNull null
                    val item: PropertyItem = filter.getFilterData().findPropertyItemByName(filterItem.name) ?: return@mapNotNull null

                    // An IntegerAnimatable always becomes a colour, whatever its property. An
                    // OpacityAnimatable with a continuous-int property becomes an integer 0–100
                    // "%" value. An IntArrayAnimatable becomes a 2- or 3-component vector to match
                    // its array property. Any other pairing, such as an IntArrayAnimatable with
                    // AEContinousIntFilterProperty, is dropped.
                    val spec: AttributeSpec = if (value is IntegerAnimatable) {
                        AttributeSpec.FACTORY.colorSpec()
                    } else if (value is OpacityAnimatable && property is AEContinousIntFilterProperty) {
                        AttributeSpec.FACTORY.scaledNumberSpec(0.0f, 100.0f, "%", integer = true)
                    } else if (value is IntArrayAnimatable && property is AEContiousInt2ArrayFilterProperty) {
                        AttributeSpec.FACTORY.vectorSpec(2, 0.0f, 100.0f)
                    } else if (value is IntArrayAnimatable && property is AEContiousInt3ArrayFilterProperty) {
                        AttributeSpec.FACTORY.vectorSpec(3, 0.0f, 100.0f)
                    } else {
                        return@mapNotNull null
                    }

                    // The id nests layer, filter data and item name. For example, layer id 5,
                    // filter data id "f" and item "radius" give
                    // "layer:5/attribute:effect:f/radius". The name is a fixed prefix plus the
                    // localized property name.
                    AnimatedAttribute(
                        layer = layer,
                        id = "layer:${layer.getLayerId()}/attribute:effect:${filter.getFilterData().id}/${filterItem.name}",
                        name = "特效 ${property.getShowName(LanguageUtils.getCurrentLanguage())}",
                        obj = value,
                        codec = spec,
                        flags = { getAnimatedFlag(filterItem) },
                        setFlags = { flags -> setAnimatedFlag(filterItem, item, flags) },
                        // bit 1 of the flags marks the property as animated
                        flag = 1,
                        changed = { markModified(filter, layer) },
                        alive = { isPropertyOf(scope, layer, filter, filterItem) },
                        navigation = { editor -> openFilterEditor(layer, filter, property, editor) },
                        auxiliary = UndoSnapshot(
                            capture = { serializeState(filterItem, item) },
                            restore = { json -> restoreState(filterItem, item, json) }
                        ),
                        onAnimated = { animated: Boolean, frame: Double ->
                            setAnimatedFrame(
                                filterItem,
                                item,
                                animated,
                                frame
                            )
                        },
                        supportsAnimation = property.supportAnimatable
                    )
                }
            )
        }
        // Attributes keep filter order, then item order within each filter.
        return out
    }
    /**
     * Undo payload for one item: the filter item's animated and frame, then the saved item's
     * isAnimated, fFrameOfSetAnimated and frameOfSetAnimated.
     */
    data class Extra(
        val animated: Boolean,
        val frame: Double,
        val savedAnimated: Boolean,
        val savedFrame: Double,
        val legacyFrame: Long
    )
}
