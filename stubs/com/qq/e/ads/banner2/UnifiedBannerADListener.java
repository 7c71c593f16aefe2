// Stand-in for the Tencent ad SDK (GDT, com.qq.e): the SDK is not served by Maven Central and its
// ad service can't be reached here.
package com.qq.e.ads.banner2;

import com.qq.e.comm.util.AdError;

public interface UnifiedBannerADListener {
    void onNoAD(AdError adError);

    void onADReceive();

    void onADExposure();

    void onADClosed();

    void onADClicked();

    void onADLeftApplication();
}
