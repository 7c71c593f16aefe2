/*
 * Shows a screen for choosing how a model part's texture slot is laid out, by alignment codes 0,
 * 1, 3 and 4, and for setting its texture scale. The alignment and the scale live in UndoableValue
 * delegates tied to the workspace undo manager, and their callbacks write the slot. Those
 * callbacks also move the red highlight and swap between the UV-adjust button and the scale
 * slider. The screen sits on the workspace's root view stack, and each setActive call reloads the
 * alignment from onShow when that is set.
 */
package layout.ae.ui.pure3d

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.ModelPart
import com.elrirel.R
import com.elrirel.utils.undos.UndoableValue
import java.util.HashMap
import layout.ae.ui.modeltexture.UVFineUI
import layout.common.SeekbarWithTitleAndEditText
import layout.maker.myseekbar.MySeekBar
import app.async.Supplier2
import ui.viewstack.ViewStack

/**
 * 材质对齐
 */
class PartAlignmentUI(context: Context, val workspace : EditorView, val layer: Layer, val part: ModelPart,
                      val textureItem: ModelPart.TextureSlot, var onShow : Supplier2<Int>?) : FrameLayout(context), ViewStack.Screen {
    /**
     * Assigning this runs onAlignmentChanged through the delegate, so every assignment, including
     * the one at the end of init, rewrites the slot and refreshes the controls.
     */
    var curAlignment: Int by UndoableValue<Int>(textureItem.getResizeType(), workspace.undoManage) { onAlignmentChanged(this, it) }
    /**
     * Stored as a plain factor, while the slider shows it in percent, so 1f appears as 100.
     */
    var textureScaleFactor: Float by UndoableValue<Float>(textureItem.textureScaleProp.w()!!, workspace.undoManage) { onScaleChanged(this, it) }
    /**
     * Only codes 0, 1, 3 and 4 get a view, and onAlignmentChanged needs the slot's resize type to
     * be one of these keys.
     */
    var align2textView: MutableMap<Int, TextView> = HashMap(3)

    val scaleEdit : SeekbarWithTitleAndEditText
    var repeat : TextView
    var mirror : TextView
    var center : TextView
    var fitcenter: TextView
    lateinit var uvadjust: TextView
    var curSelect : TextView? = null

    init {
        View.inflate(context, R.layout.pure_texture_align_selector, this)
        scaleEdit = findViewById(R.id.scale)
        // The range is in percent, so 1 to 600 on the slider means factors 0.01 to 6.
        scaleEdit.setMinAndMaxValue(1f, 600f, 0.1f)
        scaleEdit.setValue(textureItem.textureScaleProp.w()!!*100)
        // Start and stop tracking wrap a drag in one undo group, so all the progress updates undo
        // as a single step. Dragging to 250 sets the factor to 2.5.
        scaleEdit.valueChangeListener = (object : MySeekBar.MySeekBarListener{
            override fun onStopTracking(progress: Float) {
                workspace.undoManage.endUndoGroup()
            }

            override fun onStartTracking() {
                workspace.undoManage.beginUndoGroup()
            }

            override fun onProgressChanged(progress: Float) {
                textureScaleFactor = progress / 100
            }
        })
        this.onShow = onShow
        repeat = findViewById(R.id.repeat)
        mirror = findViewById(R.id.mirror)
        center = findViewById(R.id.centercrop)
        fitcenter = findViewById(R.id.fitcenter)
        uvadjust = findViewById(R.id.uvadjust)
        findViewById<TextView>(R.id.reset).setOnClickListener {
            resetTextureScale()
        }
        showAlignViews()
        uvadjust.setOnClickListener {
            openUvAdjust()
        }
        findViewById<ImageView>(R.id.hide_bt).setOnClickListener {
            workspace.rootViewStack.pop()
        }

        // The map must be filled before the curAlignment assignment at the end of init, which
        // looks views up in it.
        align2textView[0] = repeat
        repeat.setOnClickListener {
            showUvAdjust()
            scaleEdit.visibility = GONE
            curAlignment = 0
            highlightAlignView(it as TextView)
        }
        align2textView[1] = mirror
        mirror.setOnClickListener {
            curAlignment = 1
            scaleEdit.visibility = GONE
            showUvAdjust()
            highlightAlignView(it as TextView)
        }
        align2textView[3] = center
        center.setOnClickListener {
            showScaleEdit()
            scaleEdit.visibility = VISIBLE
            curAlignment = 3
            highlightAlignView(it as TextView)
        }
        align2textView[4] = fitcenter
        fitcenter.setOnClickListener {
            showScaleEdit()
            scaleEdit.visibility = VISIBLE
            curAlignment = 4
            highlightAlignView(it as TextView)
        }
        // This runs onAlignmentChanged once for the stored type, which sets the first highlight
        // and picks the matching control.
        curAlignment = textureItem.getResizeType()
    }
    private fun openUvAdjust() {
        workspace.rootViewStack.push(UVFineUI(context, workspace.undoManage, workspace.rootViewStack, textureItem.scaleProp, textureItem.translateProp, textureItem.rotateProp))
    }
    private fun showUvAdjust() {
        uvadjust.visibility = VISIBLE
        scaleEdit.visibility = GONE
    }
    private fun showScaleEdit() {
        uvadjust.visibility = GONE
        scaleEdit.visibility = VISIBLE
    }

    fun resetTextureScale() {
        // The reset happens only when the slot is scaled (isResizeScaled). It is grouped so that it undoes as a single
        // step.
        if (textureItem.isResizeScaled()) {
            workspace.undoManage.beginUndoGroup()
            textureScaleFactor = 1f
            workspace.undoManage.endUndoGroup()
        }
    }

    fun highlightAlignView(v: TextView) {
        // The previous selection goes back to white unless it is the same view.
        curSelect?.takeIf { it != v }?.apply {
            setTextColor(Color.WHITE)
        }
        curSelect = v
        curSelect!!.setTextColor(Color.RED)
    }

    fun showAlignViews() {
        repeat.visibility = VISIBLE
        mirror.visibility = VISIBLE
        center.visibility = VISIBLE
    }

    companion object {
        @JvmStatic
        private fun onAlignmentChanged(ui : PartAlignmentUI, integer: Int) : Int {
            ui.textureItem.setResizeType(integer)
            // The view is looked up by the alignment the item reports after setResizeType, not by the
            // argument, so the highlight follows the stored value.
            val t = ui.align2textView[ui.textureItem.getResizeType()]
            ui.curSelect?.takeIf { it != t }?.apply {
                setTextColor(Color.WHITE)
            }
            ui.curSelect = t!!
            ui.curSelect!!.setTextColor(Color.RED)
            // Fit types show the UV-adjust entry, and the other types show the scale slider.
            if (ui.textureItem.isResizeFit()) {
                ui.showUvAdjust()
            } else {
                ui.showScaleEdit()
            }
            return ui.textureItem.getResizeType()
        }

        @JvmStatic
        private fun onScaleChanged(ui : PartAlignmentUI, f: Float) : Float {
            // The property is written only when it changes, so the layer is not marked changed
            // when the value echoes back unchanged.
            if (ui.textureItem.textureScaleProp.w()!! != f) {
                ui.textureItem.textureScaleProp.A(f)
                ui.layer.markContentChanged(true, 8)
            }
            // The slider is kept in step with the factor, so 1.5 becomes 150.
            ui.scaleEdit.setValue(f*100)
            return ui.textureItem.textureScaleProp.w()!!
        }
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    override fun setActive(initAdd: Boolean) {
        // This goes through the curAlignment delegate, so the value from onShow is written to the
        // slot and highlighted.
        onShow?.run {
            curAlignment = get()
        }
    }

    override fun onDestroy() {
    }

    /**
     * The screen can always be popped and has no identifier.
     */
    override fun isReadyToPop(): Boolean {
        return true
    }

    override fun getIdentifier(): Any? {
        return null
    }

    override fun getViewLayoutHeight(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun getView(): View {
        return this
    }
}
