/*
 * A full-height view stack screen that offers three kinds of light for the composition's 3D scene.
 * Each option handler asks scene3d for a light, stores it in light, calls workspace.settings.pop()
 * and then passes the light to runOnFinish. The hide button leaves through popUntil instead, so
 * runOnFinish is not called and light stays null. When the scene has an image light, only two
 * options are wired.
 */
package layout.ae.ui.scene3d

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import callbacks.EditorView
import dratetec.BaseLight
import com.airbnb.lottie.model.layer.Scene3DLayer
import com.elrirel.R
import app.callback.ActionCallback
import ui.viewstack.ViewStack

class LightsChooseUI: FrameLayout, ViewStack.Screen {

    val workspace: EditorView
    val runOnFinish:ActionCallback<BaseLight>
    /**
     * Null until an option is picked; each handler sets it before it is passed to runOnFinish.
     */
    var light: BaseLight?
    constructor(context: Context,workspace: EditorView,runOnFinish:ActionCallback<BaseLight>) : super(context) {
        this.workspace = workspace
        this.runOnFinish = runOnFinish
        light = null
        inflate(context, R.layout.light_choose, this)

        findViewById<View>(R.id.hide_bt).setOnClickListener { v: View? -> workspace.settings.popUntil(this) }
        val scene3d = workspace.videoEditView.composition.getScene3D()

        val sun = findViewById<View>(R.id.sun)
        // The sun option is hidden when the scene has an image light, so it cannot be picked from
        // this screen in that state.
        if(scene3d.hasImageLight()){
            sun.visibility = View.GONE
        } else{
            sun.setOnClickListener { chooseSunLight(this@LightsChooseUI, scene3d, workspace, runOnFinish,it) }
        }

        findViewById<View>(R.id.spot).setOnClickListener {
            chooseSpotLight(
                this@LightsChooseUI,
                scene3d,
                workspace,
                runOnFinish,
                it
            )
        }
        findViewById<View>(R.id.point).setOnClickListener {
            choosePointLight(
                this@LightsChooseUI,
                scene3d,
                workspace,
                runOnFinish,
                it
            )
        }
    }

    override fun onPause() {

    }

    override fun setActive(initAdd: Boolean) {

    }

    override fun onDestroy() {

    }

    override fun getIdentifier(): Any? {
        return null
    }

    override fun getView(): View {
        return this
    }

    override fun getViewLayoutHeight(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun isReadyToPop(): Boolean {
        return true
    }

    override fun onResume() {

    }

    /**
     * Each handler receives the screen and its dependencies as parameters. The same order of steps
     * applies to all three: store the light, pop, then call runOnFinish, so the callback runs
     * after pop() has returned.
     */
    companion object {
        private fun chooseSunLight(
            ui: LightsChooseUI, scene3d: Scene3DLayer,
            workspace: EditorView, runOnFinish: ActionCallback<BaseLight>,v: View
        ) {
            ui.light = scene3d.getOrCreateEnvironmentLight()
            workspace.settings.pop()
            runOnFinish.doAction(ui.light)
        }


        private fun chooseSpotLight(
            ui: LightsChooseUI, scene3d: Scene3DLayer,
            workspace: EditorView, runOnFinish: ActionCallback<BaseLight>,v: View
        ) {
            ui.light = scene3d.createPointLight()
            workspace.settings.pop()
            runOnFinish.doAction(ui.light)
        }

        private fun choosePointLight(
            ui: LightsChooseUI, scene3d: Scene3DLayer,
            workspace: EditorView, runOnFinish: ActionCallback<BaseLight>,v: View
        ) {
            ui.light = scene3d.createDirectionalLight()
            workspace.settings.pop()
            runOnFinish.doAction(ui.light)
        }
    }
}
