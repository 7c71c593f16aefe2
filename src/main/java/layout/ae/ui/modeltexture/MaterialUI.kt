/*
 * Implements a settings screen for one face of a 3D model layer, with three mutually exclusive
 * groups of labels: material type (0, 1 or 2), single- or two-sided rendering, and transparency
 * mode (auto, opaque or transparent). A click on an unselected label changes the model at once,
 * moves the selection within its group and adds a UserAction to the workspace redo manager. Redo
 * and undo of those actions rewrite the model and post a change for the face's MaterialObject. The
 * screen's observer then redraws the selection on the UI thread. The observer is registered at the
 * end of init and removed in onDestroy.
 */
package layout.ae.ui.modeltexture

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.data.Model3DLayer
import app.render.MaterialConstants
import analytics.NotificationCenter
import app.util2.ThreadPools
import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.persist.MaterialObject
import com.elrirel.R
import com.elrirel.utils.UserAction
import ui.viewstack.ViewStack

class MaterialUI(context: Context,
                 val faceIdx:Int,
                 val model: Model3DLayer,
                 val layer: Layer,
                 val workspace:EditorView): FrameLayout(context), ViewStack.Screen {
    /**
     * Fetched once for faceIdx, so notifications are matched against this one object for the
     * screen's lifetime.
     */
    val materialObject = model.getMaterialObject(faceIdx)
    /**
     * Posts may come from any thread, so the refresh is moved to the UI thread before it touches
     * the views.
     */
    val onObjectChange = object: NotificationCenter.ObjectObserver {
        override fun onObjectNotification(obj: Any, para: Map<String, Any?>?) {
            ThreadPools.runOnUiThread { refreshSelection() }
        }
    }
    lateinit var defaultrender: TextView
        private set
    lateinit var twosiderender: TextView
        private set
    lateinit var autotv: TextView
        private set
    lateinit var opaquetv: TextView
        private set
    lateinit var transtv: TextView
        private set
    lateinit var transp_default:TextView
        private set
    lateinit var transp_twopassoneside:TextView
        private set
    lateinit var transp_twopasstwoside:TextView
        private set

    init {
        // Inflates the layout into this frame, so every findViewById below depends on this call
        // coming first.
        inflate(context, R.layout.material_type, this)
        findViewById<ImageView>(R.id.hide).setOnClickListener {
            workspace.settings.popUntil(this)
        }

        autotv = findViewById<TextView>(R.id.auto)
        opaquetv = findViewById<TextView>(R.id.opaque)
        transtv = findViewById<TextView>(R.id.transparent)
        // The ids auto2, opaque2 and transparent2 hold the transparency-mode labels, not the
        // material-type ones.
        transp_default = findViewById<TextView>(R.id.auto2)
        transp_twopassoneside = findViewById<TextView>(R.id.opaque2)
        transp_twopasstwoside = findViewById<TextView>(R.id.transparent2)

        autotv.setOnClickListener {
            // Clicking a label that is already selected does nothing, so repeated taps add no
            // duplicate undo entries.
            if(!autotv.isSelected) {
                // The old type is read before the model is changed, so the action can restore it
                // on undo.
                val j0 = model.getMaterialType(faceIdx,false)
                autotv.isSelected = true
                model.setMaterialType(faceIdx,0)
                opaquetv.isSelected = false
                transtv.isSelected = false
                // The model already holds type 0 at this point; the action records 0 as new and j0
                // as old for later redo and undo.
                workspace.redoManager.add(SetMaterialTypeAction(materialObject,faceIdx,model,0,j0))
            }
        }
        opaquetv.setOnClickListener {
            if(!opaquetv.isSelected) {
                val j0 = model.getMaterialType(faceIdx,false)
                opaquetv.isSelected = true
                model.setMaterialType(faceIdx,1)
                autotv.isSelected = false
                transtv.isSelected = false
                workspace.redoManager.add(SetMaterialTypeAction(materialObject,faceIdx,model,1,j0))
            }
        }
        transtv.setOnClickListener {
            if(!transtv.isSelected) {
                val j0 = model.getMaterialType(faceIdx,false)
                transtv.isSelected = true
                model.setMaterialType(faceIdx,2)
                autotv.isSelected = false
                opaquetv.isSelected = false
                workspace.redoManager.add(SetMaterialTypeAction(materialObject,faceIdx,model,2,j0))
            }
        }

        defaultrender = findViewById<TextView>(R.id.defaultrender)
        twosiderender = findViewById<TextView>(R.id.twosiderender)
        // Only the new flag is stored in the action, because the guard means the previous state
        // was the opposite one.
        defaultrender.setOnClickListener {
            if(!defaultrender.isSelected) {
                defaultrender.isSelected = true
                twosiderender.isSelected = false
                model.setTwoSideRender(faceIdx,false)
                workspace.redoManager.add(SetTwoSideRenderAction(materialObject,faceIdx,model,false))
            }
        }
        twosiderender.setOnClickListener {
            if(!twosiderender.isSelected) {
                twosiderender.isSelected = true
                defaultrender.isSelected = false
                model.setTwoSideRender(faceIdx,true)
                workspace.redoManager.add(SetTwoSideRenderAction(materialObject,faceIdx,model,true))
            }
        }

        transp_default.setOnClickListener {
            if(!transp_default.isSelected) {
                transp_default.isSelected = true
                transp_twopasstwoside.isSelected = false
                transp_twopassoneside.isSelected = false
                // The previous mode is captured before the write so undo can put it back.
                val x0=model.getTransparencyMode3(faceIdx)
                model.setTransparencyMode(faceIdx, MaterialConstants.modeAuto)
                workspace.redoManager.add(SetTransparencyModeAction(materialObject,faceIdx,model,MaterialConstants.modeAuto,x0))
            }
        }
        transp_twopassoneside.setOnClickListener {
            if(!transp_twopassoneside.isSelected) {
                transp_twopassoneside.isSelected = true
                transp_twopasstwoside.isSelected = false
                transp_default.isSelected = false
                val x0=model.getTransparencyMode3(faceIdx)
                model.setTransparencyMode(faceIdx, MaterialConstants.modeOpaque)
                workspace.redoManager.add(SetTransparencyModeAction(materialObject,faceIdx,model,MaterialConstants.modeOpaque,x0))
            }
        }
        transp_twopasstwoside.setOnClickListener {
            if(!transp_twopasstwoside.isSelected) {
                transp_twopasstwoside.isSelected = true
                transp_twopassoneside.isSelected = false
                transp_default.isSelected = false
                val x0=model.getTransparencyMode3(faceIdx)
                model.setTransparencyMode(faceIdx, MaterialConstants.modeTransparent)
                workspace.redoManager.add(SetTransparencyModeAction(materialObject,faceIdx,model,MaterialConstants.modeTransparent,x0))
            }
        }
        // Syncs all three groups with the material's current values before any click or
        // notification.
        refreshSelection()

        // Registered last, after every view it refreshes has been found.
        NotificationCenter.observeObject(materialObject,onObjectChange)
    }

    private fun refreshSelection(){
        // A material type other than 0, 1 or 2 leaves all three type labels unselected.
        if(materialObject.materialType==0) autotv.isSelected = true else autotv.isSelected = false
        opaquetv.isSelected = materialObject.materialType==1
        transtv.isSelected = materialObject.materialType==2
        if(materialObject.state.useTwoSideRender) {
            twosiderender.isSelected = true
            defaultrender.isSelected  = false
        }else{
            twosiderender.isSelected = false
            defaultrender.isSelected  = true
        }
        // Any mode that is neither transparent nor opaque selects the default label, modeAuto
        // included.
        if(materialObject.transparencyMode== MaterialConstants.modeTransparent) {
            transp_twopasstwoside.isSelected = true
            transp_twopassoneside.isSelected = false
            transp_default.isSelected = false
        }else if(materialObject.transparencyMode== MaterialConstants.modeOpaque) {
            transp_twopasstwoside.isSelected = false
            transp_twopassoneside.isSelected = true
            transp_default.isSelected = false
        }else{
            transp_twopasstwoside.isSelected = false
            transp_twopassoneside.isSelected = false
            transp_default.isSelected = true
        }
    }

    /**
     * Example: newtype 2 and odltype 0 make perform set type 2 and undo set type 0. Each call
     * posts a change, so every screen observing this MaterialObject redraws.
     */
    class SetMaterialTypeAction(val materialObject: MaterialObject,val faceIdx:Int,val model: Model3DLayer, val newtype: Int, val odltype: Int): UserAction(){
        override fun perform() {
            model.setMaterialType(faceIdx,newtype)
            NotificationCenter.postObjectChange(materialObject)
        }

        override fun undo() {
            model.setMaterialType(faceIdx,odltype)
            NotificationCenter.postObjectChange(materialObject)
        }
    }

    class SetTwoSideRenderAction(val materialObject: MaterialObject,val faceIdx: Int,val model: Model3DLayer,  val neobj: Boolean): UserAction(){
        override fun perform() {
            model.setTwoSideRender(faceIdx,neobj)
            NotificationCenter.postObjectChange(materialObject)
        }

        override fun undo() {
            // Undo negates the stored flag: an action made with true sets false on undo.
            model.setTwoSideRender(faceIdx,!neobj)
            NotificationCenter.postObjectChange(materialObject)
        }
    }
    /**
     * Stores both the new and old modes, because a transparency mode has three values and cannot
     * be undone by negation.
     */
    class SetTransparencyModeAction(val materialObject: MaterialObject,val faceIdx:Int,val model: Model3DLayer, val newtype: Int, val oldtype: Int) : UserAction() {

        override fun perform() {
            model.setTransparencyMode(faceIdx,newtype)
            NotificationCenter.postObjectChange(materialObject)
        }

        override fun undo() {
            model.setTransparencyMode(faceIdx,oldtype)
            NotificationCenter.postObjectChange(materialObject)
        }
    }

    override fun setActive(initAdd: Boolean) {

    }

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun onDestroy() {
        // Without this removal the center would keep calling refreshSelection on a destroyed
        // screen.
        NotificationCenter.removeObjectObserver(onObjectChange)
    }

    override fun getIdentifier(): Any? {
        // Returns no identifier for this screen.
        return null
    }

    override fun getView(): View {
        return this
    }

    override fun getViewLayoutHeight(): Int {
        // Fills its parent's height.
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

    /**
     * Popping is never blocked.
     */
    override fun isReadyToPop(): Boolean = true
}
