package app.stat

import android.app.Application
import com.elrirel.analytics.ProductAnalytics

/**
 * Start-up of the app's statistics. [init] runs at every start: it starts the product analytics,
 * which queue events but send nothing until the privacy terms are accepted. [initAfterPrivacy]
 * runs once they are, and sends what was queued.
 */
object StatSdk {

    @JvmStatic
    fun init(application: Application) {
        ProductAnalytics.install(application)
    }

    @JvmStatic
    fun initAfterPrivacy(application: Application) {
        // init has installed the analytics already; install returns at once when it has.
        ProductAnalytics.flushAsync()
    }
}
