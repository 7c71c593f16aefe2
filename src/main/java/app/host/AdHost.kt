/*
 * A single-method contract that supplies an AdViewFactory to its callers.
 */
package app.host

import ads.AdViewFactory

/**
 * 广告接入点
 */
interface AdHost {
    fun provideAdView(): AdViewFactory
}
