/*
 * Lets the user edit an image layer's black-border limit through one slider shown as a percentage
 * from 0 to 100, and records each finished drag as an undo step. The slider shows the layer value
 * times 100, so a limit of 0.25 shows as 25. An observer on the layer re-reads that value whenever
 * a change is posted for the layer, and it is removed again when the view is detached. Undo steps
 * are LayerValueAction objects that set the old or new limit and post a change, which also
 * refreshes any open slider for that layer.
 */
package layout.ae.ui.image

import android.content.Context
import android.widget.FrameLayout
import analytics.NotificationCenter
import callbacks.EditorView
import com.airbnb.lottie.model.layer.ImageLayer
import com.elrirel.R
import com.elrirel.utils.UserAction
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout
import layout.ae.ui.animationassistlayout.EditPropertySpec
import layout.ae.ui.animationassistlayout.ValueChangeListener

class RemoveNoiseAlphaUI(context: Context, val workspace: EditorView, val layer: ImageLayer) : FrameLayout(context) {

    val editOne : EditOnePropertiesLayout
    /**
     * Runs for each change posted for the layer, such as those from LayerValueAction perform or
     * undo, and re-reads the limit into the slider.
     */
    val onObjChange = object : NotificationCenter.ObjectObserver {
        override fun onObjectNotification(obj: Any?, para: Map<String, Any?>?) {
            editOne.setValue(layer.getBlackBorderLimit() * 100)
        }
    }

    init {
        val editProperties = EditPropertySpec(valueTag = null,
                "${context.getString(R.string.removeborder_threshold)}",
                unit = "%",
                isInt = false,
                absMin = 0f,
                absMax = 100f)

        editOne = EditOnePropertiesLayout(context, editProperties)
        editOne.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(editOne)
        editOne.setHideButtonVisible(true)
        editOne.setTitleVisible(true)

        // This registration pairs with the removal in onDetachedFromWindow, so the notification
        // center does not keep calling into a detached view.
        NotificationCenter.observeObject(layer, onObjChange)

        editOne.setValue(layer.getBlackBorderLimit() * 100)
        editOne.setiChangeListener(object : ValueChangeListener {
            // Holds the limit read when a drag begins, so that onDragEnd can build an undo step
            // from the old value to the new one.
            var startValue = 0f
            override fun onDragStart() {
                startValue = layer.getBlackBorderLimit()
            }

            override fun onValueChanged(newValue: Float) {
                // Writes to the layer while dragging but records no undo step and posts no change;
                // only onDragEnd adds an undo step.
                layer.setBlackBorderLimit(newValue)
            }

            override fun onDragEnd(newValue: Float) {
                layer.setBlackBorderLimit(newValue)
                // only record an undo step when the value actually changed
                if (newValue != startValue) {
                    workspace.redoManager.add(LayerValueAction(layer, startValue, newValue))
                }
            }

        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObjectObserver(onObjChange)
    }

    /**
     * Undo step that sets either value on the layer and posts a change for it, so onObjChange
     * updates the slider after redo or undo.
     */
    class LayerValueAction(val layer : ImageLayer, private val oldValue : Float, private val newValue : Float) : UserAction() {
        override fun perform() {
            layer.setBlackBorderLimit(newValue)
            NotificationCenter.postObjectChange(layer)
        }

        override fun undo() {
            layer.setBlackBorderLimit(oldValue)
            NotificationCenter.postObjectChange(layer)
        }
    }
}
