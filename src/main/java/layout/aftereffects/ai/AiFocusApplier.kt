/*
 * Opens the matching editor for an AiPropertyFocus in two phases. applyFocus checks the focus
 * against the live composition and selects its layer. It then snapshots the view, composition,
 * selection version, top screen and time, and defers applyFocusIfCurrent through postAction. That
 * check repeats against each snapshot and stops on any change or while the AI input panel shows.
 * applyFocusTarget then takes the first matching route: a dispatched code, a mask, path, attribute
 * or timeline editor, or a transform property control pushed onto the view stack.
 */
package layout.aftereffects.ai

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.view.isVisible
import app.anim.LayerSelection
import app.calsario.Layer3DVaryModel
import app.calsario.MaskPropertiesLayer
import app.calsario.ShapeLayerEditor
import app.calsario.Transform3DEditor
import app.calsario.VaryPropertyController
import animation.ActionDispatcher
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.content.ShapeContent
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.airbnb.lottie.model.layer.ShapeLayer
import com.elrirel.R
import cutout.LayerToolsPanel
import layout.ae.ai.motion.AiProperty
import layout.ae.ui.EditorActivity
import app.util2.ListenerCenter
import ui.viewstack.ViewStack

internal object AiFocusApplier {
    @JvmStatic
    fun applyFocus(editor: EditorActivity, focus: AiPropertyFocus) {
        editor.closeTransientPanels()
        val composition = editor.composition ?: return
        val model = composition.getRootModel()
        val currentTime = composition.getCurrentTime()
        // Kept only when has3DLayers() is true; otherwise null, so pure3dRootFocus below is false.
        val currentThreeDScene = model.Ic().takeIf { composition.has3DLayers() }
        // A root focus needs an attributeId, and focus.layer must be that very object (identity,
        // not equals).
        val pure3dRootFocus = focus.attributeId != null && currentThreeDScene === focus.layer
        // A normal layer is focused only while it is still in the composition's layer list.
        if (!pure3dRootFocus && model.xc().none { it === focus.layer }) return
        // A root 3D focus leaves the selection alone, and the single-selection check later is
        // skipped for it.
        if (!pure3dRootFocus) editor.selectLayer(focus.layer)
        val editorView = editor.view ?: return
        // Read after selectLayer, so only selection changes made after this point cancel the
        // posted work.
        val selectionVersion = LayerSelection.instance.version
        val topScreen = editor.viewStack().topScreen
        postAction {
            applyFocusIfCurrent(
                editor, editorView, composition, selectionVersion, pure3dRootFocus,
                focus, topScreen, currentTime, model,
            )
        }
    }

    private fun applyFocusIfCurrent(
        editor: EditorActivity,
        editorView: View,
        composition: LottieComposition,
        selectionVersion: Long,
        pure3dRootFocus: Boolean,
        focus: AiPropertyFocus,
        topScreen: ViewStack.Screen?,
        currentTime: Long,
        model: CompositionModel,
    ) {
        val selection = LayerSelection.instance
        // The identity checks mean a recreated view or a swapped composition cancels the focus, as
        // does a detached editor; the selection must still be exactly the one layer selected
        // earlier.
        if (!editor.isAdded || editor.view !== editorView ||
            editor.composition !== composition || selection.version != selectionVersion ||
            !pure3dRootFocus && selection.getSelectedLayers().singleOrNull() !== focus.layer
        ) return
        // Skip when the screen, the time or the layer list changed since the focus was posted.
        if (editor.viewStack().topScreen !== topScreen || composition.getCurrentTime() != currentTime ||
            !pure3dRootFocus &&
            model.xc()
                .none { it === focus.layer }
        ) return
        if (pure3dRootFocus && model.Ic() !== focus.layer) return
        // The return inside let exits applyFocusIfCurrent, so nothing opens while the AI input
        // panel is visible.
        editorView.findViewById<View>(R.id.ai_input_panel)?.takeIf { it.isVisible }?.let { return }
        if (focus.model == null) return applyFocusTarget(editor, focus)
        // With a model, the layer must be a Pure3DLayer and ba(focus.model) must return true;
        // otherwise nothing opens.
        val sceneLayer = focus.layer as? Pure3DLayer ?: return
        if (sceneLayer.ba(focus.model)) applyFocusTarget(editor, focus)
    }

    private fun applyFocusTarget(editor: EditorActivity, focus: AiPropertyFocus) {
        // Routes are tried in order and the first match wins: a focus that is both dismissed and
        // locked dispatches 111, and one with both maskId and pathId opens only the mask editor.
        if (focus.isDismissed || focus.isLocked) {
            ActionDispatcher.instance.dispatch(
                focus.layer,
                if (focus.isDismissed) 111 else 103,
            )
            return
        }
        if (focus.isRemoved) return ActionDispatcher.instance
            .dispatch(focus.layer, 104)
        if (focus.maskId != null) {
            // An unknown maskId silently ends here.
            val mask = focus.layer.getMask(focus.maskId) ?: return
            val editor2 = MaskPropertiesLayer(
                editor.requireContext(), mask.getMaskCatagory(), editor.videoEditView,
                focus.layer, mask.getId(),
            )
            AiAttributeRegistry.binder.bindModel(editor, focus.layer, editor2, R.string.path)
            return
        }
        if (focus.pathId != null) {
            val shapeLayer = focus.layer as? ShapeLayer ?: return
            val content = shapeLayer.nc(focus.pathId) as ShapeContent? ?: return
            val editor2 = ShapeLayerEditor(editor.requireContext(), editor.videoEditView, shapeLayer, content)
            AiAttributeRegistry.binder.bindModel(editor, shapeLayer, editor2, R.string.path)
            return
        }
        if (focus.attributeId != null) {
            // A new registry is built from the layer's composition on each call.
            val registry = AiAttributeRegistry(focus.layer.composition)
            val attribute = registry.findAttribute(focus.attributeId) ?: return
            // An attribute's navigation callback, when present, replaces the value editor.
            attribute.navigation?.let { return it(editor) }
            return AiAttributePropertyEditor.openValueEditor(editor, attribute)
        }
        if (focus.timeline != null) {
            return AiTimelineOperator(editor, focus.layer).perform(focus.timeline)
        }
        focus.model?.let {
            (focus.layer as? Pure3DLayer)?.ka(it)
        }
        // A model focus uses Transform3DEditor with model.y(), which must be non-null or this
        // throws; otherwise the layer's is3D() picks the 3D or the plain controller.
        val editor2 =
            if (focus.model != null) Transform3DEditor(
                editor,
                focus.layer,
                focus.model.y()!!,
            )
            else if (focus.layer.is3D()) Layer3DVaryModel(
                editor.requireActivity(),
                focus.layer,
                editor,
            )
            else VaryPropertyController(editor.requireContext(), focus.layer, editor.videoEditView)
        // The editor is shown before the control is made; if createControl returns null, nothing
        // is pushed.
        editor.showPropertyEditor(editor2, focus.layer)
        val control = editor2.createControl(
            editor.getString(
                when (focus.property) {
                    AiProperty.POSITION -> R.string.location
                    AiProperty.SCALE -> R.string.animation_scale
                    AiProperty.ROTATION -> R.string.rotate
                    AiProperty.OPACITY -> R.string.opaque
                },
            ),
            focus.layer.getEditingTime(),
        ) ?: return
        editor.viewStack().push(control)
    }

    // Posts through the shared handler first, then once more on the main looper.
    fun postAction(action: () -> Unit) {
        // Handler messages run in order, so the action runs after work already queued on the
        // shared handler when this was called.
        ListenerCenter.instance.handler.post {
            Handler(Looper.getMainLooper()).post(action)
        }
    }

    class AiTimelineOperator(editor: EditorActivity, layer: Layer) :
        LayerToolsPanel(layer, editor, editor.requireContext()) {
        fun perform(operation: AiTimelineOperation) {
            // TRIM opens the time adjustment; every other operation moves the layer start.
            if (operation == AiTimelineOperation.TRIM) showTimeAdjust() else moveLayerStart()
        }
    }
}
