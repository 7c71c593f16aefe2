package layout.matte

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.async.HideListener
import app.callback.ActionCallback
import app.ixbetix.ArgbColors
import app.ixbetix.IxbeTixFragment
import app.picker.LoadingDialog
import app.util2.BitmapUtils
import app.util2.ThreadPools
import callback.ResultCallback
import com.elrirel.R
import com.elrirel.utils.undos.MyUndoManager
import com.wang.avi.AVLoadingIndicatorView
import snapshots.BitmapSnapshot
import ui.viewstack.ViewStack
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService

/**
 * The panel of one matting method on the cutout screen. Besides the method's own tool it offers
 * an eraser and a restore brush that paint straight on the mask; each brush stroke is one undo
 * step. The mask edited is [oldMask]; [currentShowMask] is what the draw view shows, and
 * [output_bitmap] the source cut out by the mask.
 */
abstract class BaseMatteMethodMenusUI(
    val context: Context,
    val weakOwner: WeakReference<IxbeTixFragment>,
    val undoManager: MyUndoManager,
    val containerId: Int,
    val activity: FragmentActivity,
    val loadingDialog: LoadingDialog,
    val srcbitmap: Bitmap,
    val currentShowMask: Bitmap,
    val output_bitmap: Bitmap,
    val oldMask: Bitmap,
    val zoomBitmap: Bitmap,
    val viewStack: ViewStack,
    val aviLoading: AVLoadingIndicatorView,
    val eraserZoomView: ImageView,
    val drawView: matte_draw_view,
    val drawcontainer: View,
    val callOnBack: HideListener? = null
) : ViewStack.Screen {

    /** One brush stroke in source pixels; [keep] strokes restore the mask, the others erase it. */
    class EraserStroke(val points: List<PointF>, val penSize: Float, val keep: Boolean)

    /** Colour of the masked area in [oldMask]. */
    val kMaskColor: Int = ArgbColors.argbColor

    /** Background work on the bitmaps runs here, one task at a time. */
    val threadPool: ExecutorService = ThreadPools.getSingleThreadPool()

    val eraserPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = kMaskColor
    }
    val path = Path()

    /** Strokes the method has not yet folded into its own state. */
    val eraserQueue = ArrayList<EraserStroke>()

    /** Every stroke of this panel, in order; undo records copy it. */
    val onetimeEraserQueue = ArrayList<EraserStroke>()

    /** The mask and the shown result from before the stroke being applied. */
    var oldMaskForEraser: BitmapSnapshot? = null
    var oldResultForEraser: BitmapSnapshot? = null

    private var brushKeep = false
    private var brushSize = DEFAULT_BRUSH_SIZE
    private var shownBefore = false
    private val panel: LinearLayout
    private val cutoutItem: TextView
    private val eraserItem: TextView
    private val restoreItem: TextView
    private val showLoading = Runnable { aviLoading.visibility = View.VISIBLE }

    private val brushConfig = object : matte_draw_view.DrawPathProvider {
        override fun getPenSize(): Float = brushSize.toFloat()
        override fun getColor(): Int = kMaskColor
    }

    private val onBrushStroke = object : ResultCallback<Float, List<PointF>> {
        override fun onResult(penSize: Float, value: List<PointF>?) {
            if (value == null || value.isEmpty()) return
            applyStroke(EraserStroke(ArrayList(value), penSize, brushKeep))
        }
    }

    init {
        panel = LinearLayout(context)
        panel.orientation = LinearLayout.VERTICAL
        val tools = LinearLayout(context)
        tools.orientation = LinearLayout.HORIZONTAL
        cutoutItem = createItem(tools, R.string.matte_cutout)
        eraserItem = createItem(tools, R.string.matte_eraser)
        restoreItem = createItem(tools, R.string.matte_restore)
        panel.addView(tools)
        val sizeBar = SeekBar(context)
        sizeBar.max = MAX_BRUSH_SIZE
        sizeBar.progress = brushSize
        sizeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                brushSize = progress.coerceAtLeast(1)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        panel.addView(sizeBar)
        cutoutItem.setOnClickListener { selectCutout() }
        eraserItem.setOnClickListener { selectBrush(false) }
        restoreItem.setOnClickListener { selectBrush(true) }
    }

    private fun createItem(parent: LinearLayout, titleRes: Int): TextView {
        val item = TextView(context)
        item.setText(titleRes)
        item.gravity = Gravity.CENTER
        item.minHeight = (48 * context.resources.displayMetrics.density).toInt()
        parent.addView(item, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return item
    }

    /** Called when the panel comes to the top of the stack ([show]) or leaves it. */
    abstract fun onShowChange(show: Boolean, isMultitimes: Boolean)

    /** Marks the method's own tool as the one in use. */
    fun setCutoutSelected(selected: Boolean) {
        cutoutItem.isSelected = selected
        if (selected) {
            eraserItem.isSelected = false
            restoreItem.isSelected = false
        }
    }

    private fun selectCutout() {
        drawView.stopDrawing()
        setCutoutSelected(true)
        onShowChange(true, true)
    }

    private fun selectBrush(keep: Boolean) {
        brushKeep = keep
        setCutoutSelected(false)
        eraserItem.isSelected = !keep
        restoreItem.isSelected = keep
        drawView.startDrawing(brushConfig, null, onBrushStroke)
    }

    /**
     * Paints the stroke into the mask: a restore stroke fills it with the mask colour, an eraser
     * stroke clears it. The shown mask and the output follow, and the stroke becomes an undo step.
     */
    fun applyStroke(stroke: EraserStroke) {
        oldMaskForEraser = BitmapSnapshot(oldMask)
        oldResultForEraser = BitmapSnapshot(currentShowMask)
        drawEraserPath(stroke, Canvas(oldMask))
        BitmapUtils.drawBitmapWithMode(oldMask, null, currentShowMask, null)
        eraserQueue.add(stroke)
        onetimeEraserQueue.add(stroke)
        setLoadingVisibleLater(true)
        path(UndoRecordAction(this, stroke))
    }

    private fun drawEraserPath(stroke: EraserStroke, canvas: Canvas) {
        val paint = Paint(eraserPaint)
        paint.strokeWidth = stroke.penSize
        paint.xfermode = if (stroke.keep) ERASER_XFERMODE else CLEAR_XFERMODE
        val first = stroke.points[0]
        path.reset()
        path.moveTo(first.x, first.y)
        if (stroke.points.size > 1) {
            for (i in 1 until stroke.points.size) {
                path.lineTo(stroke.points[i].x, stroke.points[i].y)
            }
        } else {
            path.lineTo(first.x + 1, first.y + 1)
        }
        canvas.drawPath(path, paint)
    }

    /**
     * Cuts the source out by the mask into [output_bitmap] off the main thread, then hands the
     * output to [callback] on the main thread.
     */
    fun path(callback: ActionCallback<Bitmap>) {
        val owner = weakOwner.get() ?: return
        owner.runSegmentation(srcbitmap, output_bitmap, currentShowMask, oldMask, ActionCallback { callback.doAction(it) })
    }

    /** Ends the current edit: the loading state goes and the draw view shows the mask again. */
    fun finishEditing() {
        loadingDialog.dismiss()
        setLoadingVisibleLater(false)
        drawView.maskBitmap = currentShowMask
        drawView.invalidate()
    }

    /** Shows the small loading indicator if the work is still running a moment later. */
    fun setLoadingVisibleLater(visible: Boolean) {
        ThreadPools.removeMainCallbacks(showLoading)
        if (visible) {
            ThreadPools.postOnMainWithDelay(showLoading, LOADING_DELAY_MS)
        } else {
            aviLoading.visibility = View.GONE
        }
    }

    /** Drops this panel's strokes; the caller clears the masks. */
    open fun resetAllEdits() {
        eraserQueue.clear()
        onetimeEraserQueue.clear()
        oldMaskForEraser = null
        oldResultForEraser = null
    }

    override fun getView(): View = panel

    override fun getViewLayoutHeight(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun isReadyToPop(): Boolean = true

    override fun setActive(isActive: Boolean) {
        onShowChange(isActive, shownBefore)
        if (isActive) shownBefore = true
    }

    override fun onResume() {
        drawView.invalidate()
    }

    override fun onPause() {
        drawView.stopDrawing()
    }

    override fun onDestroy() {
        drawView.stopDrawing()
        setLoadingVisibleLater(false)
        callOnBack?.onHide()
    }

    companion object {
        /** Restore strokes replace the mask pixels with the paint colour. */
        val ERASER_XFERMODE = PorterDuffXfermode(PorterDuff.Mode.SRC)
        private val CLEAR_XFERMODE = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        private const val DEFAULT_BRUSH_SIZE = 30
        private const val MAX_BRUSH_SIZE = 120
        private const val LOADING_DELAY_MS = 300L
    }
}
