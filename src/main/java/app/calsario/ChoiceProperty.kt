/*
 * Turns a list of ChoiceItem entries into a layer panel: init registers each name with its
 * animatable target, and createControl maps a chosen name back to that item's editor screen.
 */
package app.calsario

import app.animation.valueeditor.BaseLayerPanel
import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import ui.viewstack.ViewStack

open class ChoiceProperty(
            private val editTitle: String,
            private val items: List<ChoiceItem>,
            layer: Layer,
            workspace: EditorView
) : BaseLayerPanel(workspace.currentActivity, layer, workspace) {

    init {
        items.forEach {
            addKeyValue(it.name, it.target)
        }
    }

    override fun createControl(text: String?, curTime: Double): ViewStack.Screen? {
        items.forEach {
            if(it.name == text) {
                // The first match wins, so when names repeat only the earliest item is ever
                // reached.
                return it.viewCallback.Func1(curTime) as ViewStack.Screen?
            }
        }
        return null
    }

    override fun getTitle2(): String {
        return editTitle
    }

}
