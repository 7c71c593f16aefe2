/*
 * A settings panel that shows three groups of mutually exclusive selectable text views for one
 * mesh: its material type, its two-side pass flag and its transparency mode. Each click handler
 * changes the mesh directly, fixes the selection within its group and adds a UserAction to the
 * workspace's redo manager. When those actions are performed or undone, they post an object change
 * for the mesh. The panel observes the mesh from the end of init until onDestroy and rebuilds
 * every selection state on the UI thread whenever a notification arrives.
 */
package layout.ae.ui.texteditlayout

import analytics.NotificationCenter
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.data.MeshItem
import app.render.MaterialConstants
import app.util2.ThreadPools
import callbacks.EditorView
import com.elrirel.R
import com.elrirel.utils.UserAction
import ui.viewstack.ViewStack

/**
 * A ViewStack.Screen whose lifecycle hooks are no-ops except onDestroy. It always reports that it
 * is ready to pop, has no identifier and asks for MATCH_PARENT height.
 */
class StrokeMaterialObjectUI(context: Context, val mesh:MeshItem, val workspace:EditorView): FrameLayout(context),ViewStack.Screen {

    override fun setActive(initAdd: Boolean) {
    }

    override fun getIdentifier(): Any? {
        return null
    }

    override fun getView():View{
        return this
    }

    override fun isReadyToPop():Boolean{
        return true
    }

    override fun onResume() {
    }

    override fun onPause() {

    }

    override fun onDestroy() {
        // This undoes the observeObject call at the end of init, so the panel stops reacting to
        // changes on the mesh once it is destroyed.
        NotificationCenter.removeObjectObserver(onObjectChange)
    }

    override fun getViewLayoutHeight():Int{
        return FrameLayout.LayoutParams.MATCH_PARENT
    }

    /**
     * autotv, opaquetv and transtv stand for material types 0, 1 and 2. At most one of them is
     * selected at a time.
     */
    val autotv:TextView
    val opaquetv:TextView
    val transtv:TextView
    /**
     * defaultrender is selected when useTwoSidePassRender is false, and twosiderender when it is
     * true.
     */
    val defaultrender:TextView
    val twosiderender:TextView
    /**
     * In updateSelection, transp_twopassoneside matches modeOpaque and transp_twopasstwoside
     * matches modeTransparent. transp_default matches every other mode, and clicking it sets
     * modeAuto.
     */
    val transp_default:TextView
    val transp_twopassoneside:TextView
    val transp_twopasstwoside:TextView

    companion object {
        private fun onHideClick(parent: StrokeMaterialObjectUI, v: View){
            // Closing is delegated to the workspace's settings stack, with this panel passed as
            // the target of popUntil.
            parent.workspace.settings.popUntil(parent)
        }


        private fun onAutoClick(parent: StrokeMaterialObjectUI, v: View) {
            // A click on a view that is already selected does nothing, so repeated taps add no
            // extra undo entries.
            if(!v.isSelected){
                // The old type must be read before setMaterialType so the action can restore it.
                // For example, switching from 2 to 0 records RenderTypeAction(mesh, 0, 2).
                val t = parent.mesh.materialType2

                v.isSelected = true
                parent.mesh.setMaterialType(0.toShort())
                parent.opaquetv.isSelected = false
                parent.transtv.isSelected = false
                parent.workspace.redoManager.add(RenderTypeAction(parent.mesh, 0.toShort(),t))
            }
        }

        private fun onOpaqueClick(parent: StrokeMaterialObjectUI, v: View) {
            // This follows the same pattern as onAutoClick for type 1, clearing the other two
            // views in the group.
            if(!v.isSelected){
                val t = parent.mesh.materialType2

                v.isSelected = true
                parent.mesh.setMaterialType(1.toShort())
                parent.autotv.isSelected = false
                parent.transtv.isSelected = false
                parent.workspace.redoManager.add(RenderTypeAction(parent.mesh, 1.toShort(),t))
            }
        }

        private fun onTransparentClick(parent: StrokeMaterialObjectUI, v: View) {
            // This follows the same pattern for type 2. For example, switching from 1 records
            // RenderTypeAction(mesh, 2, 1).
            if(!v.isSelected){
                val t = parent.mesh.materialType2

                v.isSelected = true
                parent.mesh.setMaterialType(2.toShort())
                parent.autotv.isSelected = false
                parent.opaquetv.isSelected = false
                parent.workspace.redoManager.add(RenderTypeAction(parent.mesh, 2.toShort(),t))
            }
        }

        private fun onDefaultRenderClick(parent: StrokeMaterialObjectUI, v: View){
            if(!v.isSelected){
                v.isSelected = true
                parent.twosiderender.isSelected = false
                parent.mesh.useTwoSidePassRender = false
                // Only the new value is stored. Undo restores its negation, and that equals the
                // old value only because the isSelected guard lets this run just when the flag
                // actually flips.
                parent.workspace.redoManager.add(TwoSideAction(parent.mesh,false))
            }
        }

        private fun onTwoSideRenderClick(parent: StrokeMaterialObjectUI, v: View){
            if(!v.isSelected) {
                v.isSelected = true
                parent.defaultrender.isSelected = false
                parent.mesh.useTwoSidePassRender = true
                parent.workspace.redoManager.add(TwoSideAction(parent.mesh,true))
            }
        }


        private fun onTranspDefaultClick(parent: StrokeMaterialObjectUI, v: View){
            if(!v.isSelected){
                v.isSelected = true
                parent.transp_twopasstwoside.isSelected = false
                parent.transp_twopassoneside.isSelected =false
                // The previous mode is captured before setTransparencyMode so that undo can put it
                // back.
                val i1 = parent.mesh.transparencyMode2
                parent.mesh.setTransparencyMode(MaterialConstants.modeAuto)
                parent.workspace.redoManager.add(TransparencyModeAction(parent.mesh,MaterialConstants.modeAuto,i1))
            }
        }

        /**
         * Despite its name, this handler sets MaterialConstants.modeOpaque, which matches the
         * mapping in updateSelection.
         */
        private fun onTranspTwoPassOneSideClick(parent: StrokeMaterialObjectUI, v: View){
            if(!v.isSelected) {
                v.isSelected = true
                parent.transp_twopasstwoside.isSelected = false
                parent.transp_default.isSelected = false
                val i1 = parent.mesh.transparencyMode2
                parent.mesh.setTransparencyMode(MaterialConstants.modeOpaque)
                parent.workspace.redoManager.add(TransparencyModeAction(parent.mesh,MaterialConstants.modeOpaque,i1))
            }

        }

        /**
         * This handler sets MaterialConstants.modeTransparent and deselects the other two
         * transparency views.
         */
        private fun onTranspTwoPassTwoSideClick(parent: StrokeMaterialObjectUI, v: View){
            if(!v.isSelected) {
                v.isSelected = true
                parent.transp_twopassoneside.isSelected = false
                parent.transp_default.isSelected = false
                val i1 = parent.mesh.transparencyMode2
                parent.mesh.setTransparencyMode(MaterialConstants.modeTransparent)
                parent.workspace.redoManager.add(TransparencyModeAction(parent.mesh,MaterialConstants.modeTransparent,i1))
            }

        }

        private fun onObjectChanged(parent: StrokeMaterialObjectUI){
            parent.updateSelection()
        }

        /**
         * This forwards to onObjectChanged, so every refresh path ends in updateSelection.
         */
        private fun refreshUi(parent: StrokeMaterialObjectUI){
            onObjectChanged(parent)
        }
    }

    /**
     * Derives all eight selection states from the mesh, both at construction and after each
     * notification. The type comes from materialType2, while the mode is read from
     * mesh.material.transparencyMode.
     */
    private fun updateSelection(){
        // A type outside 0–2 leaves all three type views unselected.
        if(mesh.materialType2 == 0.toShort()){
            autotv.isSelected = true
        }else{
            autotv.isSelected = false
        }

        opaquetv.isSelected = mesh.materialType2 == 1.toShort()
        transtv.isSelected = mesh.materialType2 == 2.toShort()

        if(mesh.useTwoSidePassRender){
            twosiderender.isSelected = true
            defaultrender.isSelected = false
        }else{
            twosiderender.isSelected = false
            defaultrender.isSelected = true
        }

        val m = mesh.material
        // Any mode other than the two named branches, such as modeAuto, selects transp_default.
        when (m.transparencyMode) {
            MaterialConstants.modeTransparent -> {
                transp_twopasstwoside.isSelected = true
                transp_twopassoneside.isSelected = false
                transp_default.isSelected = false
            }
            MaterialConstants.modeOpaque -> {
                transp_twopasstwoside.isSelected = false
                transp_twopassoneside.isSelected = true
                transp_default.isSelected = false
            }
            else -> {
                transp_twopasstwoside.isSelected = false
                transp_twopassoneside.isSelected = false
                transp_default.isSelected = true
            }
        }
    }


    /**
     * The item and hint are ignored, and every notification triggers a full re-sync. The refresh
     * is posted through ThreadPools.runOnUiThread because it touches views.
     */
    val onObjectChange = object : NotificationCenter.ObjectObserver {
        override fun onObjectNotification(item: Any?, hint: Map<String, Any>?) {
            ThreadPools.runOnUiThread(Runnable { refreshUi(this@StrokeMaterialObjectUI) })

        }

    }

    init {
        // The layout must be inflated before any findViewById call below, or the lookups would
        // find no children.
        inflate(context, R.layout.material_type, this)

        // The handlers live in the companion object and have no implicit receiver, so the lambdas
        // pass this panel in explicitly.
        val parent = this
        findViewById<ImageView>(com.elrirel.R.id.hide).setOnClickListener { v -> onHideClick(parent, v) }

        autotv = findViewById(R.id.auto)
        opaquetv = findViewById(R.id.opaque)
        transtv = findViewById(R.id.transparent)
        autotv.setOnClickListener { v -> onAutoClick(parent, v) }
        opaquetv.setOnClickListener { v -> onOpaqueClick(parent, v) }
        transtv.setOnClickListener { v -> onTransparentClick(parent, v) }

        defaultrender = findViewById(R.id.defaultrender)
        twosiderender = findViewById(R.id.twosiderender)
        defaultrender.setOnClickListener { v -> onDefaultRenderClick(parent, v) }
        twosiderender.setOnClickListener { v -> onTwoSideRenderClick(parent, v) }

        // The ids auto2, opaque2 and transparent2 belong to the transparency-mode group, not to
        // the material-type views above.
        transp_default = findViewById(R.id.auto2)
        transp_twopassoneside = findViewById(R.id.opaque2)
        transp_twopasstwoside = findViewById(R.id.transparent2)
        transp_default.setOnClickListener { v -> onTranspDefaultClick(parent, v) }
        transp_twopassoneside.setOnClickListener { v -> onTranspTwoPassOneSideClick(parent, v) }
        transp_twopasstwoside.setOnClickListener { v -> onTranspTwoPassTwoSideClick(parent, v) }

        // This runs after all eight fields are assigned, so the first sync sees every view.
        updateSelection()

        // Observation starts only once the views are ready. It is removed again in onDestroy.
        NotificationCenter.observeObject(mesh, onObjectChange)
    }

    /**
     * perform applies newtype and undo restores odltype. Both post an object change, so observers
     * such as this panel refresh after undo or redo.
     */
    class RenderTypeAction(private val mesh: MeshItem, private val newtype:Short, private val odltype:Short): UserAction(){
        override fun perform() {
            mesh.setMaterialType(newtype)
            NotificationCenter.postObjectChange(mesh)
        }

        override fun undo() {
            mesh.setMaterialType(odltype)
            NotificationCenter.postObjectChange(mesh)
        }
    }

    /**
     * This action holds a single Boolean. perform writes it, and undo writes its inverse.
     */
    class TwoSideAction(private val mesh:MeshItem, private val neobj:Boolean):UserAction(){
        override fun perform() {
            mesh.useTwoSidePassRender = neobj
            NotificationCenter.postObjectChange(mesh)
        }

        override fun undo() {
            mesh.useTwoSidePassRender = !neobj
            NotificationCenter.postObjectChange(mesh)
        }
    }

    /**
     * Transparency modes are Int values taken from MaterialConstants, whereas material types are
     * Short. oldType is the value captured before the change.
     */
    class TransparencyModeAction(private val mesh:MeshItem, private val newType:Int, private val oldType:Int):UserAction(){
        override fun perform() {
            mesh.setTransparencyMode(newType)
            NotificationCenter.postObjectChange(mesh)
        }

        override fun undo() {
            mesh.setTransparencyMode(oldType)
            NotificationCenter.postObjectChange(mesh)
        }

    }
}
