// Stand-in for the Tencent ad SDK (GDT, com.qq.e): the SDK is not served by Maven Central and its
// ad service can't be reached here. A fetch gets no ad: the listener hears onNoAD, as it does when
// the real service has none to give.
package com.qq.e.ads.splash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

public class SplashAD {
    private final SplashADListener listener;
    private LoadAdParams loadAdParams;

    public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelay) {
        this.listener = listener;
    }

    public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelay, String token) {
        this(context, posId, listener, fetchDelay);
    }

    public void setLoadAdParams(LoadAdParams params) {
        this.loadAdParams = params;
    }

    public void fetchFullScreenAdOnly() {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(
                new AdError(GDTAdSdk.ERROR_NO_AD_SERVICE, "no ad service is available to this build")));
    }

    /** Only reached after onADLoaded, which this stand-in never sends: there is no ad to show. */
    public void showFullScreenAd(ViewGroup container) {
        throw new IllegalStateException("no splash ad has been loaded");
    }
}
