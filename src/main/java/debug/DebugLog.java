package debug;

import android.util.Log;

/**
 * Static logging helpers over android.util.Log, one per level.
 */
public final class DebugLog {
    private DebugLog() {
    }

    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    /** Same as {@link #d}; the short name some callers use. */
    public static void c(String tag, String message) {
        d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String message, Throwable error) {
        Log.e("DebugLog", String.valueOf(message), error);
    }
}
