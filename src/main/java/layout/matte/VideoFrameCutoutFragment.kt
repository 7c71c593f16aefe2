package layout.matte

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.Toast
import analytics.BitmapPool
import app.analytics.ToolUsageTracker
import app.apprentice.UserDataLayer
import app.callback.ActionCallback
import app.callback.ResultCallback2
import app.ixbetix.FeatherListener
import app.ixbetix.GreenScreenCutter
import app.ixbetix.MatteLauncher
import app.ixbetix.MatteLauncher2
import app.ixbetix.VideoFrameFragment
import app.ixbetix.VipReminder
import app.ixbetix.WatermarkLauncher
import app.matting.MiganInpainter
import app.select.MenuBar.MenuAction
import app.ui.ToastUtils
import app.util2.ThreadPools
import app.video.FrameHandler
import callback.ResultCallback
import com.elrirel.R
import com.elrirel.data.MySize
import com.elrirel.gifmaker.MyDrawableResourceType
import com.elrirel.gifmaker.MyGifMaker
import com.elrirel.natives.NativeMethods
import com.elrirel.utils.FileUtils
import java.util.concurrent.CopyOnWriteArrayList
import pl.droidsonroids.gif.FrameSource
import render.ModelContext
import ui.viewstack.ViewStack

/**
 * Cuts out every frame of an animated picture or video, or (in video mode) removes a painted
 * watermark from every frame. The menu opens the edit screens on the current frame; each edit
 * then applies to all frames (a green-screen cut from the frame it was picked on), the preview
 * shows it, and ok writes the edited frames out through [MyGifMaker].
 *
 * [saveToAlbum]: the standalone tools pass true and the layer tool, which gets its result through
 * [callOnSave], passes false; so it is read as "save the output to the gallery" when no
 * [callOnSave] takes it.
 */
class VideoFrameCutoutFragment(
    containerId: Int,
    initFrame: Long,
    private val saveToAlbum: Boolean,
    drawable: FrameSource,
    mask: Bitmap?,
    private val callOnSave: ResultCallback<String, MyGifMaker.eGeneratePictureType>? = null
) : VideoFrameFragment(initFrame, drawable, containerId) {

    /** The matte's mask as the matte screen gives and takes it; its painted pixels are kept. */
    var mask: Bitmap? = mask
        private set

    /** [mask] as an opaque-or-clear bitmap, drawn with DST_IN over each frame. */
    @Volatile
    private var keepMask: Bitmap? = mask?.let { toKeepMask(it) }
    private val cutters = CopyOnWriteArrayList<GreenScreenCutter>()
    @Volatile
    private var featherSize = 0
    @Volatile
    private var featherRadius = 4
    @Volatile
    private var useGaussian = false
    @Volatile
    private var watermarkMask: Bitmap? = null

    private var videoMode = false
    private var tracker: ToolUsageTracker? = null
    private var pendingFeather = false
    private var edited = false
    private var saving = false
    @Volatile
    private var active = true
    private var viewStack: ViewStack? = null
    private var exitDialog: Dialog? = null
    private val keepPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }

    /** Video mode removes a watermark instead of cutting out; set it before the fragment shows. */
    fun setVideoMode(videoMode: Boolean) {
        this.videoMode = videoMode
    }

    fun setEventTracker(tracker: ToolUsageTracker) {
        this.tracker = tracker
    }

    /** With true, the matte screen opens on the current frame and starts the one-key matte at once. */
    fun setPendingFeather(pending: Boolean) {
        pendingFeather = pending
    }

    override fun populateMenuItems(menuItemList: MutableList<MenuAction>) {
        if (videoMode) {
            menuItemList.add(MenuAction(R.string.matte_remove_watermark, ActionCallback { openWatermark() }))
            return
        }
        menuItemList.add(MenuAction(R.string.matte, ActionCallback { openMatte(false) }))
        menuItemList.add(MenuAction(R.string.matte_green_screen, ActionCallback { openGreenScreen() }))
        menuItemList.add(MenuAction(R.string.feather, ActionCallback { openFeather() }))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addFrameHandler(FrameHandler { frame, position -> previewEdits(frame, position) })
        if (pendingFeather && !videoMode) {
            pendingFeather = false
            view.post { if (isAdded) openMatte(true) }
        }
    }

    /** The current frame as the source gives it, at full size. */
    fun grabFrame(): Bitmap {
        val frame = Bitmap.createBitmap(drawable.width, drawable.height, Bitmap.Config.ARGB_8888)
        drawable.j(frame, currentFrame)
        return frame
    }

    /** The matte screen is one step of this run, so it gets no tracker: its cancel must not end the run. */
    fun openMatte(automatic: Boolean) {
        stopPlayback()
        MatteLauncher2.launchMatteFragment(
            containerId,
            currentFrame,
            drawable,
            mask?.copy(Bitmap.Config.ARGB_8888, true),
            requireActivity(),
            ResultCallback2<Bitmap, Bitmap, Bitmap> { _, _, newMask ->
                if (newMask != null) {
                    mask = newMask
                    keepMask = toKeepMask(newMask)
                    onEdited()
                }
            }
        ).pendingAction = automatic
    }

    fun openGreenScreen() {
        stopPlayback()
        val frame = grabFrame()
        applyEdits(frame, currentFrame)
        val fromFrame = currentFrame
        MatteLauncher.createMatteFragment(containerId, frame, requireActivity(), ActionCallback<GreenScreenCutter> { cutter ->
            if (cutter != null && cutter.colorLimits.size > 0) {
                cutter.fromFrameIdx = fromFrame
                cutters.add(cutter)
                onEdited()
            }
        })
    }

    /** Feathering is for members only; nothing else opens it. */
    fun openFeather() {
        if (!UserDataLayer.hasCachedMembership()) {
            ToastUtils.showShortToast(context, R.string.featherneedvip)
            return
        }
        val stack = viewStack ?: ViewStack(subContainer).also { viewStack = it }
        stack.push(MatteFeatherUI(requireContext(), featherSize, featherRadius, useGaussian, stack, object : FeatherListener {
            override fun onFeatherApplied(featherSize: Int, radius: Int, useGaussian: Boolean) {
                this@VideoFrameCutoutFragment.featherSize = featherSize
                featherRadius = radius
                this@VideoFrameCutoutFragment.useGaussian = useGaussian
                onEdited()
            }
        }))
    }

    fun openWatermark() {
        if (!MiganInpainter.isAbiSupported()) {
            Toast.makeText(requireActivity(), R.string.watermark_unsupported_device, Toast.LENGTH_LONG).show()
            return
        }
        stopPlayback()
        WatermarkLauncher.launchWatermark(containerId, grabFrame(), watermarkMask, requireActivity(), ActionCallback<Bitmap> { newMask ->
            watermarkMask = newMask
            onEdited()
        })
    }

    private fun onEdited() {
        edited = true
        tracker?.reportPreview()
        refreshFrame()
    }

    /**
     * Applies the edits to a frame of the source size: in video mode the watermark is inpainted;
     * otherwise the pixels outside the matte are cleared, the green-screen cuts picked on this
     * frame or before it are applied, then the edge is feathered.
     */
    fun applyEdits(frame: Bitmap, index: Long) {
        val bounds = Rect(0, 0, frame.width, frame.height)
        if (videoMode) {
            val paintedMask = watermarkMask ?: return
            val frameMask = if (paintedMask.width == frame.width && paintedMask.height == frame.height) paintedMask
            else Bitmap.createScaledBitmap(paintedMask, frame.width, frame.height, true)
            val inpainted = MiganInpainter.inpaint(frame, frameMask) ?: return
            frame.eraseColor(0)
            Canvas(frame).drawBitmap(inpainted, null, bounds, null)
            return
        }
        keepMask?.let { Canvas(frame).drawBitmap(it, null, bounds, keepPaint) }
        for (cutter in cutters) {
            if (cutter.fromFrameIdx <= index) {
                cutter.applyGreenScreen(frame)
            }
        }
        if (featherSize > 0) {
            if (useGaussian) {
                NativeMethods.featherImage(frame, featherSize, featherRadius, false)
            } else {
                NativeMethods.maskFeather(frame, featherSize, featherRadius)
            }
        }
    }

    /** Preview frames may come scaled down; the edits then run on a full-size copy. */
    private fun previewEdits(frame: Bitmap, position: Long) {
        if (!edited && keepMask == null) return
        if (frame.width == drawable.width && frame.height == drawable.height) {
            applyEdits(frame, position)
            return
        }
        val full = BitmapPool.obtainArgb8888(drawable.width, drawable.height)
        full.eraseColor(0)
        Canvas(full).drawBitmap(frame, null, Rect(0, 0, full.width, full.height), null)
        applyEdits(full, position)
        frame.eraseColor(0)
        Canvas(frame).drawBitmap(full, null, Rect(0, 0, frame.width, frame.height), null)
        BitmapPool.returnToPool(full)
    }

    override fun onReset() {
        mask = null
        keepMask = null
        cutters.clear()
        featherSize = 0
        watermarkMask = null
        edited = false
        tracker?.reportRework()
        refreshFrame()
    }

    /** Writes every edited frame out; the result goes to [callOnSave], or to the gallery. */
    override fun onOk() {
        if (saving) return
        saving = true
        stopPlayback()
        isAviVisible = true
        tracker?.report("process", "start")
        val maker = MyGifMaker(frameInterval)
        maker.addResource(CutoutFrames(this))
        maker.gifSize = MySize(drawable.width, drawable.height)
        val appContext = requireContext().applicationContext
        maker.commit(true, object : MyGifMaker.GifCallback {
            override fun isCancelled(): Boolean = !active

            override fun onFinished(susc: Boolean, path: String?, picType: MyGifMaker.eGeneratePictureType?, mySize: MySize?) {
                if (susc && path != null && saveToAlbum && callOnSave == null) {
                    FileUtils.notifyGallery(path, appContext)
                }
                ThreadPools.runOnUiThread { onSaved(susc && path != null, path, picType) }
            }

            override fun onBegin() {}

            override fun onProgress(progress: Float) {}
        }, appContext)
    }

    private fun onSaved(ok: Boolean, path: String?, type: MyGifMaker.eGeneratePictureType?) {
        saving = false
        val host = activity
        if (!active || host == null) return
        isAviVisible = false
        tracker?.report("process", if (ok) "success" else "failure", if (ok) null else "processing_failed")
        parentFragmentManager.popBackStack()
        if (callOnSave != null) {
            // The layer tool writes the file into the work and closes the tracker itself.
            callOnSave.onResult(if (ok) path else null, if (ok) type else null)
            return
        }
        if (ok) {
            if (saveToAlbum) {
                Toast.makeText(host, R.string.save_success, Toast.LENGTH_SHORT).show()
                VipReminder.showVipReminder(host, containerId)
            }
            tracker?.finish("success")
        } else {
            Toast.makeText(host, R.string.save_fail, Toast.LENGTH_SHORT).show()
            tracker?.finish("failure", "output_missing")
        }
    }

    /** With no edits the screen closes at once; otherwise the exit dialog asks first. */
    override fun confirmAction(onFinish: ActionCallback<Boolean>) {
        if (saving) return
        if (!edited) {
            tracker?.finish("cancel", "discarded")
            onFinish.doAction(true)
            return
        }
        if (exitDialog?.isShowing == true) return
        val dialog = Dialog(requireContext(), R.style.CustomDialog)
        exitDialog = dialog
        dialog.setContentView(R.layout.dialog_exit_cutout)
        dialog.setOnDismissListener { if (exitDialog === dialog) exitDialog = null }
        dialog.findViewById<View>(R.id.cancel_text).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.save_and_exit).setOnClickListener {
            dialog.dismiss()
            tracker?.finish("cancel", "discarded")
            onFinish.doAction(true)
        }
        dialog.setCancelable(true)
        dialog.show()
    }

    override fun onBackPressed(): Boolean {
        if (viewStack?.pop() == true) return true
        return super.onBackPressed()
    }

    override fun onDestroyView() {
        exitDialog?.dismiss()
        exitDialog = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        active = false
        // An export stopped by leaving never reports back, so the run ends here.
        if (saving) {
            tracker?.finish("cancel", "discarded")
        }
        super.onDestroy()
    }

    /** The edited frames as one resource of the output, each frame shown for its own duration. */
    class CutoutFrames(private val fragment: VideoFrameCutoutFragment) : ModelContext() {
        private val source = fragment.drawable
        private val durations: IntArray = IntArray(source.i()) { source.k(it) }
        private val buffer: Bitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)

        init {
            resourceType = MyDrawableResourceType.AnimatedImage
            startTime = 0
            duration = durations.sum()
        }

        override fun getFrameIndexAt(timeMs: Int): Int {
            var end = 0
            for (i in durations.indices) {
                end += durations[i]
                if (timeMs < end) return i
            }
            return durations.size - 1
        }

        override fun draw(frameIndex: Int, timeMs: Float, frameBitmap: Bitmap, canvas: Canvas) {
            val index = getFrameIndexAt(timeMs.toInt())
            buffer.eraseColor(0)
            source.j(buffer, index.toLong())
            fragment.applyEdits(buffer, index.toLong())
            canvas.drawBitmap(buffer, 0f, 0f, null)
        }
    }

    companion object {
        /** Any painted pixel of the matte's mask becomes opaque, so kept pixels keep their alpha. */
        fun toKeepMask(mask: Bitmap): Bitmap {
            val pixels = IntArray(mask.width * mask.height)
            mask.getPixels(pixels, 0, mask.width, 0, 0, mask.width, mask.height)
            for (i in pixels.indices) {
                pixels[i] = if (pixels[i] ushr 24 != 0) -0x1000000 else 0
            }
            return Bitmap.createBitmap(pixels, mask.width, mask.height, Bitmap.Config.ARGB_8888)
        }
    }
}
