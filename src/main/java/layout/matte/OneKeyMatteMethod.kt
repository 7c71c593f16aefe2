/*
 * Runs automatic image segmentation on srcbitmap behind a loading dialog, both when created and
 * each time it is shown again. The work runs on threadPool. The segmented bitmap is drawn into
 * both currentShowMask and oldMask, oldMask is checked for a visible region, and path is called
 * with ApplyResultCallback, which calls finishEditing and shows a toast when nothing visible was
 * found. A null result instead dismisses the dialog on the main thread with a toast. A thrown
 * exception only dismisses the dialog.
 */
package layout.matte

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.async.HideListener
import app.ixbetix.IxbeTixFragment
import app.ixbetix.ImageSegmentation
import app.ixbetix.OneKeyTag
import app.picker.LoadingDialog
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.ThreadPools
import com.elrirel.R
import com.elrirel.utils.undos.MyUndoManager
import com.wang.avi.AVLoadingIndicatorView
import app.callback.ActionCallback
import ui.viewstack.ViewStack
import java.lang.ref.WeakReference

class OneKeyMatteMethod(
    context: Context,
    weakOwner: WeakReference<IxbeTixFragment>,
    undoManager: MyUndoManager,
    loadingDialog: LoadingDialog,
    val imageSegmentation: ImageSegmentation,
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
) : BaseMatteMethodMenusUI(
    context,
    weakOwner,
    undoManager,
    containerId,
    activity,
    loadingDialog,
    srcbitmap,
    currentShowMask,
    output_bitmap,
    oldMask,
    zoomBitmap,
    viewStack,
    aviLoading,
    eraserZoomView,
    drawView,
    drawcontainer,
    callOnBack
) {


    /**
     * The base class is initialised first, so the bitmaps and loadingDialog this call uses are
     * already set.
     */
    init {
        startSegmentation()
    }

    companion object {
        /**
         * Runs on a pool thread. The method is passed explicitly because companion functions have
         * no instance of their own.
         */
        private fun runAutoSegmentation(method: OneKeyMatteMethod) {
            try {
                val segmented =
                    method.imageSegmentation.segmentImage(method.srcbitmap, method.kMaskColor)
                AppLogger.log(OneKeyTag.tag, "finish auto segmentation")
                if (segmented != null) {
                    // The same result is drawn into both masks, so the shown mask and oldMask
                    // start out identical.
                    BitmapUtils.drawBitmapWithMode(segmented, null, method.currentShowMask, null)
                    BitmapUtils.drawBitmapWithMode(segmented, null, method.oldMask, null)
                    // This is measured after the draw, so it reflects the new result and not the
                    // earlier mask contents.
                    val hasForeground = BitmapUtils.hasVisibleRegion(method.oldMask)
                    method.path(ApplyResultCallback(method, hasForeground))
                } else {
                    // Dialog and toast work is posted to the main thread because this code runs on
                    // the pool thread.
                    ThreadPools.postOnMain { showPersonOnlyError(method) }
                }
            } catch (e: Exception) {
                AppLogger.error(OneKeyTag.tag, e)
                ThreadPools.postOnMain { dismissLoading(method) }
            }
        }

        private fun showPersonOnlyError(method: OneKeyMatteMethod) {
            method.loadingDialog.dismiss()
            Toast.makeText(method.context, R.string.matte_onekey_onlyapply_person, Toast.LENGTH_SHORT)
                .show()
        }

        private fun dismissLoading(method: OneKeyMatteMethod) {
            method.loadingDialog.dismiss()
        }
    }

    fun startSegmentation() {
        // The dialog is shown on the calling thread before the task is queued, so it is visible
        // for the whole run.
        loadingDialog.show()
        threadPool.submit {
            runAutoSegmentation(this)
        }
    }

    override fun setActive(initAdd: Boolean) {
        super.setActive(initAdd)
    }

    override fun getIdentifier(): Any? = null


    override fun onShowChange(show: Boolean, isMultitimes: Boolean) {
        // The cutout is deselected on every show change. Hiding stops here, while showing reruns
        // segmentation from srcbitmap.
        setCutoutSelected(false)
        if (!show) {
            return
        }
        startSegmentation()
    }

    /**
     * Carries the foreground check made on the pool thread into the callback that path invokes.
     */
    private class ApplyResultCallback(
        private val method: OneKeyMatteMethod,
        private val hasForeground: Boolean,
    ) : ActionCallback<Bitmap> {
        override fun doAction(bitmap: Bitmap?) {
            // The bitmap argument is ignored. Editing finishes whether or not a visible region was
            // found, and the toast only adds a notice for the empty case.
            method.finishEditing()
            if (!hasForeground) {
                Toast.makeText(
                    method.context,
                    R.string.matte_onekey_onlyapply_person,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

}
