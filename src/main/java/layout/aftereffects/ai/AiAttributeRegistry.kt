package layout.aftereffects.ai

import app.particle.ParticleLayer
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.TextLayer
import layout.ae.ai.SceneAttributes
import layout.ae.ui.EditorActivity
import app.animation.valueeditor.BaseLayerPanel

/**
 * Every attribute the AI may read and edit in one scope: the per-layer registries for each layer
 * of the scope, and, in the root editor, the scene and project attributes. The list is built anew
 * on each call, so it always reflects the layers and models present now.
 */
internal class AiAttributeRegistry @JvmOverloads constructor(
    private val composition: LottieComposition,
    private val editor: EditorActivity? = null,
    private val scope: CompositionModel = composition.getRootModel(),
) {
    fun entries(): List<AnimatedAttribute> {
        val result = ArrayList<AnimatedAttribute>()
        for (layer in scope.getLayerList().toList()) {
            // An attribute stays usable only while its layer is still in this scope.
            val alive = { composition.isOpen() && composition.isActiveOrContainer(scope) && scope.getLayerList().any { it === layer } }
            result += layerAttributes(layer, alive)
        }
        if (composition.isActiveComposite(scope)) {
            result += SceneAttributes.buildAttributes(composition)
            result += EditorAttributes.buildAttributes(composition, editor)
        }
        return result
    }

    fun find(id: String): AnimatedAttribute? = entries().firstOrNull { it.id == id }

    fun findAttribute(id: String): AnimatedAttribute? = find(id)

    private fun layerAttributes(layer: Layer, alive: () -> Boolean): List<AnimatedAttribute> {
        val list = ArrayList<AnimatedAttribute>()
        list += AiMediaAttributeRegistry.buildAttributes(layer, alive)
        list += LayerBlendAttributes.buildAttributes(layer, alive)
        list += PerspectiveAttributes.buildAttributes(layer, alive)
        list += AiEffectAttributeRegistry.buildEffectAttributes(layer, scope)
        list += AiRibbonAttributeRegistry.collect(layer, alive)
        list += AiSpatialTextAttributeRegistry.attributeEntries(layer, alive)
        list += PropertyListBuilder.buildPropertyList(layer, alive)
        list += AiPathMaskRegistry.collectAttributes(layer, scope)
        if (layer is TextLayer) {
            list += TextMotionAttributes.collect(layer, alive)
        }
        if (layer is ParticleLayer) {
            list += AiParticleAttributeRegistry.createParticleAttributes(layer)
            list += AiParticleExtraAttributes.buildParticleControls(layer, alive)
        }
        return list
    }

    companion object {
        /**
         * Opens [panel] for [layer] in the editor and shows the control of the property named by
         * [keyRes] at the start of the layer's keyframe range.
         */
        fun openPanel(editor: EditorActivity, layer: Layer, panel: BaseLayerPanel, keyRes: Int) {
            editor.bindLayerView(panel, layer)
            panel.createControl(editor.getString(keyRes), layer.getEditingTime())?.let { editor.getSettings().push(it) }
        }
    }
}
