/*
 * Shows a panel of three groups of mutually exclusive text toggles that edit one MaterialObject:
 * material type 0, 1 or 2, one-sided or two-sided rendering, and transparency mode. Each click
 * changes the object, flags the part and layer as modified, and records a UserAction with the
 * workspace's redo manager. Those actions post an object change through NotificationCenter when
 * they are performed or undone. The panel observes the same object and redraws its selection
 * states on the UI thread. The observer is registered at the end of init and removed in onDestroy,
 * so onDestroy must run when the panel is discarded.
 */
package layout.ae.ui.pure3d

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import ui.viewstack.ViewStack

import app.render.MaterialConstants

import app.util2.ThreadPools

import analytics.NotificationCenter

import callbacks.EditorView

import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.ModelPart
import com.airbnb.lottie.persist.MaterialObject
import com.elrirel.R
import com.elrirel.utils.UserAction

class PartMaterialUI(context: Context,
                     val materialObject: MaterialObject,
                     val part: ModelPart,
                     val layer: Layer,
                     val workspace: EditorView)
    : FrameLayout(context), ViewStack.Screen {
    val autotv: TextView
    val opaquetv: TextView
    val transtv: TextView
    // Refreshes the selection state on the UI thread when the material object changes elsewhere (e.g. undo/redo).
    val onObjectChange = object : NotificationCenter.ObjectObserver {
        override fun onObjectNotification(`object`: Any?, params: Map<String, Any?>) {
            ThreadPools.runOnUiThread {
                refreshUiState()
            }
        }
    }

    /**
     * Sets every toggle from the object's current values. In each group exactly one view ends up
     * selected, so the views can be out of step with the object only between a change and the next
     * refresh.
     */
    private fun refreshUiState() {
        // Type 0 selects the auto view, 1 the opaque view and 2 the transparent view. For example,
        // type 2 leaves only transtv selected. A value outside 0..2 leaves none of the three
        // selected.
        if (materialObject.materialType.toInt() == 0) {
            autotv.isSelected = true
        } else {
            autotv.isSelected = false
        }
        opaquetv.isSelected = materialObject.materialType.toInt() == 1
        transtv.isSelected = materialObject.materialType.toInt() == 2
        if (materialObject.state.useTwoSideRender) {
            twosiderender.isSelected = true
            defaultrender.isSelected = false
        } else {
            twosiderender.isSelected = false
            defaultrender.isSelected = true
        }
        // modeTransparent maps to the two-pass two-side view and modeOpaque to the two-pass
        // one-side view. Any other value, modeAuto included, selects the default view.
        if (materialObject.transparencyMode == MaterialConstants.modeTransparent) {
            transp_twopasstwoside.isSelected = true
            transp_twopassoneside.isSelected = false
            transp_default.isSelected = false
        } else if (materialObject.transparencyMode == MaterialConstants.modeOpaque) {
            transp_twopasstwoside.isSelected = false
            transp_twopassoneside.isSelected = true
            transp_default.isSelected = false
        } else {
            transp_twopasstwoside.isSelected = false
            transp_twopassoneside.isSelected = false
            transp_default.isSelected = true
        }
    }

    /**
     * These vals get no initializer and are assigned in init, so refreshUiState may run only after
     * init has looked them up. That is why the call comes last in init.
     */
    val defaultrender: TextView
    val twosiderender: TextView
    val transp_default: TextView
    val transp_twopassoneside: TextView
    val transp_twopasstwoside: TextView
    override fun onResume() {

    }

    override fun onPause() {

    }

    /**
     * The panel keeps no unsaved state, so it can always be popped.
     */
    override fun isReadyToPop(): Boolean {
        return true
    }

    override fun setActive(initAdd: Boolean) {

    }

    /**
     * Undoes the observeObject registration from init. Without this call the observer would still
     * be registered after the panel is gone.
     */
    override fun onDestroy() {
        NotificationCenter.removeObjectObserver(onObjectChange)
    }

    override fun getIdentifier(): Any? {
        return null
    }

    /**
     * The panel is its own content view.
     */
    override fun getView(): View {
        return this
    }

    override fun getViewLayoutHeight(): Int {
        return LayoutParams.MATCH_PARENT
    }

    init {
        // Inflates the layout into this FrameLayout. Every findViewById lookup below depends on
        // this having run first.
        inflate(context, R.layout.material_type, this)
        findViewById<ImageView>(R.id.hide).setOnClickListener {
            // Closing removes this screen from the workspace's settings stack and leaves the
            // material values as they are.
            workspace.getSettings().remove(this)
        }
        autotv = findViewById(R.id.auto)
        opaquetv = findViewById(R.id.opaque)
        transtv = findViewById(R.id.transparent)
        transp_default = findViewById(R.id.auto2)
        transp_twopassoneside = findViewById(R.id.opaque2)
        transp_twopasstwoside = findViewById(R.id.transparent2)
        // The isSelected guard makes a click on the option that is already selected do nothing, so
        // it records no action with the same old and new values. The old type is read before
        // setMaterialType so that undo can restore it.
        autotv.setOnClickListener(OnClickListener {
            if (!it.isSelected()) {
                val old: Int = materialObject.materialType.toInt()
                it.setSelected(true)
                materialObject.setMaterialType(0)
                // Repeats the two calls that markModified makes.
                part.r0()!!.setModified(true)
                layer.setResourcesDirty(true)
                opaquetv.setSelected(false)
                transtv.setSelected(false)
                // Each action is added after the change has already been applied to the object and
                // the views.
                workspace.getRedoManager().add(MaterialTypeAction(materialObject, part, 0, old))
            }
        })
        opaquetv.setOnClickListener(OnClickListener {
            if (!it.isSelected()) {
                val old: Int = materialObject.materialType.toInt()
                it.setSelected(true)
                materialObject.setMaterialType(1)
                markModified()
                autotv.setSelected(false)
                transtv.setSelected(false)
                workspace.getRedoManager().add(MaterialTypeAction(materialObject, part, 1, old))
            }
        })
        transtv.setOnClickListener(OnClickListener {
            if (!it.isSelected()) {
                val old: Int = materialObject.materialType.toInt()
                it.setSelected(true)
                materialObject.setMaterialType(2)
                markModified()
                autotv.setSelected(false)
                opaquetv.setSelected(false)
                workspace.getRedoManager().add(MaterialTypeAction(materialObject, part, 2, old))
            }
        })
        defaultrender = findViewById(R.id.defaultrender)
        twosiderender = findViewById(R.id.twosiderender)
        // TwoSideRenderAction stores only the new flag, and its undo sets the opposite value. That
        // is correct only because the guard lets a click through when the flag really changes,
        // provided the views mirror the object.
        defaultrender.setOnClickListener(OnClickListener {
            if (!it.isSelected()) {
                it.setSelected(true)
                twosiderender.setSelected(false)
                // Reads state with !!, while refreshUiState and TwoSideRenderAction read it
                // without.
                materialObject.state!!.useTwoSideRender = false
                markModified()
                workspace.getRedoManager().add(TwoSideRenderAction(materialObject, part, false))
            }
        })
        twosiderender.setOnClickListener(OnClickListener {
            if (!it.isSelected()) {
                it.setSelected(true)
                defaultrender.setSelected(false)
                materialObject.state!!.useTwoSideRender = true
                markModified()
                workspace.getRedoManager().add(TwoSideRenderAction(materialObject, part, true))
            }
        })
        transp_default.setOnClickListener(OnClickListener {
            if (!it.isSelected()) {
                it.setSelected(true)
                transp_twopasstwoside.setSelected(false)
                transp_twopassoneside.setSelected(false)
                // The old mode is captured before setTranparencyMode overwrites it. The selection
                // changes above do not touch the object, so this order is harmless.
                val old: Int = materialObject.transparencyMode
                materialObject.setTranparencyMode(MaterialConstants.modeAuto)
                markModified()
                workspace.getRedoManager().add(TransparencyModeAction(materialObject, part, MaterialConstants.modeAuto, old))
            }
        })
        transp_twopassoneside.setOnClickListener(OnClickListener {
            if (!it.isSelected()) {
                it.setSelected(true)
                transp_twopasstwoside.setSelected(false)
                transp_default.setSelected(false)
                val old: Int = materialObject.transparencyMode
                materialObject.setTranparencyMode(MaterialConstants.modeOpaque)
                markModified()
                workspace.getRedoManager().add(TransparencyModeAction(materialObject, part, MaterialConstants.modeOpaque, old))
            }
        })
        transp_twopasstwoside.setOnClickListener(OnClickListener {
            if (!it.isSelected()) {
                it.setSelected(true)
                transp_twopassoneside.setSelected(false)
                transp_default.setSelected(false)
                val old: Int = materialObject.transparencyMode
                materialObject.setTranparencyMode(MaterialConstants.modeTransparent)
                markModified()
                workspace.getRedoManager().add(TransparencyModeAction(materialObject, part, MaterialConstants.modeTransparent, old))
            }
        })
        // Sets the starting selection from the object, because no button starts out selected.
        refreshUiState()
        // Registered last, after every field is assigned, so that a notification cannot reach
        // refreshUiState before the views exist.
        NotificationCenter.observeObject(materialObject, onObjectChange)
    }

    /**
     * Flags the part as modified and calls setResourcesDirty(true) on the layer after a change made from this
     * panel.
     */
    fun markModified() {
        part.r0()!!.setModified(true)
        layer.setResourcesDirty(true)
    }

    /**
     * Holds both types as Int and converts them to Short when applying them. Because it keeps no
     * reference to the panel, it stays usable after the panel is destroyed. It posts the change so
     * that an open panel refreshes its views.
     */
    class MaterialTypeAction(private val materialObject: MaterialObject,
                             private val part: ModelPart,
                             private val newType: Int,
                             private val oldType: Int) : UserAction() {
        override fun perform() {
            materialObject.setMaterialType(newType.toShort())
            part.r0()!!.setModified(true)
            NotificationCenter.postObjectChange(materialObject)
            // Reaches the dirty flag through the part instead of the panel's layer field, because
            // the action holds no layer.
            part.m0().n().setResourcesDirty(true)
        }

        override fun undo() {
            materialObject.setMaterialType(oldType.toShort())
            part.r0()!!.setModified(true)
            part.m0().n().setResourcesDirty(true)
            NotificationCenter.postObjectChange(materialObject)
        }
    }

    /**
     * Undo assumes the value before the action was the negation of twoSideRender. If the action is
     * added with an unchanged flag, undo would flip it anyway.
     */
    class TwoSideRenderAction(private val materialObject: MaterialObject,
                              private val part: ModelPart,
                              private val twoSideRender: Boolean) : UserAction() {
        override fun perform() {
            materialObject.state.useTwoSideRender = twoSideRender
            part.r0()!!.setModified(true)
            // These actions call markChanged(true), while the panel's click handlers call
            // setResourcesDirty(true) on the layer.
            part.m0().n().markChanged(true)
            NotificationCenter.postObjectChange(materialObject)
        }

        override fun undo() {
            materialObject.state.useTwoSideRender = !twoSideRender
            part.r0()!!.setModified(true)
            part.m0().n().markChanged(true)
            NotificationCenter.postObjectChange(materialObject)
        }

    }

    /**
     * Keeps both modes, so undo restores the exact earlier value, including modeAuto. The negation
     * trick used for the two-sided flag could not do that with three possible modes.
     */
    class TransparencyModeAction(private val materialObject: MaterialObject,
                                 private val part: ModelPart,
                                 private val newMode: Int,
                                 private val oldMode: Int) : UserAction() {
        override fun perform() {
            materialObject.setTranparencyMode(newMode)
            part.r0()!!.setModified(true)
            part.m0().n().markChanged(true)
            NotificationCenter.postObjectChange(materialObject)
        }

        override fun undo() {
            materialObject.setTranparencyMode(oldMode)
            part.r0()!!.setModified(true)
            part.m0().n().markChanged(true)
            NotificationCenter.postObjectChange(materialObject)
        }

    }

}
