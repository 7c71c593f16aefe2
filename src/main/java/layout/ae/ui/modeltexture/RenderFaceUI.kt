/*
 * Shows a screen for choosing how a texture is applied to one face of a 3D model layer (front,
 * back or both) through three text views that act as mutually exclusive options. A click on an
 * unselected option updates the three selection flags, writes the new mode to the model and
 * records a FaceChangeAction in the editor's redoManager. The screen also observes the face's
 * material object, so each change notification re-reads the mode and updates the options.
 */
package layout.ae.ui.modeltexture

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import ui.viewstack.ViewStack

import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.persist.MaterialObject
import com.elrirel.R
import com.elrirel.utils.UserAction

import analytics.NotificationCenter

import app.data.Model3DLayer
import app.util2.ThreadPools

import callbacks.EditorView

class RenderFaceUI(context: Context, val faceIdx: Int, val model: Model3DLayer,
                val layer: Layer, val workspace: EditorView) : FrameLayout(context), ViewStack.Screen {
    /**
     * Fetched once at construction; it is both the key the observer is registered under and the
     * object every FaceChangeAction notifies about.
     */
    val materialObject = model.getMaterialObject(faceIdx)

    val onObjectChange = object : NotificationCenter.ObjectObserver {
        override fun onObjectNotification(`object`: Any?, params: Map<String, Any>) {
            // The refresh is posted through ThreadPools.runOnUiThread because it changes view
            // selection state.
            ThreadPools.runOnUiThread(fun() {
                refreshSelection();
            });
        }
    }

    val frontv: TextView
    val backtv: TextView
    val doubletv: TextView

    init {
        inflate(context, R.layout.material_render_face, this)
        findViewById<ImageView>(R.id.hide).setOnClickListener { view -> onHideClick(view) }
        frontv = findViewById(R.id.frontface)
        backtv = findViewById(R.id.backface)
        doubletv = findViewById(R.id.doubleface)
        // Runs only after the three views are found, since it sets their selection flags; it shows
        // the model's current mode before any click listener is attached.
        refreshSelection()
        frontv.setOnClickListener { view -> onFrontClick(view) }
        backtv.setOnClickListener { view -> onBackClick(view) }
        doubletv.setOnClickListener { view -> onDoubleClick(view) }
        // Registered after the views are set up; onDestroy must run to unregister it, or
        // notifications keep reaching this screen.
        NotificationCenter.observeObject(materialObject, onObjectChange)
    }

    private fun onHideClick(view: View) {
        workspace.getSettings().popUntil(this)
    }

    private fun onFrontClick(view: View) {
        // A click on the option already selected does nothing, so no undo entry is recorded for an
        // unchanged mode.
        if (!view.isSelected) {
            view.isSelected = true
            backtv.isSelected = false
            doubletv.isSelected = false
            // The previous mode is read before writing so the action can restore it; switching
            // from back to front records old 2 and new 1.
            val old = model.getTextureMode(faceIdx);
            model.setTextureMode(faceIdx, 1.toShort())
            workspace.redoManager.add(FaceChangeAction(materialObject, model, faceIdx, old, 1.toShort()))
        }
    }

    private fun onBackClick(view: View) {
        if (!view.isSelected) {
            view.isSelected = true
            frontv.isSelected = false
            doubletv.isSelected = false
            val old = model.getTextureMode(faceIdx);
            model.setTextureMode(faceIdx, 2.toShort())
            workspace.redoManager.add(FaceChangeAction(materialObject, model, faceIdx, old, 2.toShort()))
        }
    }
    private fun onDoubleClick(view: View) {
        if (!view.isSelected) {
            view.isSelected = true
            frontv.isSelected = false
            backtv.isSelected = false
            val old = model.getTextureMode(faceIdx);
            model.setTextureMode(faceIdx, 3.toShort())
            workspace.redoManager.add(FaceChangeAction(materialObject, model, faceIdx, old, 3.toShort()))
        }
    }

    override fun getView(): View {
        return this
    }

    override fun setActive(initAdd: Boolean) {

    }

    override fun getViewLayoutHeight(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun onResume() {

    }

    override fun onPause() {

    }

    /**
     * Pairs with the observeObject call in init.
     */
    override fun onDestroy() {
        NotificationCenter.removeObjectObserver(onObjectChange)
    }

    override fun getIdentifier(): Any? {
        return null
    }

    override fun isReadyToPop(): Boolean {
        return true
    }

    // texture mode: 1 = front face, 2 = back face, 3 = both faces
    fun refreshSelection() {
        val old = model.getTextureMode(faceIdx);
        frontv.isSelected = old == 1.toShort()
        backtv.isSelected = old == 2.toShort()
        doubletv.isSelected = old == 3.toShort()
    }

    /**
     * Unlike the click handlers, perform and undo also post an object change, and that
     * notification is what drives refreshSelection on any open screen observing the same material
     * object.
     */
    class FaceChangeAction(val materialObject: MaterialObject, val model: Model3DLayer, val faceIdx: Int,
    val old: Short, val newvalue: Short) : UserAction() {
        override fun perform() {
            model.setTextureMode(faceIdx, newvalue)
            NotificationCenter.postObjectChange(materialObject)
        }

        override fun undo() {
            model.setTextureMode(faceIdx, old)
            NotificationCenter.postObjectChange(materialObject)
        }

    }
}
