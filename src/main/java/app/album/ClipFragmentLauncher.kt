/*
 * Adds a VideoTrimFragment for the url to container id, with fades and a back-stack entry. The tag
 * is built from the current millisecond time. The fragment is returned right away, before the
 * asynchronous commit has attached it.
 */
package app.album

import androidx.fragment.app.FragmentActivity
import app.trimmer.GifResultListener

object ClipFragmentLauncher {
    @JvmStatic
    fun openClipFragment(activity: FragmentActivity, id: Int, url: String, callback: GifResultListener): VideoTrimFragment {
        val fm = activity.supportFragmentManager
        val f = VideoTrimFragment(url)
        f.setGifListener(callback)
        val tag = "ClipFragment" + System.currentTimeMillis()
        fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(id, f, tag)
            .addToBackStack(tag).commit()
        return f
    }
}
