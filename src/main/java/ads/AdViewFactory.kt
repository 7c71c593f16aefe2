/*
 * Contract for an ad provider: status checks, creating ad views and loaders, and binding a
 * container to show an ad.
 */
package ads

import android.app.Activity
import android.widget.FrameLayout
import app.async.HideListener

interface AdViewFactory {
    fun isAvailable(): Boolean
    fun isEnabled(): Boolean
    fun createAdView(activity: Activity, container: FrameLayout, gotoMain: HideListener): AdViewLifecycle
    fun createLoader(activity: Activity, callback: HideListener): AdLoader
    fun bindContainer(activity: Activity, container: FrameLayout)
}
