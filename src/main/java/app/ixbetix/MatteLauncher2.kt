/*
 * Holds UI helpers for the matte editor: drawing constants, a toggle for how a view group's
 * children look when selected, and launchers that add an IxbeTixFragment with fade animations and
 * a back-stack entry.
 */
package app.ixbetix

import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.callback.ResultCallback2
import app.drawable.DrawableCreator
import app.util2.AppLogger
import app.util2.AppUtils
import pl.droidsonroids.gif.FrameSource

/**
 *  Helpers for launching the image matte editor.
 */
object MatteLauncher2 {

    const val tag : String = "image_matte"

    /**
     * Computed once, when the object is first used, by scaling 2 by the density that AppUtils
     * reports.
     */
    val strokeWidth = 2 * AppUtils.getDensity()
    const val alpha = 0x99
    const val padding = 20

    /**
     * Only direct children change. TextViews show selection through red or white text, and other
     * views through isSelected.
     */
    fun setChildrenSelected(viewGroup: ViewGroup, isSelect: Boolean) {
        for(i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            if(isSelect) {
                if(child is TextView) {
                    child.setTextColor(0xFFFF0000.toInt())
                } else {
                    child.isSelected = true
                }
            } else {
                if(child is TextView) {
                    child.setTextColor(0xFFFFFFFF.toInt())
                } else {
                    child.isSelected = false
                }
            }
        }
    }

    /**
     * Launch modules for image matte editing.
     */
    fun launchMatteFragment(fragmentId: Int, frameIndex: Long, drawable: FrameSource, oldMask: Bitmap?, activity: FragmentActivity, onResult: ResultCallback2<Bitmap, Bitmap, Bitmap>, imageSegmentation: ImageSegmentation? = null) : IxbeTixFragment {
        val fragmentManager = activity.supportFragmentManager
        val matteFragment = IxbeTixFragment(fragmentId, frameIndex, drawable, oldMask, onResult, imageSegmentation)
        // A millisecond timestamp makes repeated launches get distinct tags. The same tag names
        // the back-stack entry, so popping by that name removes this fragment.
        val fragmentTag : String = "matte" + System.currentTimeMillis()
        // commit is asynchronous, so the returned fragment may not yet be attached when the caller
        // gets it.
        fragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .add(fragmentId, matteFragment, fragmentTag)
            .addToBackStack(fragmentTag)
            .commit()
        return matteFragment
    }

    /**
     * Launch mate fragement directly from an uri
     */
    fun launchMatteFromUri(fragmentId: Int, uri: String, activity : FragmentActivity, onResult: ResultCallback2<Bitmap, Bitmap, Bitmap>) : IxbeTixFragment? {
        val drawable = DrawableCreator.createDrawable(uri)
        // If no drawable can be created, the method only logs and returns null, and no fragment is
        // added.
        if(drawable != null) {
            // A fragment opened from a uri starts at frame 0 with no previous mask and no
            // segmentation service.
            return  launchMatteFragment(fragmentId, 0L, drawable, null, activity, onResult)
        } else {
            AppLogger.error(tag, "failed t load drawable")
            return null
        }
    }

}
