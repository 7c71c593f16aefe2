/*
 * Runs the smart-select matte tool. The user's keep and remove strokes are drawn into
 * grabcutOperBitmap, downscaled, and fed to native GrabCut, whose result is scaled back into
 * oldMask and then carried into currentShowMask and output_bitmap. A stroke moves through
 * startGrabCut, then runGrabCut on threadPool, then showGrabCutResult on main, then
 * prepareGrabCutMask on threadPool, then finishGrabCutMask on main. Every hop checks a generation
 * number so that work started before a reset or destroy is dropped. A tap instead traces a border
 * from the tapped pixel and merges that region into both bitmaps directly. lockGrab guards the
 * native handle and the bitmaps the background steps write, while GrabMoveAction and
 * MaskSnapshotAction restore or replay those bitmaps for undo and redo.
 */
package layout.matte

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import app.async.HideListener
import app.ixbetix.ArgbColors
import app.ixbetix.IxbeTixFragment
import app.ixbetix.ModeConstants
import app.picker.LoadingDialog
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.BitmapUtils
import app.util2.ThreadPools
import analytics.BitmapPool
import ui.viewstack.ViewStack

import com.elrirel.R
import com.elrirel.natives.NativeMethods
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.MyUndoManager
import com.wang.avi.AVLoadingIndicatorView

import snapshots.BitmapSnapshot

import app.callback.ActionCallback
import callback.ResultCallback

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong

import layout.common.iviews.CommonIViewWrapper

class GrabcutMatteMethod(
    context: Context,
    weakOwner: WeakReference<IxbeTixFragment>,
    undoManager: MyUndoManager,
    loadingDialog: LoadingDialog,
    containerId: Int,
    activity: FragmentActivity,
    srcbitmap: Bitmap,
    currentShowMask: Bitmap,
    output_bitmap: Bitmap,
    oldMask: Bitmap,
    zoomBitmap: Bitmap,
    viewStack: ViewStack,
    aviLoading: AVLoadingIndicatorView,
    eraserZoomView: ImageView,
    drawView: matte_draw_view,
    drawcontainer: View,
    callOnBack: HideListener? = null,
) :
    BaseMatteMethodMenusUI(
        context, weakOwner, undoManager,
        containerId, activity, loadingDialog,
        srcbitmap, currentShowMask,
        output_bitmap, oldMask, zoomBitmap,
        viewStack, aviLoading, eraserZoomView,
        drawView, drawcontainer, callOnBack
    ) {

    /**
     * Native GrabCut state returned by NativeMethods.grabCut and passed back into the next call; 0
     * means none is held.
     */
    var grabCutHandler: Long = 0
    /**
     * Set by onDestroy; volatile so background tasks and the stroke callback see it through
     * isCurrentGeneration or the direct check.
     */
    @Volatile
    private var released = false
    var iviewWrapper: CommonIViewWrapper? = null
    var smartSelectKeep: RadioButton? = null

    /**
     * The op bitmap resized to kMaskWidth square, taken when the tool opens, after each tap and on
     * undo/redo of a tap; GrabMoveAction restores from it before replaying strokes. Null while the
     * panel is hidden.
     */
    var baseGrabcutBitmap: BitmapSnapshot? = null

    data class GrabMoveItem(val points: List<PointF>, val isKeep: Boolean)

    /**
     * Colors written into grabcutOperBitmap for keep (GC_FGD) and remove (GC_BGD) strokes; GC_BGD
     * is also written by remove taps and remove-mode eraser strokes.
     */
    val GC_FGD: Int = Color.argb(255, 0x88, 0x88, 0x88)
    val GC_BGD: Int = Color.argb(255, 0x44, 0x44, 0x44)

    /**
     * Working size: the source is fitted within 400 by 400 for GrabCut, and undo snapshots are
     * resized to 400 by 400.
     */
    val kMaskWidth = 400

    lateinit var imageForGrabCut: Bitmap
    lateinit var resizedMaskBitamp: Bitmap

    /**
     * Held by runGrabCut, prepareGrabCutMask, resetAllEdits and the handle release in onDestroy,
     * so the native handle is not freed while a GrabCut call holds the lock.
     */
    val lockGrab = Object()
    /**
     * Bumped by resetAllEdits and onDestroy; each async step compares the value it captured, so a
     * run captured at 5 is dropped once a reset raises the counter to 6.
     */
    private val generationCounter = AtomicLong()

    //将编辑过程中特征后的图片暂时保存下来，不保存到历史中
    var grabcutOperBitmap: Bitmap
    /**
     * Kept in sync with the keep radio button; picks the stroke color and whether a tap adds or
     * removes.
     */
    var smartSelectIsKeep = true

    val removedColor = Color.RED
    val keepColor = Color.GREEN
    /**
     * Stroke width in pixels scaled by density, so density 3 gives 3 px lines and a 3 px radius
     * dot for a one-point stroke.
     */
    val kGrabCutStrokeWidth = 1 * AppUtils.getDensity()
    /**
     * Gives drawView the pen width and a green or red color by mode while smart select is active;
     * strokes stored in the op bitmap use GC_FGD or GC_BGD instead.
     */
    val smartSelectDrawFetch = object : matte_draw_view.DrawPathProvider {
        override fun getPenSize() = kGrabCutStrokeWidth
        override fun getColor() = if (smartSelectIsKeep) keepColor else removedColor
    }

    /**
     * Runs when a stroke ends: draws it into grabcutOperBitmap, starts GrabCut and records a
     * GrabMoveAction. Empty point lists are ignored because drawStroke reads points[0].
     */
    val onMoveForSmartSelect = object : ResultCallback<Float, List<PointF>> {
        override fun onResult(penSize: Float, value: List<PointF>?) {
            if (released || value == null || value.size < 1) {
                return
            }

            val canvas = Canvas(grabcutOperBitmap)
            drawStroke(value, smartSelectIsKeep, canvas)
            startGrabCut()

            //撤销重做用
            val item = GrabMoveItem(value, smartSelectIsKeep)
            // The copy freezes the strokes made before this one. The live list keeps growing and
            // is cleared on the next tap, so undoing this entry redraws exactly the earlier
            // strokes.
            val action = GrabMoveAction(baseGrabcutBitmap!!, ArrayList(onetimeGrabPoints), item)
            undoManager.add(action)

            // Appended after the action is built, so the item is not in its own queue and perform
            // draws it once.
            onetimeGrabPoints.add(item)
        }
    }

    /**
     * Strokes since the last base snapshot, in order; cleared when the tool opens or hides, on
     * reset, and when a tap commits.
     */
    val onetimeGrabPoints = ArrayList<GrabMoveItem>(10)
    val onTapForSmartSelect: ActionCallback<PointF>

    /**
     * Passed to traceBorder as its two threshold arguments.
     */
    val kMinLowForFlood = 20
    val kMaxLowForFlood = 40

    /**
     * Handles taps by showing the loading dialog and running applySmartSelect on threadPool, so
     * the trace does not block the main thread.
     */
    private class SmartSelectTapListener(
        private val loadingDialog: LoadingDialog,
        private val method: GrabcutMatteMethod,
        private val srcBitmap: Bitmap,
        private val oldMask: Bitmap,
        private val currentShowMask: Bitmap,
        private val undoManager: MyUndoManager
    ) : ActionCallback<PointF> {
        override fun doAction(value: PointF?) {
            if (value == null) {
                return
            }

            loadingDialog.show()
            method.threadPool.submit {
                applySmartSelect(
                    value, srcBitmap, method, oldMask,
                    currentShowMask, undoManager
                )
            }
        }

        companion object {
            /**
             * Captures the before-state in a MaskSnapshotAction and traces the tapped region. It
             * merges that region into grabcutOperBitmap and oldMask according to keep mode and
             * whether the op bitmap already has content, recomposites currentShowMask, and posts
             * finishSmartSelect.
             */
            fun applySmartSelect(
                f: PointF,
                srcBitmap: Bitmap,
                method: GrabcutMatteMethod,
                oldMask: Bitmap,
                currentShowMask: Bitmap,
                undoManager: MyUndoManager
            ) {
                var action: MaskSnapshotAction? = null
                // Taps outside the source bitmap change nothing. finishSmartSelect is still posted
                // so the loading dialog gets closed through path, with no undo entry
                // added.
                if (f.x >= 0 && f.x < srcBitmap.width && f.y >= 0 && f.y < srcBitmap.height) {
                    // Built before any bitmap changes, so its initial snapshots hold the pre-tap
                    // state.
                    action = method.MaskSnapshotAction(
                        oldMask,
                        method.grabcutOperBitmap,
                        method.smartSelectIsKeep
                    )

                    val bmp = BitmapUtils.traceBorder(
                        srcBitmap, f.x.toInt(), f.y.toInt(),
                        method.kMinLowForFlood, method.kMaxLowForFlood, method.smartSelectIsKeep,
                        method.kMaskColor
                    )

                    // True when grabcutOperBitmap has any non-transparent pixel, meaning strokes
                    // or an earlier trace already exist.
                    val opTraced = BitmapUtils.getNonTransparentRect(method.grabcutOperBitmap).width() > 0
                    if (opTraced) {
                        //已经trace过，涂鸦保持，只是本次进行边缘锁定
                        if (method.smartSelectIsKeep) {
                            NativeMethods.imageOrOp(method.grabcutOperBitmap, bmp)
                            NativeMethods.imageOrOp(oldMask, bmp)
                        } else {
                            //本次去除模式，涂鸦也去除
                            NativeMethods.setColorByMask(method.grabcutOperBitmap, method.GC_BGD, bmp, false)
                            NativeMethods.setColorByMask(oldMask, Color.TRANSPARENT, bmp, false)
                        }
                    } else {
                        //还没有trace过，涂鸦为保持，本次为保持模式，则追加模式只保留框内内容，
                        // 本次为去除模式，则判定为清除框内内容
                        if (method.smartSelectIsKeep) {
                            NativeMethods.imageOrOp(method.grabcutOperBitmap, bmp)
                            NativeMethods.imageOrOp(oldMask, bmp)
                        } else {
                            NativeMethods.setColorByMask(method.grabcutOperBitmap, method.GC_BGD, bmp, false)
                            // Unlike the remove case above, oldMask is set with
                            // ArgbColors.argbColor and the last flag true, not TRANSPARENT and
                            // false.
                            NativeMethods.setColorByMask(oldMask, ArgbColors.argbColor, bmp, true)
                        }
                    }

                    //老底没变，但是显示结果变了，需要重新合成一下显示的图片
                    BitmapUtils.drawBitmapWithMode(oldMask,null ,currentShowMask, null)
                } else {
                    AppLogger.error(
                        ModeConstants.getMode(),
                        "tap point :"
                            + f
                            + ", out of bitmap range:["
                            + srcBitmap.width
                            + ","
                            + srcBitmap.height
                            + "]"
                    )
                }

                // Copied into a val so the posted lambda captures a fixed value rather than the
                // mutable var.
                val c1 = action
                ThreadPools.postOnMain { finishSmartSelect(method, c1, oldMask, undoManager) }
            }

            fun finishSmartSelect(method: GrabcutMatteMethod, snapshotAction: MaskSnapshotAction?, oldMask:Bitmap,
                                  undoManager: MyUndoManager) {
                // Hands PerformCallback to the inherited path; its doAction ends editing and
                // records the undo entry when there is one.
                method.path(PerformCallback(method, snapshotAction, oldMask, undoManager))
            }

            /**
             * 结束编辑，并把本次点选的结果记录到撤销栈
             */
            private class PerformCallback(
                private val method: GrabcutMatteMethod,
                private val snapshotAction: MaskSnapshotAction?,
                private val bitmap: Bitmap,
                private val undoManager: MyUndoManager
            ) : ActionCallback<Bitmap> {
                override fun doAction(value: Bitmap?) {

                    method.finishEditing()

                    snapshotAction?.let {
                        // Captures the after-state that perform restores on redo; bitmap here is
                        // oldMask.
                        it.updateSnapshot(bitmap, method.grabcutOperBitmap)
                        val tmp = BitmapUtils.resize(
                            method.grabcutOperBitmap, method.kMaskWidth,
                            method.kMaskWidth
                        )
                        // The tap becomes the new stroke base: later GrabMoveActions restore from
                        // this snapshot, and onetimeGrabPoints starts empty.
                        method.baseGrabcutBitmap = BitmapSnapshot(tmp)
                        method.onetimeGrabPoints.clear()

                        undoManager.add(snapshotAction)
                    }
                }
            }
        }
    }

    /**
     * onTapForSmartSelect is a val assigned here. grabcutOperBitmap is obtained at the source's
     * full size after imageForGrabCut and resizedMaskBitamp are prepared.
     */
    init {
        onTapForSmartSelect =
            SmartSelectTapListener(loadingDialog, this, srcbitmap, oldMask, currentShowMask, undoManager)
        prepareGrabCutImage()

        grabcutOperBitmap = BitmapPool.obtainArgb8888(srcbitmap.width, srcbitmap.height)
    }

    override fun getIdentifier(): Any? = null

    /**
     * In both cases the cutout selection is cleared afterwards.
     */
    override fun onShowChange(selected: Boolean, isMultitimes: Boolean) {
        if (selected) {
            updateSmartSelectView(true)
        } else {
            updateSmartSelectView(false)
        }

        setCutoutSelected(false)
    }

    /**
     * Bumps the generation first so in-flight steps stop, then frees the native handle under the
     * lock, so a run already inside runGrabCut finishes before the handle goes.
     */
    override fun resetAllEdits() {
        generationCounter.incrementAndGet()
        synchronized(lockGrab) { releaseGrabCutHandle() }

        super.resetAllEdits()

        loadingDialog.dismiss()
        setLoadingVisibleLater(false)
        onetimeGrabPoints.clear()

        grabcutOperBitmap.eraseColor(Color.TRANSPARENT)

        // A non-null base means the panel is open; the base is reset from the cleared op bitmap so
        // later stroke undos start from empty.
        if (baseGrabcutBitmap != null) {
            baseGrabcutBitmap = BitmapSnapshot(grabcutOperBitmap)
        }
    }

    /**
     * Draws one stroke in GC_FGD or GC_BGD. SRC mode replaces pixels including alpha, so a remove
     * stroke overwrites an earlier keep stroke instead of blending with it. points must be
     * non-empty.
     */
    fun drawStroke(points: List<PointF>, isKeep: Boolean, canvas: Canvas) {
        val firstP = points[0]
        val paint = Paint()
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        paint.strokeWidth = kGrabCutStrokeWidth
        paint.style = Paint.Style.STROKE
        paint.color = if (isKeep) GC_FGD else GC_BGD

        val size = points.size
        if (size > 1) {
            val path = Path()
            path.moveTo(firstP.x, firstP.y)
            for (i in 1 until size) {
                val pp = points[i]
                path.lineTo(pp.x, pp.y)
            }
            canvas.drawPath(path, paint)
        } else {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(firstP.x, firstP.y, kGrabCutStrokeWidth, paint)
        }
    }

    /**
     * Marks the tool released and bumps the generation so queued steps bail out, then takes the
     * handle out under the lock.
     */
    override fun onDestroy() {
        released = true
        generationCounter.incrementAndGet()
        val handler = synchronized(lockGrab) {
            val ret = grabCutHandler
            grabCutHandler = 0
            ret
        }

        super.onDestroy()

        updateSmartSelectView(false)
        loadingDialog.dismiss()
        setLoadingVisibleLater(false)

        // finishGrabCut runs on threadPool inside lockGrab, so it waits for any GrabCut call still
        // holding the lock and does not block the main thread.
        if (handler != 0L) {
            threadPool.submit {
                synchronized(lockGrab) {
                    NativeMethods.finishGrabCut(handler)
                }
            }
        }
    }

    /**
     * Returns false when the generation is stale. It also returns false when the op bitmap has
     * nothing visible after pending eraser strokes are merged; that case clears oldMask and
     * finishes at once, still calling action. Otherwise GrabCut is queued on threadPool and it
     * returns true.
     */
    fun startGrabCut(action: HideListener? = null): Boolean {
        val generation = generationCounter.get()
        if (!isCurrentGeneration(generation)) {
            return false
        }

        val canvas = Canvas(grabcutOperBitmap)
        // Pending eraser strokes are merged before the visibility check so they count toward it.
        drawEraserQueue(canvas)

        if (!BitmapUtils.hasVisibleRegion(grabcutOperBitmap)) {
            oldMask.eraseColor(Color.TRANSPARENT)
            BitmapUtils.drawBitmapWithMode(oldMask, null, currentShowMask, null)
            finishEditing()
            action?.onHide()
            return false
        }

        eraserQueue.clear()
        if (!loadingDialog.isShowing) {
            loadingDialog.show()
        }
        // grabcutOperBitmap has the source's size, so fitting it within kMaskWidth gives the same
        // dimensions as imageForGrabCut, and both go into one native call.
        val tmp: Bitmap? = BitmapUtils.resizeMax(grabcutOperBitmap, kMaskWidth, kMaskWidth)
        threadPool.submit {
            runGrabCut(generation,tmp!!, action)
        }
        return true
    }

    /**
     * False once released, or after any reset or destroy since the generation was captured.
     */
    fun isCurrentGeneration(generation: Long): Boolean {
        return !released && generationCounter.get() == generation
    }

    fun drawEraserQueue(canvas: Canvas) {
        for (item in eraserQueue) {
            drawEraserStroke(item.points, item.penSize, item.keep, canvas)
        }
    }

    /**
     * 封装一下涂鸦后的Mask对象，用于撤销重做
     */
    inner class MaskSnapshotAction(lastMask: Bitmap, lastOp: Bitmap, val isKeep:Boolean) : UserAction() {
        /**
         * Snapshots are resized to 400 by 400 when either side of lastMask exceeds kMaskWidth, as
         * with a 1200 by 800 mask; a 300 by 200 mask is kept as is. The op snapshot follows
         * lastMask's size test.
         */
        private val initialMask = if (lastMask.width > kMaskWidth || lastMask.height > kMaskWidth) {
            BitmapSnapshot(BitmapUtils.resize(lastMask, kMaskWidth, kMaskWidth))
        } else {
            BitmapSnapshot(lastMask)
        }
        private val initialOp= if (lastMask.width > kMaskWidth || lastMask.height > kMaskWidth) {
            BitmapSnapshot(BitmapUtils.resize(lastOp, kMaskWidth, kMaskWidth))
        } else {
            BitmapSnapshot(lastOp)
        }

        lateinit var curMask:BitmapSnapshot
        lateinit var curOpBitmap:BitmapSnapshot

        /**
         * Called after a tap completes to capture the after-state.
         */
        fun updateSnapshot(curMask:Bitmap, curOp:Bitmap) {
            if (curMask.width > kMaskWidth || curMask.height > kMaskWidth) {
                this.curMask = BitmapSnapshot(BitmapUtils.resize(curMask, kMaskWidth, kMaskWidth))
            } else {
                this.curMask = BitmapSnapshot(curMask)
            }

            if (curMask.width > kMaskWidth || curMask.height > kMaskWidth) {
                this.curOpBitmap = BitmapSnapshot(BitmapUtils.resize(curOp, kMaskWidth, kMaskWidth))
            } else {
                this.curOpBitmap = BitmapSnapshot(curOp)
            }
        }

        /**
         * Restores the after-state into oldMask and grabcutOperBitmap, recomposites the shown
         * mask, and makes the restored op bitmap the new stroke base.
         */
        override fun perform() {
            setLoadingVisibleLater(true)

                curMask.restore(oldMask)
                curOpBitmap.restore(grabcutOperBitmap)

            BitmapUtils.drawBitmapWithMode(this@GrabcutMatteMethod.oldMask,null ,
                    currentShowMask, null)
            val tmp = BitmapUtils.resize(grabcutOperBitmap, kMaskWidth, kMaskWidth)
            baseGrabcutBitmap = BitmapSnapshot(tmp)
            path(PerformRestoreCallback(this@GrabcutMatteMethod))
        }

        /**
         * Mirrors perform with the pre-tap snapshots.
         */
        override fun undo() {
            setLoadingVisibleLater(true)

            initialMask.restore(oldMask)
            initialOp.restore(grabcutOperBitmap)

            BitmapUtils.drawBitmapWithMode(oldMask,null ,currentShowMask, null)
            val tmp = BitmapUtils.resize(grabcutOperBitmap, kMaskWidth, kMaskWidth)
            baseGrabcutBitmap = BitmapSnapshot(tmp)
            path(UndoRestoreCallback(this@GrabcutMatteMethod))
        }

        private inner class PerformRestoreCallback(private val method: GrabcutMatteMethod) :
            ActionCallback<Bitmap> {
            override fun doAction(value: Bitmap?) {
                method.finishEditing()
            }
        }

        private inner class UndoRestoreCallback(private val method: GrabcutMatteMethod) : ActionCallback<Bitmap> {
            override fun doAction(value: Bitmap?) {
                method.finishEditing()
            }
        }
    }

    /**
     * baseBitmap is the op bitmap at tool start or the last tap, and queue holds the strokes drawn
     * since then, before currentItem. Perform replays all of them plus currentItem; undo replays
     * only the queue.
     */
    inner class GrabMoveAction(
        private val baseBitmap: BitmapSnapshot, private val queue: List<GrabMoveItem>,
        private val currentItem: GrabMoveItem
    ) : UserAction() {
        /**
         * Rebuilds from the base, so the replay does not depend on what the op bitmap holds now,
         * then reruns GrabCut.
         */
        override fun perform() {
            baseBitmap.restore(grabcutOperBitmap)
            val canvas = Canvas(grabcutOperBitmap)
            for (gmi in queue) {
                drawStroke(gmi.points, gmi.isKeep, canvas)
            }
            drawStroke(currentItem.points, currentItem.isKeep, canvas)
            startGrabCut()
        }

        override fun undo() {
            baseBitmap.restore(grabcutOperBitmap)
            val canvas = Canvas(grabcutOperBitmap)
            for (gmi in queue) {
                drawStroke(gmi.points, gmi.isKeep, canvas)
            }
            startGrabCut()
        }
    }

    /**
     * Opening clears the stroke list, builds the panel once, seeds baseGrabcutBitmap, pushes the
     * panel and starts capturing strokes and taps. Closing only stops drawing.
     */
    fun updateSmartSelectView(selected: Boolean) {
        if (selected) {
            //smart select tool
            onetimeGrabPoints.clear()
            drawView.keepTrackOnEraser = true
            if (iviewWrapper == null) {
                // Runs when the panel is hidden: stops capture and drops the base snapshot and
                // stroke list.
                val e1 = object : HideListener {
                    override fun onHide() {
                        drawView.resultPointScale = 1f
                        drawView.stopDrawing()
                        setCutoutSelected(false)
                        baseGrabcutBitmap = null
                        onetimeGrabPoints.clear()
                    }
                }
                iviewWrapper = CommonIViewWrapper(context, R.layout.smart_select_view, viewStack, e1)

                val contentView = iviewWrapper!!.contentView!!
                val keep = contentView.findViewById<RadioButton>(R.id.keep)
                smartSelectKeep = keep
                val desc = contentView.findViewById<TextView>(R.id.desc)
                // Keeps smartSelectIsKeep in step with the button and swaps the hint text.
                smartSelectKeep!!.setOnCheckedChangeListener { _, isChecked ->
                    smartSelectIsKeep = isChecked
                    if (isChecked) {
                        desc.setText(R.string.smart_select_keep_remind)
                    } else {
                        desc.setText(R.string.smart_select_remove_remind)
                    }
                }
            }

            // Runs before the base snapshot is taken, so the snapshot includes its result.
            NativeMethods.setGrabcutPFG(grabcutOperBitmap, oldMask)
            val t = BitmapUtils.resize(grabcutOperBitmap, kMaskWidth, kMaskWidth)
            baseGrabcutBitmap = BitmapSnapshot(t)
            viewStack.push(iviewWrapper!!)
            // After the push, which pauses this method and so stops its drawing.
            drawView.startDrawing(smartSelectDrawFetch, onTapForSmartSelect, onMoveForSmartSelect)
        } else {
            drawView.resultPointScale = 1f
            drawView.stopDrawing()
        }
    }

    /**
     * Each shown caller holds lockGrab. Zeroing the field before the native call keeps a later
     * call from freeing the same handle twice.
     */
    fun releaseGrabCutHandle() {
        val handle = grabCutHandler
        grabCutHandler = 0
        if (handle != 0L) {
            NativeMethods.finishGrabCut(handle)
        }
    }

    /**
     * imageForGrabCut is the source fitted within 400 by 400 and is reused by every run;
     * resizedMaskBitamp matches its size and receives each GrabCut result.
     */
    fun prepareGrabCutImage() {
        imageForGrabCut = BitmapUtils.resizeMax(srcbitmap, kMaskWidth, kMaskWidth)
        resizedMaskBitamp = BitmapPool.obtainArgb8888(
            imageForGrabCut.width,
            imageForGrabCut.height
        )
    }

    /**
     * 在后台执行抠图，结果放大后写入oldMask
     */
    private fun runGrabCut(generation: Long, mask: Bitmap?, action: HideListener? = null) {
        // Checked before taking the lock and again inside it, since a reset can land while
        // waiting. A third check after the native call frees the new handle and skips writing
        // oldMask if a reset came meanwhile.
        if (!isCurrentGeneration(generation)) {
            return
        }

        synchronized(lockGrab) {
            if (!isCurrentGeneration(generation)) {
                return
            }
            resizedMaskBitamp.eraseColor(Color.TRANSPARENT)
            var handle = grabCutHandler
            handle = NativeMethods.grabCut(handle, imageForGrabCut, mask,
                resizedMaskBitamp, kMaskColor)
            // A zero return drops any earlier handle; a nonzero one is kept so the next run
            // continues from it.
            if (handle == 0L) {
                releaseGrabCutHandle()
            } else {
                grabCutHandler = handle
            }

            if (!isCurrentGeneration(generation)) {
                releaseGrabCutHandle()
                return
            }
            // Scales the small result up to the op bitmap's full size, for example back to 1200 by
            // 800, before it is drawn into oldMask.
            val scale = Bitmap.createScaledBitmap(
                resizedMaskBitamp, grabcutOperBitmap.width, grabcutOperBitmap.height,
                true
            )

            BitmapUtils.drawBitmapWithMode(scale,null , oldMask, null)
        }
        ThreadPools.postOnMain {
            showGrabCutResult(generation, action)
        }
    }

    /**
     * Main-thread step: shows the new mask, then composes the output on threadPool.
     */
    private fun showGrabCutResult(generation: Long, action: HideListener? = null) {
        if (!isCurrentGeneration(generation)) {
            return
        }
        BitmapUtils.drawBitmapWithMode(oldMask, null, currentShowMask, null)

        //显示的mask更新后，继续在后台合成输出图片
        submitGrabCut(generation, action)
    }

    /**
     * 在后台按oldMask把原图合成到输出图片
     */
    fun submitGrabCut(generation: Long, action: HideListener?) {
        threadPool.submit {
            prepareGrabCutMask(generation, action)
        }
    }

    /**
     * With a visible mask, source pixels are copied through oldMask into output_bitmap; with an
     * empty mask the whole source is drawn.
     */
    private fun prepareGrabCutMask(generation: Long, action: HideListener?) {
        synchronized(lockGrab) {
            if (!isCurrentGeneration(generation)) {
                return
            }
            if (BitmapUtils.hasVisibleRegion(oldMask)) {
                NativeMethods.copyImageWithMask(srcbitmap,
                     output_bitmap, oldMask)
            } else {
                 BitmapUtils.drawBitmapWithMode(srcbitmap,null ,
                     output_bitmap, null)
            }
        }
        ThreadPools.postOnMain {
            finishGrabCutMask(generation, action)
        }
    }

    /**
     * Last step of the chain; action gets onHide only if no reset or destroy came in between.
     */
    private fun finishGrabCutMask(generation: Long, action: HideListener?) {
        if (!isCurrentGeneration(generation)) {
            return
        }
        finishEditing()
        action?.onHide()
    }

    /**
     * 把擦除队列中的一笔绘制到画布上，去除模式的笔迹用GC_BGD颜色
     */
    fun drawEraserStroke(
        points: List<PointF>?, penSize: Float, isKeep: Boolean,
        canvas: Canvas
    ) {
        // Strokes with null or no points are skipped. A single point is drawn as a 1 px diagonal
        // line so the path is not empty.
        if (points != null && points.size >= 1) {
            eraserPaint.strokeWidth = penSize

            val firstP = points[0]
            if (points.size > 1) {
                path.reset()
                path.moveTo(firstP.x, firstP.y)
                for (i in 1 until points.size) {
                    val p = points[i]
                    path.lineTo(p.x, p.y)
                }
            } else {
                path.reset()
                path.moveTo(firstP.x, firstP.y)
                path.lineTo(firstP.x + 1, firstP.y + 1)
            }

            // Both modes use ERASER_XFERMODE. Remove mode swaps in GC_BGD for the draw and then
            // restores the paint's color for later strokes.
            if (isKeep) {
                eraserPaint.xfermode = ERASER_XFERMODE
                canvas.drawPath(path, eraserPaint)
            } else {
                val oldColor = eraserPaint.color
                eraserPaint.color = GC_BGD
                eraserPaint.xfermode = ERASER_XFERMODE
                canvas.drawPath(path, eraserPaint)
                eraserPaint.color = oldColor
            }
        }
    }
}
