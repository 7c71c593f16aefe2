/*
 * Shows three mutually exclusive toggles for a model part's material render face: 1 front, 2 back,
 * 3 both. Clicking an unselected toggle selects only that one and writes the value. It then marks
 * the part modified and the layer's resources dirty, and records a RenderFaceAction. An
 * object-change observer on the material re-syncs the toggles, so undo and redo, which post that
 * change, update an open screen too. onDestroy removes the observer.
 */
package layout.ae.ui.pure3d

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import analytics.NotificationCenter
import callbacks.EditorView
import app.util2.ThreadPools
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.ModelPart
import com.airbnb.lottie.persist.MaterialObject
import com.elrirel.R
import com.elrirel.utils.UserAction
import ui.viewstack.ViewStack

class PurePartRenderFaceUI(context: Context, val part: ModelPart, val layer : Layer, val workspace: EditorView)
    : FrameLayout(context), ViewStack.Screen {
    /**
     * Constructing the screen requires the part to have a material.
     */
    val materialObject = part.l0()!!
    val frontv: TextView
    val backtv: TextView
    val doubletv: TextView

    /**
     * Notifications may arrive off the main thread, so the toggles are refreshed on the UI thread.
     */
    val onObjectChange = NotificationCenter.ObjectObserver { _, _ ->
        ThreadPools.runOnUiThread({
            refreshFaceSelection()
        })
    }

    override fun getIdentifier() : Any? {
        return null
    }

    override fun getView(): View {
        return this
    }

    override fun getViewLayoutHeight(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun setActive(init: Boolean) {

    }

    override fun isReadyToPop(): Boolean {
        return true
    }

    init{
        // Inflation must come first for findViewById, and refreshFaceSelection needs all three
        // views bound.
        inflate(context, R.layout.material_render_face, this)
        val hideImage = findViewById<ImageView>(R.id.hide)
        hideImage.setOnClickListener{
            // Pops back to this screen rather than popping it.
            workspace.settingsStack.popUntil(this)
        }
        frontv = findViewById(R.id.frontface)
        backtv = findViewById(R.id.backface)
        doubletv = findViewById(R.id.doubleface)
        refreshFaceSelection()
        frontv.setOnClickListener { view ->
            if(!view.isSelected) {
                view.isSelected = true
                backtv.isSelected = false
                doubletv.isSelected = false
                // Read before writing so undo restores it, e.g. switching from back (2) to front
                // records old 2, new 1.
                val oldRender = materialObject.getRenderFace()
                materialObject.setRenderFace(1)
                updateMaterial()
                workspace.getRedoManager().add(RenderFaceAction(materialObject, part, oldRender, 1))
            }
        }
        backtv.setOnClickListener { view ->
            if(!view.isSelected) {
                view.isSelected = true
                frontv.isSelected = false
                doubletv.isSelected = false
                val oldRender = materialObject.getRenderFace()
                materialObject.setRenderFace(2)
                updateMaterial()
                workspace.getRedoManager().add(RenderFaceAction(materialObject, part, oldRender, 2))
            }
        }
        doubletv.setOnClickListener { view ->
            if(!view.isSelected){
                view.isSelected = true
                frontv.isSelected = false
                backtv.isSelected = false
                val oldRender = materialObject.getRenderFace()
                materialObject.setRenderFace(3)
                updateMaterial()
                workspace.getRedoManager().add(RenderFaceAction(materialObject, part, oldRender, 3))
            }
        }
        NotificationCenter.observeObject(materialObject, onObjectChange)
    }

    private fun updateMaterial(){
        // The click path posts no object-change notification; the toggles were already set
        // directly above.
        part.r0()!!.setModified(true)
        layer.setResourcesDirty(true)
    }

    override fun onDestroy() {
        NotificationCenter.removeObjectObserver(onObjectChange)
    }

    private fun refreshFaceSelection(){
        // 1 = front face, 2 = back face, 3 = both faces
        val rf = materialObject.getRenderFace()
        frontv.isSelected = rf == 1.toShort()
        backtv.isSelected = rf == 2.toShort()
        doubletv.isSelected = rf == 3.toShort()
    }

    /**
     * Stores both values so perform and undo can each set theirs. Unlike the click path, it marks
     * the layer changed instead of setting resources dirty.
     */
    class RenderFaceAction(private val materialObject: MaterialObject, private val part : ModelPart, private val old : Short, private val newvalue : Short) : UserAction(){
        override fun perform() {
            materialObject.setRenderFace(newvalue)
            // Posting the change lets any open PurePartRenderFaceUI for this material redraw its
            // toggles.
            NotificationCenter.postObjectChange(materialObject)
            part.r0()!!.setModified(true)
            part.m0().n().markChanged(true)
        }

        override fun undo() {
            materialObject.setRenderFace(old)
            part.r0()!!.setModified(true)
            part.m0().n().markChanged(true)
            NotificationCenter.postObjectChange(materialObject)
        }
    }

}
