/*
 * Runs a color-based cutout step inside the matte editing menus. When the menu is shown, it shows
 * a loading dialog and calls path with a callback that hides the dialog and opens a matte fragment
 * on output_bitmap. When that fragment returns a cutter with at least one color limit, the mask is
 * rebuilt on the thread pool and the results are copied into the shared bitmaps. The main thread
 * then updates drawView and closes the dialog.
 */
package layout.matte

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import app.async.HideListener
import app.ixbetix.ArgbColors
import app.ixbetix.GreenScreenCutter
import app.ixbetix.IxbeTixFragment
import app.ixbetix.MatteLauncher
import app.picker.LoadingDialog
import app.util2.BitmapUtils
import app.util2.ThreadPools
import com.elrirel.natives.NativeMethods
import com.elrirel.utils.undos.MyUndoManager
import com.wang.avi.AVLoadingIndicatorView
import app.callback.ActionCallback
import java.lang.ref.WeakReference
import ui.viewstack.ViewStack

class ColorcutMatteMethod(context: Context, weakOwner: WeakReference<IxbeTixFragment>, undoManager: MyUndoManager, loadingDialog: LoadingDialog, containerId: Int,
                          activity: FragmentActivity, srcbitmap: Bitmap, currentShowMask: Bitmap, output_bitmap: Bitmap, oldMask: Bitmap, zoomBitmap: Bitmap, viewStack: ViewStack,
                          aviLoading: AVLoadingIndicatorView, eraserZoomView: ImageView, drawView: matte_draw_view,
                          drawcontainer: View, callOnBack: HideListener? = null)
    : BaseMatteMethodMenusUI(context, weakOwner, undoManager, containerId, activity, loadingDialog, srcbitmap, currentShowMask, output_bitmap, oldMask, zoomBitmap, viewStack,
    aviLoading, eraserZoomView, drawView, drawcontainer, callOnBack) {

    override fun getIdentifier(): Any? = null

    override fun onShowChange(show: Boolean, isMultitimes: Boolean) {
        if (show) {
            showLoadingAndMatte(show)
        }
        // The cutout button is deselected on every visibility change, whether the menu is shown or
        // hidden.
        setCutoutSelected(false)
    }

    fun showLoadingAndMatte(show: Boolean) {
        fun applyMaskResult(v0: GreenScreenCutter) {
            // Runs on a pool thread: clears the old mask to transparent, then fills it with a
            // color, using the cutter's result as the mask.
            oldMask!!.eraseColor(0)
            NativeMethods.setColorByMask(oldMask, ArgbColors.argbColor, v0.result, true)
            BitmapUtils.drawBitmapWithMode(oldMask, null, currentShowMask, null)
            BitmapUtils.drawBitmapWithMode(v0.result, null, output_bitmap, null)

            // View updates are posted to the main thread because this function runs on the pool.
            ThreadPools.postOnMain(Runnable {
                //刷绘制
                weakOwner.get()?.analytics?.reportRework()
                drawView.maskBitmap = currentShowMask
                weakOwner.get()?.analytics?.reportPreview()

                loadingDialog.dismiss()
            })
        }
        loadingDialog.show()
        path(ActionCallback<Bitmap> {
            loadingDialog.dismiss()
            MatteLauncher.createMatteFragment(containerId, output_bitmap, activity!!, ActionCallback<GreenScreenCutter> { v0 ->
                setCutoutSelected(false)
                // A null cutter or empty colorLimits leaves every bitmap unchanged; the dialog was
                // already dismissed.
                if (v0 != null && v0.colorLimits.size > 0) {
                    loadingDialog?.show()
                    threadPool.submit(Runnable {
                        applyMaskResult(v0)
                    })
                }
            })
        })
    }
}
