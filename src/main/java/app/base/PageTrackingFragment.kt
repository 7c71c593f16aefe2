/*
 * Base fragment that reports its pageName to AnalyticsTracker on each resume (trackPage) and each
 * pause (trackPageView), and sends nothing when the name is empty.
 */
package app.base

import analytics.AnalyticsTracker
import androidx.fragment.app.Fragment
import fragments.FragmentCallbacks

/**
 * 埋点，fragment 基类
 */
abstract class PageTrackingFragment(val pageName: String) : Fragment(), FragmentCallbacks {

    override fun onPause() {
        super.onPause()
        if (pageName.isNotEmpty()) {
            AnalyticsTracker.trackPageView(pageName)
        }
    }

    override fun onResume() {
        super.onResume()
        if (pageName.isNotEmpty()) {
            AnalyticsTracker.trackPage(pageName)
        }
    }

}
