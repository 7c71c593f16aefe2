/*
 * A zoomable view that shows a bitmap scaled to fit, lays an optional mask over it and turns
 * finger strokes into point lists in source-bitmap coordinates. Touches reach onTouchListener
 * through MatteViewAttacher only between startDrawing and stopDrawing, and run beginStroke,
 * addMovePoint and endStroke, which ends in finishStroke. fitImageToView, run on every onDraw and
 * after first layout, sets resizedBitmap and resizeScale. updateMatrices needs both of those to
 * build transformmatrix. mapPoint and smoothPoints use that matrix to turn view points into bitmap
 * points, which go to onMovePositionListener live, to onProcessResult as a stroke or to onTap as a
 * single point.
 */
package layout.matte

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Xfermode
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.UiThread
import app.callback.ActionCallback
import callback.ResultCallback
import app.geometry.MathUtils
import app.geometry.MiscUtils
import app.geometry2.PathMeshUtils
import app.util2.AppUtils
import app.util2.BitmapUtils
import app.util2.ThreadPools
import analytics.BitmapPool
import com.elrirel.data.MySize
import kotlin.math.abs

class matte_draw_view(context: Context) : View(context) {
    
    /**
     * Receives each stroke position already mapped to bitmap coordinates, with the pen size in the
     * same units; onMoveStart is called when a zoom gesture starts.
     */
    interface MovePositionListener {
        fun onMoveStart()
        fun onMovePoint(pt: PointF, penSize: Float)
    }
    
    /**
     * Read through a non-null assertion by currentDrawPenSize, so it must be set before any stroke
     * is dispatched or finished.
     */
    interface DrawPathProvider {
        fun getPenSize(): Float
        fun getColor(): Int
    }
    
    var srcbitmap: Bitmap? = null
    var onMovePositionListener: MovePositionListener? = null
    /**
     * Becomes true once the finger moves more than 5 pixels on either axis from the down point;
     * finishStroke uses it to tell a stroke from a tap.
     */
    private var moved: Boolean = false
    var model: Int = 0
    var onProcessResult: ResultCallback<Float, List<PointF>>? = null
    var onFetchDrawPath: DrawPathProvider? = null
    var onTap: ActionCallback<PointF>? = null
    var resizedBitmap: Bitmap? = null
    /**
     * Setting a mask invalidates, so it shows on the next draw.
     */
    var maskBitmap: Bitmap? = null
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Size of the last fitted bitmap, or 0 by 0 when there is no source; used as the draw
     * destination and as the attacher's image size.
     */
    val resizedSize = MySize()
    val photoViewAttacher = MatteViewAttacher(this)
    var resultPointScale = 0f
    /**
     * Installed on the attacher only by startDrawing and removed by stopDrawing.
     */
    val onTouchListener: MatteViewAttacher.MatteTouchListener = object : MatteViewAttacher.MatteTouchListener {
        override fun onZoomEvent(ev: MotionEvent?) {
            // A pinch discards the stroke in progress, so a zoom is never reported as a drawn
            // stroke.
            if (points.size > 0) {
                points.clear()
                invalidate()
            }
            if (onMovePositionListener != null) {
                onMovePositionListener!!.onMoveStart()
            }
        }
        
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (v == null || event == null) {
                return true
            }
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    return beginStroke(event)
                }
                
                MotionEvent.ACTION_MOVE -> {
                    addMovePoint(event)
                    return true
                }
                
                MotionEvent.ACTION_UP -> {
                    endStroke(event)
                    return true
                }
                
                // A cancelled gesture is finished like a lift, so its points are still reported.
                MotionEvent.ACTION_CANCEL -> {
                    endStroke(event)
                    return true
                }
            }
            return true
        }
    }
    /**
     * Current stroke in view coordinates; cleared on down, on zoom and after each finishStroke.
     */
    private val points = ArrayList<PointF>()
    private val downPoint = PointF()
    /**
     * Maps view coordinates to source-bitmap coordinates; rebuilt by updateMatrices.
     */
    val transformmatrix = Matrix()
    val invertmatrix = Matrix()
    val imageScaleMatrix = Matrix()
    val invertImageScaleMatrix = Matrix()
    /**
     * Fitted width divided by source width, times resultPointScale: a 2000 px wide source fitted
     * to 1000 px with resultPointScale 1 gives 0.5.
     */
    var resizeScale = 1f
    private val srcRect = Rect()
    private val dstRect = Rect()
    val path = Path()
    val pathPaint = Paint()
    val pointPaint = Paint()
    var defaultpathWidth = 0f
    val oldpath = Path()
    val kEraserScale = 1f
    private val eraserXfermode: Xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    var keepTrackOnEraser: Boolean = false
    var drawPackPoint = false
    /**
     * The mask and live stroke go into a separate pooled layer, so the CLEAR eraser stroke removes
     * mask pixels only and never the photo drawn directly on the canvas.
     */
    public override fun onDraw(canvas: Canvas) {
        fitImageToView(canvas.width, canvas.height)
        canvas.save()
        canvas.concat(photoViewAttacher.getDrawMatrix())
        drawImage(canvas)
        canvas.restore()
        if (resizedBitmap != null) {
            val layer = BitmapPool.obtainArgb8888(canvas.width, canvas.height)
            val layerCanvas = Canvas(layer)
            layerCanvas.save()
            layerCanvas.concat(photoViewAttacher.getDrawMatrix())
            drawMask(layerCanvas)
            layerCanvas.restore()
            if (drawPackPoint) {
                // Drawn after restore, without the draw matrix, because points are in view
                // coordinates.
                drawPath(layerCanvas)
            }
            canvas.drawBitmap(layer, 0f, 0f, BitmapUtils.noFilterPaint)
            BitmapPool.returnToPool(layer)
        }
    }
    /**
     * init sets padding to 0, so this equals the view width unless padding changes later.
     */
    private val viewWidth: Int
        get() = getWidth() - getPaddingLeft() - getPaddingRight()
    
    private val viewHeight: Int
        get() = getHeight() - getPaddingTop() - getPaddingBottom()
    
    fun fitImageToView(width: Int, height: Int) {
        if (srcbitmap == null) {
            resizedSize.set(0, 0)
            return
        }
        // A fitted bitmap is recomputed and assigned on every call, even when the early return
        // below is taken.
        val rsize = BitmapUtils.scaleFitInside(srcbitmap!!, width, height)
        resizedBitmap = rsize
        // Example: a 2000 px source fitted to 1000 px with resultPointScale 1 gives 0.5; unchanged
        // size and scale skip the rebuild.
        val newResizeScale = rsize.width.toFloat() / srcbitmap!!.width * resultPointScale
        // Same size and scale as last pass, so the scale matrices are still valid; only the
        // attacher is refreshed.
        if (resizedSize.width == rsize.width && resizedSize.height == rsize.height && resizeScale == newResizeScale) {
            photoViewAttacher.setImageSize(resizedSize.width, resizedSize.height)
            return
        }
        resizedSize.set(rsize.width, rsize.height)
        resizeScale = resizedSize.width.toFloat() / srcbitmap!!.width * resultPointScale
        // Scales about the source centre.
        imageScaleMatrix.setScale(resizeScale, resizeScale, (srcbitmap!!.width / 2).toFloat(), (srcbitmap!!.height / 2).toFloat())
        imageScaleMatrix.invert(invertImageScaleMatrix)
        updateMatrices()
        photoViewAttacher.setImageSize(resizedSize.width, resizedSize.height)
    }
    
    /**
     * updateMatrices asserts srcbitmap and resizedBitmap are non-null, so an image must be set and
     * fitted before this is called.
     */
    fun startDrawing(
        onFetchDrawPath: DrawPathProvider,
        onTap: ActionCallback<PointF>?,
        onResult: ResultCallback<Float, List<PointF>>
    ) {
        this.onFetchDrawPath = onFetchDrawPath
        this.onTap = onTap
        model = 1
        updateMatrices()
        this.onProcessResult = onResult
        photoViewAttacher.setTouchListener(onTouchListener)
    }
    
    fun stopDrawing() {
        model = 0
        photoViewAttacher.setTouchListener(null)
    }
    
    @UiThread
    fun setImage(srcImage: Bitmap) {
        // rescaleBitmap reuses the previous fitted size only when a resizedBitmap exists;
        // fitImageToView then refits to the current view size.
        srcbitmap = srcImage
        if (srcbitmap != null) {
            rescaleBitmap()
            fitImageToView(viewWidth, viewHeight)
            photoViewAttacher.setImageSize(resizedSize.width, resizedSize.height)
        }
        invalidate()
    }
    
    val currentDrawPenSize: Float
        get() {
            val penSize = onFetchDrawPath!!.getPenSize()
            // keepTrackOnEraser is true from init, giving the raw size; otherwise the size is
            // multiplied by kEraserScale, which is 1.
            return if (keepTrackOnEraser) penSize else penSize * kEraserScale
        }
    
    val scale: Float
        get() = MathUtils.matrixScale(Matrix(photoViewAttacher.getDrawMatrix()))
    
    /**
     * The down point is sent to the listener but not added to points; matrices are refreshed
     * first, so dispatch passes false.
     */
    fun beginStroke(event: MotionEvent): Boolean {
        points.clear()
        moved = false
        val pt = PointF(event.x, event.y)
        downPoint.set(pt)
        updateMatrices()
        dispatchPoint(pt, false)
        return true
    }
    
    fun addMovePoint(event: MotionEvent) {
        val pt = PointF(event.x, event.y)
        if (points.size > 0) {
            val lastPoint = points[points.size - 1]
            // A repeat of the last point is dropped for both the listener and the stroke.
            if (lastPoint == pt) {
                return
            }
        }
        dispatchPoint(pt, true)
        points.add(pt)
        if (!moved) {
            // Example: down at (100,100), move to (103,106): dy is 6, above 5, so this becomes a
            // stroke.
            if (abs(pt.x - downPoint.x) > 5 || abs(pt.y - downPoint.y) > 5) {
                moved = true
            }
        }
        invalidate()
    }
    
    fun endStroke(event: MotionEvent) {
        val pt = PointF(event.x, event.y)
        // Appends the lift point unless it repeats the last one, so a tap without moves still
        // leaves one point.
        if (points.size == 0 || points[points.size - 1] != pt) {
            points.add(pt)
        }
        finishStroke()
    }
    
    // Maps view coordinates back into source bitmap coordinates
    fun updateMatrices() {
        // Because each step pre-multiplies, a point goes through the inverted draw matrix first,
        // then the translation by half the fitted size, the 1/resizeScale scale and last the
        // translation by minus half the source size.
        photoViewAttacher.getDrawMatrix().invert(invertmatrix)
        transformmatrix.reset()
        transformmatrix.preTranslate(-srcbitmap!!.width / 2f, -srcbitmap!!.height / 2f)
        transformmatrix.preScale(1f / resizeScale, 1f / resizeScale)
        transformmatrix.preTranslate(resizedBitmap!!.width / 2f, resizedBitmap!!.height / 2f)
        transformmatrix.preConcat(invertmatrix)
    }
    
    fun dispatchPoint(pt: PointF, calTrans: Boolean) {
        if (onMovePositionListener != null) {
            val originPenSize = currentDrawPenSize
            val scale = scale
            // The zoom is clamped to at least 0.0001 to avoid dividing by zero; pen 20,
            // resizeScale 0.5 and zoom 2 give 20 / 0.5 / 2 = 20.
            val clampScale = if (scale < 0.0001f) 0.0001f else scale
            val penSize = originPenSize / resizeScale / clampScale
            // Moves may follow a zoom or pan, so the matrices are rebuilt before mapping.
            if (calTrans) {
                updateMatrices()
            }
            val dstPosition = PointF(pt.x, pt.y)
            mapPoint(dstPosition)
            onMovePositionListener!!.onMovePoint(dstPosition, penSize)
        }
    }
    
    fun drawImage(canvas: Canvas) {
        if (resizedBitmap != null) {
            srcRect.set(0, 0, resizedBitmap!!.width, resizedBitmap!!.height)
            dstRect.set(0, 0, resizedSize.width, resizedSize.height)
            canvas.drawBitmap(resizedBitmap!!, srcRect, dstRect, BitmapUtils.antiAliasPaint)
        }
    }
    
    fun resetPhotoMatrix() {
        photoViewAttacher.resetMatrix()
    }
    
    fun rescaleBitmap() {
        if (resizedBitmap != null) {
            // Refits the source to the previous fitted width and height.
            resizedBitmap = BitmapUtils.scaleFitInside(
                srcbitmap,
                resizedBitmap!!.width,
                resizedBitmap!!.height
            )
        }
    }
    
    fun mapPoint(pt: PointF) {
        MiscUtils.transformPoint(pt, transformmatrix)
    }
    
    fun smoothPoints(array: List<PointF>): List<PointF> {
        // The cast needs a mutable list, which points is; tolerance is 0.5.
        val simplifyCurve = PathMeshUtils.simplifyCurve(array as MutableList<PointF>, 0.5f)
        // If the simplifier returns the input itself, a new list is made for the result.
        val newPoints =
            if (simplifyCurve != array) simplifyCurve else ArrayList(array)
        updateMatrices()
        for (pt in newPoints) {
            MiscUtils.transformPoint(pt, transformmatrix)
        }
        return newPoints
    }
    
    fun finishStroke() {
        if (moved) {
            if (onProcessResult != null && points.size > 0) {
                // Simplify the stroke and map it into bitmap coordinates
                val newPoints = smoothPoints(points)
                val originPenSize = currentDrawPenSize
                val scale = scale
                val clampScale = if (scale < 0.0001f) 0.0001f else scale
                val penSize = originPenSize / resizeScale / clampScale
                // Pen size uses the same zoom-clamped formula as dispatchPoint.
                onProcessResult!!.onResult(penSize, newPoints)
            }
        } else {
            if (onTap != null && points.size > 0) {
                val newPoints = smoothPoints(points)
                // A tap reports only the first mapped point.
                onTap!!.doAction(newPoints[0])
            }
        }
        // Points are cleared in both branches, so the next stroke starts empty.
        points.clear()
        invalidate()
    }
    
    fun drawMask(canvas: Canvas) {
        if (maskBitmap != null) {
            // The mask is rescaled to the fitted bitmap size once and stored through the setter,
            // which invalidates again.
            if (maskBitmap!!.width != resizedBitmap!!.width || maskBitmap!!.height != resizedBitmap!!.height) {
                maskBitmap = Bitmap.createScaledBitmap(
                    maskBitmap!!, resizedBitmap!!.width, resizedBitmap!!.height, true
                )
            }
            srcRect.set(0, 0, resizedBitmap!!.width, resizedBitmap!!.height)
            dstRect.set(0, 0, resizedSize.width, resizedSize.height)
            canvas.drawBitmap(maskBitmap!!, srcRect, dstRect, BitmapUtils.antiAliasPaint)
        }
    }
    
    /**
     * Builds a polyline through the stroke points; with keepTrackOnEraser the stroke paints in the
     * provider colour, otherwise CLEAR punches it out of the mask layer.
     */
    fun drawPath(canvas: Canvas) {
        if (onFetchDrawPath != null) {
            path.reset()
            oldpath.reset()
            if (points.size > 0) {
                val color = onFetchDrawPath!!.getColor()
                val penSize = currentDrawPenSize
                var pt = points[0]
                path.moveTo(pt.x, pt.y)
                if (points.size > 1) {
                    for (i in 1..points.size - 1) {
                        pt = points[i]
                        path.lineTo(pt.x, pt.y)
                    }
                }
                if (keepTrackOnEraser) {
                    pathPaint.strokeWidth = penSize
                    pathPaint.color = color
                    pathPaint.xfermode = null
                } else {
                    // Full alpha makes the erasing stroke clear completely.
                    pathPaint.alpha = 255
                    pathPaint.strokeWidth = penSize
                    pathPaint.xfermode = eraserXfermode
                }
                canvas.drawPath(path, pathPaint)
                // Reset so the paint carries no xfermode into later draws.
                pathPaint.xfermode = null
            }
        }
    }
    
    init {
        keepTrackOnEraser = true
        drawPackPoint = true
        // Forces software rendering for this view.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        setPadding(0, 0, 0, 0)
        photoViewAttacher.setMatrixChangeListener { // matrix changed
            // The invalidate is posted to the UI thread.
            ThreadPools.runOnUiThread { invalidate() }
        }
        photoViewAttacher.setZoomable(true)
        photoViewAttacher.allowParentIntercept = false
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed at once, so this fit runs only after the first layout; later fits happen
                // in onDraw.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                fitImageToView(viewWidth, viewHeight)
            }
        })
        resultPointScale = 1f
        pathPaint.style = Paint.Style.STROKE
        pathPaint.color = Color.WHITE
        // Default stroke width is 4 dp.
        defaultpathWidth = 4f * AppUtils.getDensity()
        pathPaint.strokeWidth = defaultpathWidth
        pathPaint.isAntiAlias = true
        pathPaint.strokeJoin = Paint.Join.ROUND
        pathPaint.strokeCap = Paint.Cap.ROUND
        pointPaint.style = Paint.Style.FILL
        pointPaint.color = Color.WHITE
        pointPaint.isAntiAlias = true
        pointPaint.strokeJoin = Paint.Join.ROUND
        pointPaint.strokeCap = Paint.Cap.ROUND
    }
}
