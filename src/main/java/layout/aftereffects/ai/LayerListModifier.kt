/*
 * Forwards layer changes to a composition model and keeps the editor's layer panel in step. Both
 * callbacks run in one order: clear the panel selection, hand the layers to scope, update the
 * panel entry for each layer, then notify the editor.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.CompositionModel
import layout.ae.ui.EditorActivity

/**
 * [LayerChangeListener] that applies incoming layer changes to [scope] and mirrors
 * them into the editor's layer panel.
 */
class LayerListModifier @JvmOverloads constructor(
  private val editor: EditorActivity,
  private val scope: CompositionModel = editor.composition.getRootModel(),
) : LayerChangeListener {

  override fun onLayersChanged(layers: List<Layer>) {
    editor.layerPanel.clearContentSelection()

    scope.zd(layers)
    for (i in layers) editor.layerPanel.removeLayerFromLayerListData(i)

    // Notification comes last, after both the model and the panel list have changed.
    editor.notifyLayersChanged()
  }

  override fun onLayerInserted(layers: List<Layer>, position: Int) {
    editor.layerPanel.clearContentSelection()

    scope.ed(layers, position)
    for (layer in layers) editor.layerPanel.restoreLayerToLayerListData(layer, false)

    editor.notifyLayersChanged()
  }
}
