// Stand-in for the Tencent ad SDK (GDT, com.qq.e): the SDK is not served by Maven Central and its
// ad service can't be reached here. The SDK records its app id; starting it fails, because there
// is no ad service to start against.
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class GDTAdSdk {
    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    /** Code given to ad callbacks: no ad service in this build. */
    public static final int ERROR_NO_AD_SERVICE = 6000;

    private static String appId;

    private GDTAdSdk() {
    }

    public static void initWithoutStart(Context context, String appId) {
        GDTAdSdk.appId = appId;
    }

    public static void start(final OnStartListener listener) {
        final String message = appId == null
                ? "initWithoutStart was not called"
                : "no ad service is available to this build";
        new Handler(Looper.getMainLooper()).post(() -> listener.onStartFailed(new IllegalStateException(message)));
    }
}
