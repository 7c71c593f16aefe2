package app.host

import ads.AdViewProvider

/**
 * 广告接入点
 */
interface AdHost {
    /**
     * Supplies the ad view provider for this host.
     */
    fun provideAdView(): AdViewProvider
}
