// Stand-in for the Tencent ad SDK (GDT, com.qq.e): the SDK is not served by Maven Central and its
// ad service can't be reached here. An empty banner frame; loading gets no ad (onNoAD).
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

public class UnifiedBannerView extends FrameLayout {
    private final UnifiedBannerADListener listener;
    private int refreshSeconds;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.listener = listener;
    }

    public void setRefresh(int seconds) {
        this.refreshSeconds = seconds;
    }

    public void loadAD() {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(
                new AdError(GDTAdSdk.ERROR_NO_AD_SERVICE, "no ad service is available to this build")));
    }
}
