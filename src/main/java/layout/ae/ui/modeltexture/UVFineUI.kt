/*
 * Builds a fine-tuning panel for a mesh texture's UV scale, translation and rotation, each held in
 * an ObservableProperty. Each value is exposed as a property delegated to UiUndoBinding with this
 * screen's undo manager. Each binding's sync function pushes outside changes back into the panel's
 * controls, returning early when the shown value already matches. setActive installs the listener
 * that turns control gestures into writes on those properties, wrapping each gesture in one undo
 * group. Listeners added through addOnpopCallback are run once when the screen is destroyed.
 */
package layout.ae.ui.modeltexture

import android.content.Context
import android.graphics.PointF

import ui.viewstack.ViewStack

import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.R
import com.elrirel.data.MySize
import com.elrirel.utils.undos.MyUndoManager
import com.elrirel.utils.undos.PopCallbackHost
import com.elrirel.utils.undos.UiUndoBinding

import app.async.HideListener
import app.data.MeshItem

import layout.ae.ui.texteditlayout.FineTuningLayout

class UVFineUI(context: Context, val undoManager: MyUndoManager,
               val rootView: ViewStack, uvScale: ObservableProperty<PointF>,
               uvTrans: ObservableProperty<PointF>, uvRotation: ObservableProperty<Float>)
    : FineTuningLayout(context, MySize(100, 100), false),
    PopCallbackHost {
    val uvScale: ObservableProperty<PointF>
    val uvTrans: ObservableProperty<PointF>
    val uvRotation: ObservableProperty<Float>

    // callbacks run when this screen is destroyed
    val actions = ArrayList<HideListener>();

    /**
     * Takes the three properties straight from a MeshItem, so the panel edits that item's scale,
     * translate and rotate.
     */
    constructor(context: Context, undoManager: MyUndoManager, rootView: ViewStack,
                meshTextureItem: MeshItem)
            : this(context, undoManager, rootView, meshTextureItem.scale, meshTextureItem.translate, meshTextureItem.rotate) {

    }

    private fun onHideClick() {
        rootView.popUntil(this)
    }

    /**
     * Writes go through UiUndoBinding with undoManager; the lambda is the sync hook it calls with
     * this screen and the bound property.
     */
    var scale : PointF? by UiUndoBinding(true, uvScale, this, undoManager) { p, g -> syncScale(p, g)}
    private fun syncScale(param : UVFineUI, g: ObservableProperty<PointF>) {
        if (g.w()!!.x == curentScaleX && g.w()!!.y == currentScaleY)
            return
        // Scale is shown as a percentage: a property value of (1.5, 0.5) sets the controls to 150
        // and 50.
        setScaleValue((g.w()!!.x * 100).toInt(), (g.w()!!.y * 100).toInt())
    }

    var translate : PointF? by UiUndoBinding(true, uvTrans, this, undoManager) { p, g -> syncTranslate(p, g)}
    private fun syncTranslate(param : UVFineUI, g: ObservableProperty<PointF>) {
        if (g.w()!!.x == transX && g.w()!!.y == transY)
            return
        // Translation is passed unscaled, with z fixed at 0.
        setTranslateValue(g.w()!!.x,  g.w()!!.y, 0f)
    }

    var rotation : Float? by UiUndoBinding(true, uvRotation, this, undoManager) { p, g -> syncRotation(p, g)}
    private fun syncRotation(param : UVFineUI, g: ObservableProperty<Float>) {
        if (g.w()!! == zRotation)
            return
        setRotateValue(g.w()!!)
    }

    init {
        this.uvScale = uvScale
        this.uvTrans = uvTrans
        this.uvRotation = uvRotation
        this.setOnClickHideListener() { onHideClick() }
        titleView.setText(R.string.uvadjust)

        // Seeds the controls from the current property values; the !! means each property must
        // already hold a non-null value here.
        setScaleValue(this.uvScale.w()!!.x * 100, this.uvScale.w()!!.y * 100)
        setTranslateValue(this.uvTrans.w()!!.x, this.uvTrans.w()!!.y, 0f)
        setRotateValue(this.uvRotation.w()!!)
    }

    override fun setActive(initAdd: Boolean) {
        super.setActive(initAdd)
        // Each gesture calls start, a series of changes, then end, so every property write made
        // during one drag lands between beginUndoGroup and endUndoGroup.
        super.setOnValueChangeListener(object: FineTuningLayout.ValueChangeListener{
            override fun onScaleStart() {
                undoManager.beginUndoGroup()
            }

            override fun onScaleChanged(paramFloat1: Float, paramFloat2: Float, paramFloat3: Float) {
                // Scale and translation use only the first two values; rotation takes only the
                // third.
                scale = PointF(paramFloat1, paramFloat2)
            }

            override fun onScaleEnd(paramFloat1: Float, paramFloat2: Float, paramFloat3: Float) {
                undoManager.endUndoGroup()
            }

            override fun onTranslateStart() {
                undoManager.beginUndoGroup()
            }

            override fun onTranslateChanged(paramFloat1: Float, paramFloat2: Float, paramFloat3: Float) {
                translate = PointF(paramFloat1, paramFloat2)
            }

            override fun onTranslateEnd(paramFloat1: Float, paramFloat2: Float, paramFloat3: Float) {
                undoManager.endUndoGroup()
            }

            override fun onRotateStart() {
                undoManager.beginUndoGroup()
            }

            override fun onRotateChanged(paramFloat1: Float, paramFloat2: Float, paramFloat3: Float) {
                rotation = paramFloat3
            }

            override fun onRotateEnd(paramFloat1: Float, paramFloat2: Float, paramFloat3: Float) {
                undoManager.endUndoGroup()
            }

        })
    }

    override fun onDestroy () {
        super.onDestroy()
        // Each callback runs once, then the list is cleared so a later destroy cannot repeat them.
        var i : Iterator<HideListener> = actions.iterator()
        while (i.hasNext()) {
            val callback = i.next();
            callback.onHide();
        }
        actions.clear();
    }


    override fun addOnpopCallback(callback: HideListener) {
        // Duplicates are ignored, so a listener added twice still fires once.
        if (!actions.contains(callback)) {
            actions.add(callback);
        }
    }

    override fun getIdentifier(): Any? {
        return null
    }
}
