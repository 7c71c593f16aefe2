/*
 * Hosts a cutout editor for one frame of a FrameSource, letting the user build a transparency mask
 * and get back the masked image. onCreateView takes bitmaps from BitmapPool and shows a blocking
 * loading dialog. It then prepares the mask and output in the background while an
 * ImageSegmentation is created if none was supplied. The three method buttons push a matte method
 * onto viewStack; it shares this fragment's bitmaps, undo manager and draw view. finishEditing
 * pops the fragment and passes source, output and mask to onResult, and isViewCurrent guards each
 * user action and async callback.
 */
package app.ixbetix

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import app.picker.LoadingDialog

import analytics.BitmapPool

import app.analytics.ToolUsageTracker

import app.util2.BitmapUtils
import app.util2.ThreadPools

import ads.AdViewManager

import app.ui.BackHandlerFragment

import com.elrirel.R
import com.elrirel.natives.NativeMethods
import com.elrirel.utils.undos.MyUndoManager
import com.wang.avi.AVLoadingIndicatorView

import app.callback.ActionCallback
import app.callback.ResultCallback2

import java.lang.ref.WeakReference

import layout.matte.BaseMatteMethodMenusUI
import layout.matte.ColorcutMatteMethod
import layout.matte.GrabcutMatteMethod
import layout.matte.OneKeyMatteMethod
import layout.matte.matte_draw_view

import pl.droidsonroids.gif.FrameSource

import fragments.FragmentCallbacks

import ui.viewstack.ViewStack

/**
 * imageSegmentation may be null, in which case the fragment creates and later stops its own
 * segmenter; a supplied one is never stopped here.
 */
class IxbeTixFragment(
    private val containerId: Int,
    private val frameIndex: Long,
    private val drawable: FrameSource,
    oldMask: Bitmap?,
    val onResult: ResultCallback2<Bitmap, Bitmap, Bitmap>?,
    imageSegmentation: ImageSegmentation?
) : Fragment(), FragmentCallbacks, BackHandlerFragment {

    /**
     * Holds the supplied mask, or a blank pool bitmap allocated in onCreateView, so it is non-null
     * once the view exists; the matte methods and resetMask rely on that with !!.
     */
    var oldMask: Bitmap? = oldMask
        private set

    lateinit var srcbitmap: Bitmap
    lateinit var currentShowMask: Bitmap
    lateinit var output_bitmap: Bitmap

    lateinit var loadingDialog: LoadingDialog
    lateinit var aviLoading: AVLoadingIndicatorView
    lateinit var eraserZoomView: ImageView
    private var initialized = false

    lateinit var viewStack: ViewStack
    lateinit var viewContainer: RelativeLayout


    lateinit var drawView: matte_draw_view
    lateinit var drawcontainer: ViewGroup


    lateinit var zoomBitmap: Bitmap

    lateinit var undoview: View
    lateinit var redoview: View
    lateinit var resetview: View
    private var matteMenus: BaseMatteMethodMenusUI? = null


    /**
     * Assigned from a background thread inside synchronized(this) and polled by startMatting's
     * worker loop.
     */
    private var segmenter : ImageSegmentation? = imageSegmentation
    /**
     * History is capped at 10 steps and cleared whenever a matte method starts, so undo never
     * crosses into an earlier method's edits.
     */
    private val undoManager = MyUndoManager()
        .apply {
            maxDepth = 10
        }

    /**
     * Records whether the segmenter was supplied; onDestroy stops only a segmenter this fragment
     * created itself.
     */
    private val hasSegmenter = (imageSegmentation != null)
    /**
     * Cleared in onDestroy and read by background loops, so they stop waiting or skip creating a
     * segmenter once the fragment is gone.
     */
    @Volatile
    private var active = true
    private var bannerAd: AdViewManager? = null
    var analytics: ToolUsageTracker? = null
    private var previewDialog: Dialog? = null
    private var exitDialog: Dialog? = null
    /**
     * When set, the one-key matte starts as soon as background mask preparation finishes, then the
     * flag resets.
     */
    var pendingAction = false
    /**
     * Returns true only if owner is this fragment's current view, the fragment and activity are
     * alive, and the state is not saved. It must also be the last fragment in the parent manager's
     * list, which is treated as topmost. Pending transactions are executed first, so calling this
     * can run other fragments' queued changes.
     */
    fun isViewCurrent(owner: View?): Boolean {
        val activity = activity ?: return false
        return if (owner == null || view != owner) {
            false
        } else if (!isAdded || isRemoving || activity.isFinishing || activity.isDestroyed) {
            false
        } else {
            val fm = parentFragmentManager
            if (fm.isStateSaved() || fm.isDestroyed()) {
                false
            } else {
                fm.executePendingTransactions()
                // The state may have changed while pending transactions ran, so check it again.
                if (view != owner || !isAdded || isRemoving || activity.isFinishing || activity.isDestroyed) {
                    false
                } else if (fm.isStateSaved() || fm.isDestroyed()) {
                    false
                } else {
                    // With fragments A then this, lastOrNull is this and the result is true; if
                    // another fragment was added after this one, it is false.
                    val fragments = fm.fragments
                    fragments.lastOrNull() === this
                }
            }
        }
    }

    /**
     * Must run after srcbitmap is assigned, because zoomBitmap is sized from it; loadingDialog is
     * not assigned yet, so the listeners here only reach it when clicked.
     */
    private fun initViews(v: View) {
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        aviLoading = v.findViewById(R.id.avi_loading)
        initialized = true

        viewContainer = v.findViewById(R.id.viewcontainer)
        viewStack = ViewStack(viewContainer)

        // Both buttons check against the root view v, so taps on a stale view or while another
        // fragment is on top are ignored.
        v.findViewById<View>(R.id.cancel).setOnClickListener { view -> if (this.isViewCurrent(v)) this.finishEditing(false) }

        v.findViewById<View>(R.id.ok).setOnClickListener { view -> if (this.isViewCurrent(v)) this.finishEditing(true) }

        v.findViewById<View>(R.id.matte_preview).setOnClickListener { view -> this.showPreview(v) }
        undoview = v.findViewById(R.id.undo)
        // undoTop is used for undo while redo goes through redo; the change listener below
        // refreshes both buttons after either.
        undoview.setOnClickListener { view -> this.undoManager.undoTop() }
        redoview = v.findViewById<View>(R.id.redo)
        redoview.setOnClickListener { view -> this.undoManager.redo() }
        // Every history change re-syncs the enabled state of undo and redo and counts a rework
        // whenever something can be undone.
        undoManager.setUndoManageChanged {
            if (undoManager.canUndo()) {
                analytics?.reportRework()
            }
            redoview.isEnabled = undoManager.canRedo()
            undoview.isEnabled = undoManager.canUndo()
        }
        initAds(v)

        drawView = matte_draw_view(context!!)

        drawcontainer = v.findViewById(R.id.contentcontainer)
        val drawParams =  FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        drawView.layoutParams = drawParams
        drawcontainer.addView(drawView)

        val onekeyContainer: ViewGroup = v.findViewById(R.id.onekeycontainer)
        onekeyContainer.setOnClickListener { startMatting() }

        val grabcutContainer: ViewGroup =  v.findViewById(R.id.add)
        grabcutContainer.setOnClickListener { startGrabcutMatte() }

        val colorcutContainer: ViewGroup = v.findViewById(R.id.colorcutout)
        colorcutContainer.setOnClickListener { startColorcutMatte() }

        eraserZoomView = v.findViewById(R.id.zoomview)
        resetview = v.findViewById<View>(R.id.reset)
        resetview.setOnClickListener { resetMask() }
        eraserZoomView.visibility = View.INVISIBLE

        // Same size as the source so the matte methods can use it for the eraser zoom preview
        // without scaling.
        zoomBitmap = BitmapPool.obtainArgb8888(srcbitmap.width, srcbitmap.height)
    }

    /**
     * If the segmenter is still being created, a loading dialog blocks input while a worker polls
     * every 100 ms. Once it appears, or the fragment is destroyed, the one-key method starts on
     * the main thread only if the fragment is still active.
     */
    fun startMatting() {
        if (segmenter == null) {
            loadingDialog.show()
            ThreadPools.submitNonNetwork {
                while (active && segmenter == null) {
                    Thread.sleep(100)
                }
                ThreadPools.postOnMain {
                    loadingDialog.dismiss()
                    if (active) {
                        startOneKeyMatte()
                    }
                }
            }
        } else {
            startOneKeyMatte()
        }
    }

    /**
     * Requires a non-null segmenter and oldMask, both guaranteed on the startMatting path after
     * onCreateView.
     */
    fun startOneKeyMatte() {
        undoManager.clearAll()

        val context = this.context!!
        val weakFragment = WeakReference(this)
        val activity = this.activity!!

        // The fragment is passed weakly so the method object, kept on viewStack, does not hold the
        // fragment itself strongly.
        val oneKeyMethod = OneKeyMatteMethod(
            context,
            weakFragment,
            undoManager,
            loadingDialog,
            segmenter!!,
            containerId,
            activity,
            srcbitmap,
            currentShowMask,
            output_bitmap,
            oldMask!!,
            zoomBitmap,
            viewStack,
            aviLoading,
            eraserZoomView,
            drawView,
            drawcontainer
        )

        // matteMenus remembers the method last started so resetMask can clear its edits.
        viewStack.push(oneKeyMethod)
        matteMenus = oneKeyMethod
    }

    /**
     * Same setup as startOneKeyMatte without a segmenter, so it can run before segmentation is
     * ready.
     */
    fun startGrabcutMatte() {
        undoManager.clearAll()

        val context = this.context!!
        val weakFragment = WeakReference(this)
        val activity = this.activity!!

        val grabcutMethod = GrabcutMatteMethod(
            context,
            weakFragment,
            undoManager,
            loadingDialog,
            containerId,
            activity,
            srcbitmap,
            currentShowMask,
            output_bitmap,
            oldMask!!,
            zoomBitmap,
            viewStack,
            aviLoading,
            eraserZoomView,
            drawView,
            drawcontainer
        )

        viewStack.push(grabcutMethod)
        matteMenus = grabcutMethod
    }

    /**
     * Same setup again, with ColorcutMatteMethod working on the shared bitmaps.
     */
    fun startColorcutMatte() {
        undoManager.clearAll()

        val context = this.context!!
        val weakFragment = WeakReference(this)
        val activity = this.activity!!

        val colorcutMethod = ColorcutMatteMethod(
            context,
            weakFragment,
            undoManager,
            loadingDialog,
            containerId,
            activity,
            srcbitmap,
            currentShowMask,
            output_bitmap,
            oldMask!!,
            zoomBitmap,
            viewStack,
            aviLoading,
            eraserZoomView,
            drawView,
            drawcontainer
        )

        viewStack.push(colorcutMethod)
        matteMenus = colorcutMethod
    }


    /**
     * Opens a dialog with a scaled copy of output_bitmap. It returns early if the fragment is not
     * current, or the preview button is still disabled. It also returns while any loading
     * indicator or another preview is showing, or if the output was recycled.
     */
    fun showPreview(owner: View) {
        if (!isViewCurrent(owner)) {
            return
        }
        val preview = owner.findViewById<View>(R.id.matte_preview)
        if (!preview.isEnabled || loadingDialog.isShowing || aviLoading.visibility == View.VISIBLE) {
            return
        }
        if (previewDialog?.isShowing == true) {
            return
        }
        if (output_bitmap.isRecycled) {
            return
        }
        // Dialog width is the owner width minus 32 dp and height is 3/5 of the owner; at 1080x1920
        // px and density 3 this gives 984 x 1152 px.
        val maxWidth = owner.width - (32 * resources.displayMetrics.density).toInt()
        val maxHeight = owner.height * 3 / 5
        if (maxWidth <= 0 || maxHeight <= 0) {
            return
        }
        // A null scaled bitmap aborts quietly, with no dialog shown.
        val preview_bitmap = BitmapUtils.scaleFitInside(output_bitmap, maxWidth, maxHeight) ?: return
        val dialog = Dialog(owner.context, R.style.CustomDialog)
        val container = LinearLayout(owner.context)
        container.orientation = LinearLayout.VERTICAL
        container.setBackgroundResource(R.drawable.round_dark_bg)
        val previewImage = ImageView(owner.context)
        previewImage.adjustViewBounds = true
        previewImage.maxHeight = maxHeight
        previewImage.scaleType = ImageView.ScaleType.FIT_CENTER
        previewImage.setBackgroundResource(R.drawable.repeat_bg)
        previewImage.setImageBitmap(preview_bitmap)
        container.addView(createMenuItem(owner, R.string.preview), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        container.addView(previewImage, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val close = createMenuItem(owner, R.string.back)
        close.id = android.R.id.button1
        val outValue = TypedValue()
        close.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        close.setBackgroundResource(outValue.resourceId)
        close.setOnClickListener {
            dismissDialog(dialog, it)
        }
        container.addView(close,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        dialog.setContentView(container)
        // The dismiss handler drops the image from the view and clears previewDialog only if it
        // still refers to this dialog.
        dialog.setOnDismissListener { onPreviewDismissed(previewImage, dialog, it) }
        previewDialog = dialog
        dialog.show()
        val width = maxWidth
        // Width is applied after show so the window uses maxWidth instead of the style's default
        // size.
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * INVISIBLE keeps the buttons' layout space, so the surrounding toolbar does not shift when
     * they hide.
     */
    fun setEditButtonsVisible(show: Boolean) {
        if (show) {
            undoview.visibility = View.VISIBLE
            redoview.visibility = View.VISIBLE
            resetview.visibility = View.VISIBLE
            return
        }
        undoview.visibility = View.INVISIBLE
        redoview.visibility = View.INVISIBLE
        resetview.visibility = View.INVISIBLE
    }

    /**
     * Starts a banner in bannerContainer, which is made visible first.
     */
    fun initAds(view: View) {

        bannerAd = AdViewManager().apply {
            showAd(activity, view.findViewById<FrameLayout>(R.id.bannerContainer).apply {
                visibility = View.VISIBLE
            })
        }
    }

    /**
     * Always consumes back. It closes, in order, an open preview and then the top matte method on
     * viewStack. If neither applies, it shows an exit dialog unless one is already open.
     */
    override fun onBackPressed(): Boolean {
        val owner = view
        if (!isViewCurrent(owner)) {
            return true
        }
        if (previewDialog?.isShowing == true) {
            previewDialog?.dismiss()
            return true
        }
        if (viewStack.pop()) {
            return true
        }
        if (exitDialog?.isShowing == true) {
            return true
        }
        val exitDialog = Dialog(requireContext(), R.style.CustomDialog)
        this.exitDialog = exitDialog
        exitDialog.setContentView(R.layout.dialog_exit_cutout)
        // Shared by both buttons so only the first tap acts; a cancel tap makes a later
        // save_and_exit tap do nothing.
        var actionStarted = false
        exitDialog.setOnDismissListener { onExitDismissed(exitDialog, it) }
        exitDialog.findViewById<View>(R.id.cancel_text).setOnClickListener {
            actionStarted = true
            exitDialog.dismiss()
        }
        exitDialog.findViewById<View>(R.id.save_and_exit).setOnClickListener {
            if (actionStarted) return@setOnClickListener
            actionStarted = true
            // Read before dismiss, because the dismiss listener clears exitDialog; a dialog
            // replaced by a newer one will not end editing.
            val shouldContinue = this.exitDialog === exitDialog
            exitDialog.dismiss()
            if (shouldContinue && isViewCurrent(owner)) {
                finishEditing(false)
            }
        }
        exitDialog.setCancelable(true)
        exitDialog.show()
        return true
    }

    /**
     * Pops without a result when not saved or when the mask has no visible pixels; saved with an
     * empty mask reports "no_mask". Otherwise the result goes through applyResult and the onResult
     * callback.
     */
    fun finishEditing(saved: Boolean) {
        val owner = view
        if (owner == null || !isViewCurrent(owner)) {
            return
        }
        if (!saved || !BitmapUtils.hasVisibleRegion(oldMask)) {
            analytics?.finish("cancel", if (saved) "no_mask" else "discarded")
            parentFragmentManager.popBackStackImmediate()
            return
        }
        analytics?.report("process", "start")
        loadingDialog.show()
        // applyResult runs the callback at once on this thread with output_bitmap, so the loading
        // dialog shows and closes within the same call.
        applyResult { outputImage ->
            loadingDialog.dismiss()
            if (!isViewCurrent(owner)) {
                return@applyResult
            }
            analytics?.report(
                "process",
                if (outputImage == null) "failure" else "success",
                if (outputImage == null) "processing_failed" else null
            )
            val fm = parentFragmentManager
            // onResult fires only when the pop succeeds, so the caller never gets a result while
            // this fragment is still shown.
            if (fm.popBackStackImmediate()) {
                onResult?.onResult(srcbitmap, outputImage, oldMask)
            }
        }
    }

    /**
     * Order matters: srcbitmap must exist before initViews, and loadingDialog must exist before
     * the background work captures it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        srcbitmap = BitmapPool.obtainArgb8888(drawable.width,drawable.height)
        output_bitmap = BitmapPool.obtainArgb8888(drawable.width,drawable.height)
        val rootView = inflater.inflate(R.layout.fragment_image_matte, container, false)
        initViews(rootView)
        loadingDialog = LoadingDialog(context).apply {
            setMode(LoadingDialog.MODE_SPINNER)
            show()
            setCancelable(false)
        }
        currentShowMask = BitmapPool.obtainArgb8888(srcbitmap.width, srcbitmap.height)
        
        // A supplied mask goes through replaceNonTransparentColor in place; without one, a blank
        // transparent-sized pool bitmap becomes the mask.
        oldMask?.let {
            NativeMethods.replaceNonTransparentColor(it, ArgbColors.argbColor)
        } ?: run {
            oldMask = BitmapPool.obtainArgb8888(srcbitmap.width, srcbitmap.height)
        }
        val maskBitmap = this.oldMask!!

        // Captured as locals so the background task keeps working on these exact bitmaps and
        // dialog.
        val localCurrentShowMask = currentShowMask
        val localSrcBitmap = srcbitmap
        val localOutputBitmap = output_bitmap
        val localLoadingDialog = loadingDialog
        val appContext = requireContext().applicationContext
        ThreadPools.executeOnNetworkPool {
            prepareMaskAsync(localCurrentShowMask, maskBitmap, localSrcBitmap, localOutputBitmap, rootView, localLoadingDialog)
        }
        // Create the segmenter in the background.
        ThreadPools.submitNonNetwork {
            // Synchronized with onDestroy so a segmenter is not created after the fragment was
            // marked inactive and its cleanup ran.
            synchronized(this) {
                if (active && segmenter == null) {
                    segmenter = ImageSegmentation(appContext!!)
                }
            }
        }
        return rootView
    }

    
    /**
     * Runs off the main thread. It draws maskBitmap into the display mask, fills src through
     * drawable.j for frameIndex, and then builds the output. The callback runs on the main thread
     * and does nothing if the view is no longer current.
     */
    private fun prepareMaskAsync(
        bitmap: Bitmap,
        maskBitmap: Bitmap,
        src: Bitmap,
        output: Bitmap,
        rootView: View,
        loadingDialog: LoadingDialog
    ) {
        NativeMethods.drawImageOverOrignal(bitmap, maskBitmap)
        drawable.j(src, frameIndex)

        runSegmentation(src, output, bitmap, maskBitmap, object : ActionCallback<Bitmap?> {
            override fun doAction(value: Bitmap?) {
                if (!isViewCurrent(rootView)) {
                    return
                }
                drawView.setImage(src)
                drawView.maskBitmap = bitmap
                // Enabling the preview button unblocks showPreview, which checks isEnabled before
                // opening.
                rootView.findViewById<View>(R.id.matte_preview).apply {
                    isEnabled = true
                    alpha = 1f
                }
                // The loading dialog is made cancelable only now, after it was held non-cancelable
                // during preparation.
                loadingDialog.setCancelable(true)
                loadingDialog.dismiss()
                if (pendingAction) {
                    pendingAction = false
                    startMatting()
                }
            }
        })
    }

    /**
     * Marks inactive first so polling loops and pending segmenter creation stop, then stops only a
     * self-created segmenter.
     */
    override fun onDestroy() {
        super.onDestroy()
        active = false
        if (!hasSegmenter) {
            synchronized(this) {
                if (segmenter != null) {
                    segmenter!!.stop()
                    segmenter = null
                }
            }
        }
    }

    /**
     * Fields are nulled before dismissing so the dismiss listeners' identity checks find nothing
     * to clear. loadingDialog is checked because view creation may have failed before it was
     * assigned.
     */
    override fun onDestroyView() {
        val preview = previewDialog
        previewDialog = null
        preview?.dismiss()
        val exit = exitDialog
        exitDialog = null
        exit?.dismiss()
        if (::loadingDialog.isInitialized) {
            loadingDialog.dismiss()
        }
        super.onDestroyView()
    }

    /**
     * The parameters shadow the fields with the same names. Output uses oldMask if it has visible
     * pixels, else currentShowMask, else a full copy of the source. For example, an empty supplied
     * mask with a non-empty display mask takes the second branch.
     */
    fun runSegmentation(
        srcbitmap: Bitmap,
        output_bitmap: Bitmap,
        currentShowMask: Bitmap,
        oldMask: Bitmap,
        action: ActionCallback<Bitmap?>
    ) {
        ThreadPools.submitNonNetwork {
            if (BitmapUtils.hasVisibleRegion(oldMask)) {
                NativeMethods.copyImageWithMask(srcbitmap, output_bitmap, oldMask)
            } else if (BitmapUtils.hasVisibleRegion(currentShowMask)) {
                NativeMethods.copyImageWithMask(srcbitmap, output_bitmap, currentShowMask)
            } else {
                BitmapUtils.drawBitmapWithMode(srcbitmap,null, output_bitmap, null)
            }
            // The callback always runs on the main thread, with the output bitmap that was passed
            // in.
            ThreadPools.postOnMain { action.doAction(output_bitmap) }
        }
    }

    /**
     * Synchronous; it adds no processing and hands the current output straight to the callback.
     */
    fun applyResult(action: ActionCallback<Bitmap>) {
        action.doAction(output_bitmap)
    }

    /**
     * The identity check keeps a newer preview dialog from being forgotten when an older one
     * closes.
     */
    private fun onPreviewDismissed(previewImage: ImageView, dialog: Dialog, dismissed: DialogInterface) {
        previewImage.setImageDrawable(null)
        if (previewDialog === dialog) {
            previewDialog = null
        }
    }

    /**
     * Clears exitDialog only if it still refers to the dialog that closed.
     */
    private fun onExitDismissed(dialog: Dialog, canceled: DialogInterface) {
        if (exitDialog === dialog) {
            exitDialog = null
        }
    }

    private fun dismissDialog(dialog: Dialog, clicked: View) {
        dialog.dismiss()
    }

    /**
     * Clears the current method's edits and both masks to transparent, then shows the plain source
     * with the zoom reset. The output is rewritten as a full copy of the source, matching
     * runSegmentation's no-mask branch.
     */
    private fun resetMask(){
        analytics?.reportRework()
        matteMenus?.resetAllEdits()
        currentShowMask.eraseColor(Color.TRANSPARENT)
        oldMask!!.eraseColor(Color.TRANSPARENT)
        drawView.maskBitmap = currentShowMask
        drawView.setImage(srcbitmap)
        drawView.resetPhotoMatrix()
        drawView.invalidate()
        BitmapUtils.drawBitmapWithMode(srcbitmap,null, output_bitmap, null)
    }

    companion object {
        /**
         * Builds a centered 14sp label of at least 48 dp height, used for the preview title and
         * the back button.
         */
        private fun createMenuItem(owner: View, titleRes: Int): TextView {
            val item = TextView(owner.context)
            item.setText(titleRes)
            item.setTextColor(item.resources.getColor(R.color.text))
            item.textSize = 14f
            item.gravity = Gravity.CENTER
            // With a density of 2.75 the minimum height is 132 px.
            item.minHeight = (48 * item.resources.displayMetrics.density).toInt()
            return item
        }
    }
}
