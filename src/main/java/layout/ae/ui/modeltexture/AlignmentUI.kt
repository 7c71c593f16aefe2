/*
 * Provides a stacked editor screen where the user picks how a mesh texture is aligned and, for
 * some alignments, sets a texture scale factor. The alignment and the scale are each held in an
 * UndoableValue delegate, which is given onAlignmentSelected or onTextureScaleChanged as its
 * callback. Those callbacks write to the MeshItem, update the label highlight, and switch between
 * the UV-adjust button and the scale slider group. Each of the two mapping kinds remembers its own
 * last scale, so switching alignment brings back that kind's earlier scale.
 */
package layout.ae.ui.modeltexture

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import app.async.Predicate
import app.async.Supplier2
import app.data.MeshItem
import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.R
import com.elrirel.utils.undos.UndoableValue
import layout.common.SeekBarWithAddAndMinus
import layout.maker.myseekbar.MySeekBar
import ui.viewstack.ViewStack
import java.util.HashMap

class AlignmentUI(context: Context, val workspace: EditorView,val layer: Layer,val meshTextureItem: MeshItem,var onShow : Supplier2<Int>? ) : FrameLayout(context),ViewStack.Screen {

    lateinit var uvadjust: TextView
    var repeat:TextView
    var mirror:TextView
    var center:TextView
    var fitcenter:TextView
    /**
     * Last scale set in each mapping kind, and null until one is set. onAlignmentSelected uses
     * them to restore that kind's scale.
     */
    var oldScaleForFreeMap: Float? = null
    var oldScaleForAutoScaleMap:Float? = null
    lateinit var texturescalegroup: Group
    lateinit var seekBarWithAddAndMinus: SeekBarWithAddAndMinus
    var curSelect: TextView? = null
    lateinit var scaleFactorTV:TextView
    var curAlignment: Int by UndoableValue<Int>(meshTextureItem.state.resizeType,workspace.undoManage, Predicate<Int,Int> { onAlignmentSelected(it)}) //当前选中的
    /**
     * Maps resize types to their labels. It has keys 0, 1, 3 and 4 only, so a resizeType outside
     * these makes the view!! in onAlignmentSelected throw.
     */
    var align2textView: MutableMap<Int,TextView> = HashMap<Int,TextView>(3)
    var textureScaleFactor: Float by UndoableValue<Float>(meshTextureItem.textureScaleFactor,workspace.undoManage, Predicate<Float, Float> {  onTextureScaleChanged(it)  })
    /**
     * Lower bound for the slider and for the clamp in onProgressChanged.
     */
    val minScaleFactor = 0.01f
    init {
        inflate(context, R.layout.texture_align_selector,this)
        repeat = findViewById(R.id.repeat)
        mirror = findViewById(R.id.mirror)
        center = findViewById(R.id.center)
        fitcenter = findViewById(R.id.fitcenter)
        scaleFactorTV = findViewById(R.id.start_time)
        uvadjust = findViewById(R.id.uvadjust)
        findViewById<TextView>(R.id.reset).setOnClickListener {
            resetTextureScale()
        }
        showAlignmentViews()
        initSeekBar()
        uvadjust.setOnClickListener {
            openUvFineEditor()
        }

        findViewById<ImageView>(R.id.hide_bt).setOnClickListener {
            workspace.rootViewStack.pop()
        }

        align2textView[0] = repeat
        align2textView[1] = mirror
        align2textView[3] = center
        align2textView[4] = fitcenter

        repeat.setOnClickListener {
            showUvadjustMode()
            curAlignment = 0
            selectAlignmentView(it as TextView)
        }
        mirror.setOnClickListener {
            curAlignment = 1
            showUvadjustMode()
            selectAlignmentView(it as TextView)
        }
        center.setOnClickListener {
            showTextureScaleMode()
            curAlignment = 3
            selectAlignmentView(it as TextView)
        }
        fitcenter.setOnClickListener {
            showTextureScaleMode()
            curAlignment = 4
            selectAlignmentView(it as TextView)
        }
        // Reassigns the stored type through the delegate, whose callback highlights its label and
        // shows the matching panel.
        curAlignment = meshTextureItem.state.resizeType

    }


    /**
     * Writes k and marks the layer changed only when k differs from the item's factor, and records
     * it as the current mapping kind's remembered scale. The label and slider are refreshed in
     * every case, so k = 1.234 shows "1.23 X". It returns the item's factor.
     */
    private fun onTextureScaleChanged(k:Float) : Float
    {

        if ( meshTextureItem.textureScaleFactor != k) {
            if(meshTextureItem.state.isFreeMap()){
                oldScaleForFreeMap = k
            }else{
                oldScaleForAutoScaleMap = k
            }
            meshTextureItem.textureScaleFactor = k
            layer.markContentChanged(true,8)
        }
        scaleFactorTV.text = "%.2f X".format(meshTextureItem.textureScaleFactor)
        seekBarWithAddAndMinus.setValue(meshTextureItem.textureScaleFactor)
        return meshTextureItem.textureScaleFactor
    }

    fun showUvadjustMode()
    {
        texturescalegroup.visibility = View.GONE
        uvadjust.visibility = View.VISIBLE
    }

    fun openUvFineEditor() {
        val uvFineUI = UVFineUI(context,workspace.undoManage, workspace.rootViewStack,meshTextureItem)
        workspace.rootViewStack.push(uvFineUI)
    }

    /**
     * In auto-scale mode the reset is a plain assignment. Otherwise it is wrapped in its own undo
     * group.
     */
    fun resetTextureScale() {
        if(meshTextureItem.state.isAutoScaleMap())
        {
            textureScaleFactor = 1f
            return
        }

        workspace.undoManage.beginUndoGroup()
        textureScaleFactor = 1f
        workspace.undoManage.endUndoGroup()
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

    override fun onResume() {
    }

    override fun onPause() {

    }

    /**
     * When a supplier was passed, each activation reloads the alignment from it.
     */
    override fun setActive(initAdd: Boolean) {
        onShow?.let {
            curAlignment = it.get()
        }
    }

    override fun onDestroy() {

    }

    override fun isReadyToPop(): Boolean {
        return true
    }


    /**
     * Only one label is red at a time, and the previous one goes back to white.
     */
    fun selectAlignmentView(textView: TextView) {
        if (curSelect != null && curSelect != textView) {
            curSelect!!.setTextColor(Color.WHITE)
        }
        curSelect = textView
        curSelect!!.setTextColor(Color.RED)
    }

    fun showAlignmentViews() {
        repeat.visibility = View.VISIBLE
        mirror.visibility = View.VISIBLE
        fitcenter.visibility = View.VISIBLE
        center.visibility = View.VISIBLE
    }
    fun initSeekBar() {
        seekBarWithAddAndMinus = findViewById(R.id.start_seekbar)
        texturescalegroup = findViewById(R.id.texturescalegroup)
        // The slider runs from 0.01 to 2.
        seekBarWithAddAndMinus.setMinAndMaxValue(minScaleFactor, 2f,minScaleFactor)
        seekBarWithAddAndMinus.value = textureScaleFactor
        scaleFactorTV.text = "%.2f X".format(textureScaleFactor)
        seekBarWithAddAndMinus.setOnSeekBarChangeListener(object : MySeekBar.MySeekBarListener {
            // Begin and end of a drag bracket one undo group, so every value set during that drag
            // is grouped together.
            override fun onStopTracking(progress: Float) {
                workspace.undoManage.endUndoGroup()
            }
            override fun onStartTracking() {
               workspace.undoManage.beginUndoGroup()
            }
            override fun onProgressChanged(progress: Float) {
                // Readings below the minimum are clamped, so 0.0 becomes 0.01.
                val pp = if(progress < minScaleFactor) minScaleFactor else progress
                textureScaleFactor = pp
            }
        })
        // Reassigns the item's current factor so the callback refreshes the label and slider even
        // when the value is unchanged.
        textureScaleFactor= meshTextureItem.textureScaleFactor
    }

    fun showTextureScaleMode() {
        texturescalegroup.visibility = View.VISIBLE
        uvadjust.visibility = View.GONE
    }

    /**
     * The label is looked up from state.resizeType after the write rather than from the argument.
     * The panel is then chosen by isFreeMap, which overrides whichever panel the click handler
     * showed. For example, after setting 1.5 in free map and 0.8 in auto-scale, switching back to
     * free map restores 1.5.
     */
    private fun onAlignmentSelected(integer: Int): Int {
        meshTextureItem.resizeType = integer
        val view = align2textView[meshTextureItem.state.resizeType]
        if (curSelect != null && curSelect != view) {
            curSelect!!.setTextColor(Color.WHITE)
        }

        curSelect = view!!
        view.setTextColor(Color.RED)

        if (meshTextureItem.state.isFreeMap()) {
            showUvadjustMode()
            // The remembered scale is reapplied only if one exists and it differs from the current
            // factor.
            if (oldScaleForFreeMap != null && textureScaleFactor != oldScaleForFreeMap) {
                textureScaleFactor = oldScaleForFreeMap!!
            }
        } else {
            showTextureScaleMode()
            if (oldScaleForAutoScaleMap != null && textureScaleFactor != oldScaleForAutoScaleMap) {
                textureScaleFactor = oldScaleForAutoScaleMap!!
            }
        }

        return meshTextureItem.state.resizeType
    }

}
