/*
 * Builds a VideoFrameCutoutFragment for a frame source and shows it over the given container. It
 * does this in one fade-animated transaction that also goes on the back stack. The plain, callback
 * and watermark variants differ only in the constructor arguments they pass and, for watermark, a
 * video-mode flag set before commit. Each call returns the fragment at once: commit() only
 * schedules the transaction, so the fragment is not yet attached when the caller gets it.
 */
package app.ixbetix

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import callback.ResultCallback
import com.elrirel.gifmaker.MyGifMaker
import layout.matte.VideoFrameCutoutFragment
import pl.droidsonroids.gif.FrameSource

/** Main launcher for image cutout functionality. */
object CutoutLauncher {

    val TAG = "VideoCutout"

    /** Creates cutout fragment for GIF images. */
    @JvmStatic
    fun createCutout(
            fragmentId: Int,
            drawable: FrameSource,
            mask: Bitmap?,
            activity: FragmentActivity,
            curFrameIdx: Long
    ): VideoFrameCutoutFragment? {
        val fragmentManager = activity.supportFragmentManager
        val fragment = VideoFrameCutoutFragment(fragmentId, curFrameIdx, true, drawable, mask)
        // The millisecond timestamp makes the tag and back stack name differ between calls, so the
        // entry can be found or popped by name. Pressing back pops it and removes the fragment.
        val fragmentTag = "cutout" + System.currentTimeMillis()
        fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(fragmentId, fragment, fragmentTag)
                .addToBackStack(fragmentTag)
                .commit()
        return fragment
    }

    /** Creates cutout fragment with a save callback.
     * callOnSave可以为空
     *  */
    @JvmStatic
    @Suppress("unused")
    fun createCutoutWithCallback(
            fragmentId: Int,
            drawable: FrameSource,
            activity: FragmentActivity,
            curFrameIdx: Long,
            callOnSave: ResultCallback<String, MyGifMaker.eGeneratePictureType>?
    ): VideoFrameCutoutFragment? {
        val fragmentManager = activity.supportFragmentManager
        // Unlike createCutout, this passes false, no mask, and the optional save callback.
        val fragment = VideoFrameCutoutFragment(fragmentId, curFrameIdx, false, drawable, null, callOnSave)
        val fragmentTag = "cutout" + System.currentTimeMillis()
        fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(fragmentId, fragment, fragmentTag)
                .addToBackStack(fragmentTag)
                .commit()
        return fragment
    }

    /** Creates watermark fragment. */
    @JvmStatic
    fun createWatermarkFragment(
            fragmentId: Int,
            drawable: FrameSource,
            activity: FragmentActivity,
            curFrameIdx: Long
    ): VideoFrameCutoutFragment {
        val fragment = VideoFrameCutoutFragment(fragmentId, curFrameIdx, true, drawable, null)
        // Set before the transaction, so the mode is already in place when the fragment is
        // attached.
        fragment.setVideoMode(true)

        val fragmentTag = "watermark" + System.currentTimeMillis()
        activity.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(fragmentId, fragment, fragmentTag)
                .addToBackStack(fragmentTag)
                .commit()
        return fragment
    }

} // End of CutoutLauncher object
