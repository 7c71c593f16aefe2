/*
 * Routes AI layer edits to the editor: dispatched actions run in an edit transaction, and each
 * insert or removal refreshes the layer list.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.Layer
import layout.ae.ui.EditorActivity

/** Applies AI layer edits through the editor. */
internal class AiLayerController(private val editor: EditorActivity) : AiLayerCallback, ActionDispatcher {
	override fun dispatch(action: () -> Unit) {
		editor.editSession().runEditTransaction(action)
	}
	override fun onLayerInserted(layer: Layer, index: Int) {
		editor.layerManager.insertLayer(layer, index); editor.refreshLayers()
	}

	override fun onLayerRemoved(layer: Layer) {
		editor.layerManager.removeLayer(layer, false); editor.refreshLayers()
	}

	override fun clearPending() { editor.refreshLayers() }
	override fun createLayer(intent: AiLayerIntent): Layer = createBuilder().create(intent)
	/**
	 * A new factory is built per call, so it uses whichever composition the editor holds at that
	 * moment.
	 */
	private fun createBuilder() = LayerFactory(editor.composition)
}
