/*
 * Holds no state: each call looks up the ad provider again by casting an application to AdHost and
 * forwards the request to it. The two status checks use MakerHub's application, while the other
 * three methods use the given activity's application. The cast throws if that application does not
 * implement AdHost.
 */
package ads

import android.app.Activity
import android.widget.FrameLayout
import app.async.HideListener
import app.config.MakerHub
import app.host.AdHost

class AdViewManager {

    /** 广告是否启用 */
    fun isAdEnabled(): Boolean = (MakerHub.getApplication() as AdHost).provideAdView().isEnabled()

    /** 广告是否可用 */
    fun isAdReady(): Boolean = (MakerHub.getApplication() as AdHost).provideAdView().isAvailable()

    fun createAdView(activity: Activity, container: FrameLayout, gotoMain: HideListener): AdViewLifecycle {
        return (activity.application as AdHost).provideAdView().createAdView(activity, container, gotoMain)
    }

    fun createAdLoader(activity: Activity, callback: HideListener): AdLoader {
        return (activity.application as AdHost).provideAdView().createLoader(activity, callback)
    }

    fun showAd(activity: Activity?, container: FrameLayout) {
        // The activity must be non-null here; the !! throws otherwise.
        val provider = (activity!!.application as AdHost).provideAdView()
        provider.bindContainer(activity, container)
    }
}
