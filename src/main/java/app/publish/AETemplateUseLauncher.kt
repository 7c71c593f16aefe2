/*
 * Opens template-editing and image-cropping screens as fragments added over a container and pushed
 * onto the back stack. The two template openers differ only in which TemplateFragment constructor
 * they call. cropImageForResult wraps startCropImage with a listener that pops the crop screen and
 * then hands the crop result, or null, to the caller on the main thread.
 */
package app.publish

import androidx.fragment.app.FragmentActivity

import com.cropper.CropImage
import com.cropper.CropImageView

import app.callback.ActionCallback

import app.util2.AppLogger
import app.util2.ThreadPools

import layout.ae.goods.template.AETemplateItem
import layout.ae.resourcemanage.ui.CropInfo

import app.async.HideListener

import pl.droidsonroids.gif.FrameSource

object AETemplateUseLauncher {

val TAG = "AETemplateUseFragment"

fun openAETemplateFragment(fragmentContainerId: Int, activity: FragmentActivity, template: AETemplateItem, onExport: HideListener): TemplateFragment? {
    val fm = activity.getSupportFragmentManager()
    // The current time in milliseconds makes each open's back-stack tag distinct, for example
    // "aetemplate" followed by the millisecond count.
    val tag = "aetemplate" + System.currentTimeMillis()
    val fgmt = TemplateFragment(fragmentContainerId, false, template, null, false, onExport)
    // The fragment is added rather than replacing the container's content, so the screen below
    // stays in place, and back navigation removes it. Because commit only schedules the
    // transaction, the returned fragment may not be attached yet.
    fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out).add(fragmentContainerId, fgmt, tag).addToBackStack(tag).commit()
    return fgmt
}

fun openAETemplateFragmentForAdmin(fragmentContainerId: Int, activity: FragmentActivity, template: AETemplateItem, isadmin: Boolean): TemplateFragment? {
    val fm = activity.getSupportFragmentManager()
    val tag = "aetemplate" + System.currentTimeMillis()
    // This uses the shorter constructor, passing only the admin flag and the template.
    val fgmt = TemplateFragment(fragmentContainerId, isadmin, template)
    fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out).add(fragmentContainerId, fgmt, tag).addToBackStack(tag).commit()
    return fgmt
}

fun startCropImage(activity: FragmentActivity, fragmentContainerId: Int, fixedAspact: Boolean, srcWidth: Int, srcHeight: Int, drawable: FrameSource, listener: CropImage.CropListener) {
    // The aspect ratio starts at srcWidth:srcHeight, and fixedAspact decides whether the user may
    // change it.
    CropImage.builder(drawable,listener).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(srcWidth , srcHeight).setFixAspectRatio(fixedAspact).setAutoZoomEnabled(true).start(activity, fragmentContainerId)
}

fun cropImageForResult(activity: FragmentActivity, fragmentContainerId: Int, fixedAspact: Boolean, width: Int, height: Int, drawable: FrameSource, runnable: ActionCallback<CropInfo?>) {
    // A non-positive size falls back to the drawable's own size
    startCropImage(activity, fragmentContainerId, fixedAspact, if (width <= 0) drawable.width else width, if (height <= 0) drawable.height else height, drawable, object : CropImage.CropListener {
        override fun onCropDone(activity: FragmentActivity?, croppoints: FloatArray?, rotatedegree: Int, mFixAspectRatio: Boolean, mAspectRatioX: Int, mAspectRatioY: Int, mFlipHorizontally: Boolean, mFlipVertically: Boolean, bitmap: Int, orientation: Int) {
            // A missing crop-point array is logged and reported to the caller as null.
            val info = if (croppoints != null) CropInfo(croppoints, rotatedegree, mFixAspectRatio, mAspectRatioX, mAspectRatioY, mFlipHorizontally, mFlipVertically)
            else
            {
                AppLogger.error(TAG , "croppoints is null")
                null
            }
            // The crop screen is popped before the result is delivered. The listener's activity
            // argument is forced non-null here.
            activity!!.supportFragmentManager.popBackStack()
            // Posting defers the callback until after this listener returns.
            ThreadPools.postOnMain(Runnable {
                runnable.doAction(info)
            })
        }

        override fun onCropReset() {
            // On reset, the crop screen is popped through the outer activity parameter, and the
            // caller receives null, just as when the points are missing.
            activity.supportFragmentManager.popBackStack()
            ThreadPools.postOnMain(Runnable {
                runnable.doAction(null)
            })
        }
    })
}
}
