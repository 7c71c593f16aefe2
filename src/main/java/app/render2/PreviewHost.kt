/*
 * Keeps a main-looper Handler and a Java-static launch entry taking an activity, a Lottie
 * composition and hooks; launch's body is empty.
 */
package app.render2

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.airbnb.lottie.LottieComposition

object PreviewHost {

    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun launch(activity: Activity, editor: LottieComposition, hooks: PreviewHooks) {
    }

    interface PreviewHooks
}
