// Stand-in for Bugly's crash reporter (com.tencent.bugly): a crash-report service, whose servers
// can't be reached from this build, and whose served AAR carries Android-only native code.
// Reports go to the log instead of being uploaded.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public final class CrashReport {
    private static final String TAG = "CrashReport";
    private static UserStrategy strategy;

    private CrashReport() {
    }

    public static class UserStrategy {
        private String appChannel;
        private String appVersion;

        public UserStrategy(Context context) {
        }

        public void setAppChannel(String appChannel) {
            this.appChannel = appChannel;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }
    }

    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy userStrategy) {
        strategy = userStrategy;
        Log.i(TAG, "crash reports for " + appId + " are logged, not uploaded");
    }

    public static void postCatchedException(Throwable throwable) {
        if (strategy == null) {
            Log.w(TAG, "postCatchedException before initCrashReport", throwable);
            return;
        }
        Log.e(TAG, "caught exception (channel " + strategy.appChannel + ", version " + strategy.appVersion + ")", throwable);
    }
}
