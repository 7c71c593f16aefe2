/*
 * A settings panel for the active composite's render properties, built from a view binding
 * inflated into this view. Its dithering and global antialiasing controls take their starting
 * values from the active composite and receive workspace.redoManager as their undoManage. The hide
 * button calls workspace.settings.pop().
 */
package layout.ae.ui.scene3d

import android.view.LayoutInflater
import android.view.View
import app.ui.binding.SceneRenderPropsBinding
import com.airbnb.lottie.model.layer.CompositionModel
import com.elrirel.utils.undos.ViewBaseImpl
import callbacks.EditorView

class SceneRenderPropsUI: ViewBaseImpl {
    val workspace: EditorView
    val activeComposite: CompositionModel
    val ff: SceneRenderPropsBinding

    constructor(workspace: EditorView) : super(workspace.currentActivity) {
        this.workspace = workspace
        // Captured once at construction, so the panel keeps working on this composite even if
        // another one becomes active later.
        activeComposite = workspace.composition.getActiveComposite()
        val li = LayoutInflater.from(context)
        ff = SceneRenderPropsBinding.inflate(li, this, true)
        ff.dithering.value = activeComposite.ec()
        ff.dithering.undoManage = workspace.redoManager
        ff.globalAntialiasing.value = activeComposite.kc()
        ff.globalAntialiasing.undoManage = workspace.redoManager
        ff.hideBt.setOnClickListener { onCloseClick(this@SceneRenderPropsUI, it) }
    }

    companion object {
        private fun onCloseClick(ui: SceneRenderPropsUI, view: View) {
            ui.workspace.settings.pop()
        }
    }
}
