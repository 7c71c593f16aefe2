/*
 * Adds a MaskEditorFragment for a frame and its previous mask into a container, with fade
 * animations. The fragment receives onResult.
 */
package app.ixbetix

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback
import layout.matte.MaskEditorFragment

/**
 * The launcher of watermark fragement.
 */
object WatermarkLauncher {

    fun launchWatermark(containerId: Int, frame: Bitmap, oldMask: Bitmap?, activity: FragmentActivity, onResult: ActionCallback<Bitmap>) {
        val fragment = MaskEditorFragment(frame, oldMask,  onResult)
        // The same timestamp tag names both the fragment and its back-stack entry.
        val fragmentTag : String = "wmmark" + System.currentTimeMillis()
        activity.supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .add(containerId, fragment, fragmentTag)
            .addToBackStack(fragmentTag)
            .commit()
    }

}
