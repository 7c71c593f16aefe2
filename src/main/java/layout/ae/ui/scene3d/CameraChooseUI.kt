/*
 * Offers a choice between two camera kinds. The orth button calls createCamera(0) and the
 * perspective button calls createCamera(1) on the composition's scene; either one hands the new
 * camera to runOnFinish and then pops the settings stack back to this screen. The hide button pops
 * without calling runOnFinish, so no camera is created.
 */
package layout.ae.ui.scene3d

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import ui.viewstack.ViewStack
import app.camera2.Camera2
import com.elrirel.R
import app.callback.ActionCallback
import callbacks.EditorView

class CameraChooseUI(context: Context, val workspace: EditorView, val runOnFinish: ActionCallback<Camera2>) : FrameLayout(context), ViewStack.Screen {

    init {
        inflate(context, R.layout.camera_choose, this)
        val polygon = this

        findViewById<View>(R.id.hide_bt)
            .setOnClickListener { view -> onHideClick(polygon, view) }

        findViewById<View>(R.id.orth)
            .setOnClickListener { view -> onOrthClick(polygon, view) }
        findViewById<View>(R.id.perspective).setOnClickListener { view -> onPerspectiveClick(polygon, view) }
    }

    override fun isReadyToPop(): Boolean {
        return true
    }

    override fun onDestroy() {


    }

    override fun onPause() {

    }

    override fun getView(): View {
        return this
    }

    override fun getIdentifier(): Any? {
        return null
    }

    override fun onResume() {

    }

    override fun setActive(initAdd: Boolean) {

    }

    private fun onHideClick(ui: CameraChooseUI, view: View) {
        ui.workspace.settings.popUntil(ui)
    }

    /**
     * runOnFinish is called before popUntil. In CameraAddUI that callback adds the tile and
     * records the undo action.
     */
    private fun onOrthClick(ui: CameraChooseUI, view: View) {
        val camera = ui.workspace.composition.getScene3D().createCamera(0)
        ui.runOnFinish.doAction(camera)
        ui.workspace.settings.popUntil(ui)
    }

    private fun onPerspectiveClick(ui: CameraChooseUI, view: View) {
        val camera = ui.workspace.composition.getScene3D().createCamera(1)
        ui.runOnFinish.doAction(camera)
        ui.workspace.settings.popUntil(ui)
    }

    override fun getViewLayoutHeight(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

}
