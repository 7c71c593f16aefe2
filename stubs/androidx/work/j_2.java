// Stand-in for androidx.work's Logger, under the obfuscated name j_2 that the caller uses:
// work-runtime is served only as an AAR that brings Room and the whole WorkManager, of which the
// app uses this logger. f(tag) gives WorkManager's prefixed tag, c() the logger, whose a(..) logs
// at debug level to the platform log.
package androidx.work;

import android.util.Log;

public class j_2 {
    private static final String TAG_PREFIX = "WM-";
    private static final int MAX_TAG_LENGTH = 23;
    private static final j_2 INSTANCE = new j_2();

    /** The tag with WorkManager's prefix, cut to the platform's tag length. */
    public static String f(String tag) {
        String prefixed = TAG_PREFIX + tag;
        return prefixed.length() > MAX_TAG_LENGTH ? prefixed.substring(0, MAX_TAG_LENGTH) : prefixed;
    }

    public static j_2 c() {
        return INSTANCE;
    }

    /** Logs at debug level. */
    public void a(String tag, String message, Throwable... throwables) {
        if (throwables.length > 0) Log.d(tag, message, throwables[0]);
        else Log.d(tag, message);
    }
}
