/*
 * Adds a MatteFragment over the given container in a faded, back-stack transaction and returns it
 * before commit() has run. The result callback, typed on GreenScreenCutter, is handed to the
 * fragment.
 */
package app.ixbetix

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback
import layout.matte.MatteFragment

/** Main launcher for Image Matte functionality. */
object MatteLauncher {
    /** Creates MatteFragment with specified parameters. */
    fun createMatteFragment(
        fragmentId: Int,
        outputbitmap: Bitmap,
        activity: FragmentActivity,
        onResult: ActionCallback<GreenScreenCutter>
    ): MatteFragment {
        val fragmentManager = activity.supportFragmentManager
        val fragment = MatteFragment(fragmentId, outputbitmap, onResult)
        // The timestamped tag keeps each pushed back stack entry distinct; popping that entry
        // removes the fragment.
        val fragmentTag = "MatteColorCutout" + System.currentTimeMillis()
        fragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .add(fragmentId, fragment, fragmentTag)
            .addToBackStack(fragmentTag)
            .commit()
        return fragment
    }

    val BRUSH_SIZE_SMALL: Int = 5
    val BRUSH_SIZE_LARGE: Int = 30
    val ERASE_SIZE: Int = 50
    val FEATHER_DEFAULT: Int = 31
} // End of MatteLauncher object
