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
        fm.n().u(android.R.anim.fade_in, android.R.anim.fade_out).c(id, f, tag)
            .g(tag).i()
        return f
    }
}
