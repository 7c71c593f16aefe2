package layout.matte

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.callback.ActionCallback
import app.ixbetix.ArgbColors
import app.ixbetix.MatteLauncher
import app.ixbetix.MatteLauncher2
import app.ui.BackHandlerFragment
import callback.ResultCallback
import com.elrirel.R
import fragments.FragmentCallbacks

/**
 * Paints the mask of the area to remove (a watermark) over [frame]. The paint tool marks pixels
 * with [ArgbColors.argbColor] at the slider's pen size; the eraser clears them with
 * [DrawViewConfig]'s pen. Ok hands the mask, the size of [frame], to [onResult]; cancel and back
 * leave without a result.
 */
class MaskEditorFragment(
    private val frame: Bitmap,
    oldMask: Bitmap?,
    private val onResult: ActionCallback<Bitmap>
) : Fragment(), FragmentCallbacks, BackHandlerFragment {

    /** The mask being edited, in the frame's pixels; the caller's mask is copied, never drawn on. */
    val mask: Bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888).also {
        if (oldMask != null) {
            Canvas(it).drawBitmap(oldMask, null, Rect(0, 0, frame.width, frame.height), null)
        }
    }

    lateinit var drawView: matte_draw_view
    lateinit var penSize: SeekBar
    private var finished = false

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = ArgbColors.argbColor
    }
    private val path = Path()

    private val paintProvider = object : matte_draw_view.DrawPathProvider {
        override fun getPenSize(): Float = penSize.progress.coerceAtLeast(1).toFloat()

        override fun getColor(): Int = ArgbColors.argbColor
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_mask_editor, container, false)
        rootView.findViewById<View>(R.id.cancel).setOnClickListener { finish(false) }
        rootView.findViewById<View>(R.id.ok).setOnClickListener { finish(true) }
        penSize = rootView.findViewById(R.id.pen_size)
        penSize.max = MatteLauncher.ERASE_SIZE * 2
        penSize.progress = MatteLauncher.BRUSH_SIZE_LARGE

        drawView = matte_draw_view(requireContext())
        drawView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        rootView.findViewById<ViewGroup>(R.id.contentcontainer).addView(drawView)
        drawView.setImage(frame)
        drawView.maskBitmap = mask

        val tools = rootView.findViewById<ViewGroup>(R.id.mask_tools)
        val paintTool = rootView.findViewById<TextView>(R.id.mask_paint)
        val eraseTool = rootView.findViewById<TextView>(R.id.mask_erase)
        paintTool.setOnClickListener { selectTool(tools, paintTool, true) }
        eraseTool.setOnClickListener { selectTool(tools, eraseTool, false) }
        selectTool(tools, paintTool, true)
        return rootView
    }

    /** The paint tool draws the stroke in the mask colour; the eraser draws it as CLEAR. */
    fun selectTool(tools: ViewGroup, tool: TextView, paint: Boolean) {
        MatteLauncher2.setChildrenSelected(tools, false)
        tool.setTextColor(0xFFFF0000.toInt())
        drawView.keepTrackOnEraser = paint
        drawView.startDrawing(
            if (paint) paintProvider else DrawViewConfig(),
            null,
            ResultCallback<Float, List<PointF>> { size, points -> drawStroke(points, size, paint) }
        )
    }

    /** Paints one stroke, given in frame pixels, onto the mask and shows the mask again. */
    fun drawStroke(points: List<PointF>, size: Float, paint: Boolean) {
        if (points.isEmpty()) return
        strokePaint.strokeWidth = size
        strokePaint.xfermode = PorterDuffXfermode(if (paint) PorterDuff.Mode.SRC else PorterDuff.Mode.CLEAR)
        path.reset()
        path.moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) {
            path.lineTo(points[i].x, points[i].y)
        }
        if (points.size == 1) {
            path.lineTo(points[0].x + 1, points[0].y + 1)
        }
        Canvas(mask).drawPath(path, strokePaint)
        drawView.maskBitmap = mask
    }

    fun finish(apply: Boolean) {
        if (finished) return
        finished = true
        drawView.stopDrawing()
        parentFragmentManager.popBackStack()
        if (apply) {
            onResult.doAction(mask)
        }
    }

    override fun onBackPressed(): Boolean {
        finish(false)
        return true
    }
}
