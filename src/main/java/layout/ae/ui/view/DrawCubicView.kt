package layout.ae.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Shows and edits the easing curve of a keyframe: a cubic Bezier from (0,0) to (1,1) whose two
 * inner control points the user drags. Curve space has y upward and both coordinates in 0..1.
 * A drag reports onBegin, onChanged for each move and onEnd; touching a handle selects it.
 */
class DrawCubicView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    interface PathListener {
        fun onBegin()
        fun onEnd()
        fun onChanged(ctr0: PointF, ctr1: PointF, ctr2: PointF, ctr3: PointF)
    }

    interface CtrListener {
        fun onCtr0Selected()
        fun onCtr1Selected()
        fun onSelectionCleared()
    }

    /** Preview rows draw the curve only, without handles and without touch. */
    var isOnlyForShowPath = false
        set(value) {
            field = value
            invalidate()
        }

    private val ctr0 = PointF(0.25f, 0.25f)
    private val ctr1 = PointF(0.75f, 0.75f)

    /** 0 or 1 for the selected control point, -1 for none. */
    private var active = -1
    private var dragging = false

    private var pathListener: PathListener? = null
    private var ctrListener: CtrListener? = null

    private val density = resources.displayMetrics.density
    private val handleRadius = 8f * density
    private val defaultSize = (160f * density).toInt()

    private val curvePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        color = Color.WHITE
    }
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f * density
        color = Color.GRAY
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.LTGRAY
    }
    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.YELLOW
    }
    private val path = Path()

    fun setOnPathListner(listener: PathListener?) {
        pathListener = listener
    }

    fun setCtrListener(listener: CtrListener?) {
        ctrListener = listener
    }

    fun getCtr0(): PointF = PointF(ctr0.x, ctr0.y)

    fun getCtr1(): PointF = PointF(ctr1.x, ctr1.y)

    fun isCtr0Active(): Boolean = active == 0

    fun isCtr1Active(): Boolean = active == 1

    fun setControlPoints(c0: PointF, c1: PointF) {
        ctr0.set(clamp(c0.x), clamp(c0.y))
        ctr1.set(clamp(c1.x), clamp(c1.y))
        invalidate()
    }

    fun selectCtr0AndInvalidate() {
        active = 0
        invalidate()
    }

    fun selectCtr1AndInvalidate() {
        active = 1
        invalidate()
    }

    /** Moves the selected control point by [px] view pixels to the right (left when negative). */
    fun nudgeX(px: Int) {
        nudge(px / boxSize(), 0f)
    }

    /** Moves the selected control point by [px] view pixels upward (downward when negative). */
    fun nudgeY(px: Int) {
        nudge(0f, px / boxSize())
    }

    private fun nudge(dx: Float, dy: Float) {
        val point = activePoint() ?: return
        pathListener?.onBegin()
        point.set(clamp(point.x + dx), clamp(point.y + dy))
        invalidate()
        notifyChanged()
        pathListener?.onEnd()
    }

    private fun activePoint(): PointF? = when (active) {
        0 -> ctr0
        1 -> ctr1
        else -> null
    }

    private fun notifyChanged() {
        pathListener?.onChanged(PointF(0f, 0f), getCtr0(), getCtr1(), PointF(1f, 1f))
    }

    private fun clamp(v: Float): Float = v.coerceIn(0f, 1f)

    /** Side of the square that curve space 0..1 maps to; at least one pixel. */
    private fun boxSize(): Float {
        val w = width - paddingLeft - paddingRight - 2 * handleRadius
        val h = height - paddingTop - paddingBottom - 2 * handleRadius
        return minOf(w, h).coerceAtLeast(1f)
    }

    private fun left(): Float = paddingLeft + handleRadius

    private fun bottom(): Float = paddingTop + handleRadius + boxSize()

    private fun toViewX(x: Float): Float = left() + x * boxSize()

    private fun toViewY(y: Float): Float = bottom() - y * boxSize()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = resolveSize(defaultSize, widthMeasureSpec)
        val h = resolveSize(defaultSize, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val x0 = toViewX(0f)
        val y0 = toViewY(0f)
        val x3 = toViewX(1f)
        val y3 = toViewY(1f)
        canvas.drawRect(x0, y3, x3, y0, guidePaint)
        path.reset()
        path.moveTo(x0, y0)
        path.cubicTo(toViewX(ctr0.x), toViewY(ctr0.y), toViewX(ctr1.x), toViewY(ctr1.y), x3, y3)
        canvas.drawPath(path, curvePaint)
        if (isOnlyForShowPath) {
            return
        }
        canvas.drawLine(x0, y0, toViewX(ctr0.x), toViewY(ctr0.y), guidePaint)
        canvas.drawLine(x3, y3, toViewX(ctr1.x), toViewY(ctr1.y), guidePaint)
        canvas.drawCircle(toViewX(ctr0.x), toViewY(ctr0.y), handleRadius, if (active == 0) activePaint else handlePaint)
        canvas.drawCircle(toViewX(ctr1.x), toViewY(ctr1.y), handleRadius, if (active == 1) activePaint else handlePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isOnlyForShowPath) {
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                active = nearestHandle(event.x, event.y)
                when (active) {
                    0 -> ctrListener?.onCtr0Selected()
                    1 -> ctrListener?.onCtr1Selected()
                    else -> ctrListener?.onSelectionCleared()
                }
                invalidate()
                if (active < 0) {
                    return false
                }
                dragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
                pathListener?.onBegin()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val point = activePoint()
                if (!dragging || point == null) {
                    return false
                }
                point.set(clamp((event.x - left()) / boxSize()), clamp((bottom() - event.y) / boxSize()))
                invalidate()
                notifyChanged()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) {
                    return false
                }
                dragging = false
                pathListener?.onEnd()
                return true
            }
        }
        return false
    }

    /** The handle within three radii of the touch, the closer one when both are; -1 for none. */
    private fun nearestHandle(x: Float, y: Float): Int {
        val d0 = distance(x, y, ctr0)
        val d1 = distance(x, y, ctr1)
        val reach = handleRadius * 3
        return when {
            d0 > reach && d1 > reach -> -1
            d0 <= d1 -> 0
            else -> 1
        }
    }

    private fun distance(x: Float, y: Float, p: PointF): Float {
        val dx = x - toViewX(p.x)
        val dy = y - toViewY(p.y)
        return Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
    }
}
