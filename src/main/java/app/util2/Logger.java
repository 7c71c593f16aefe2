package app.util2;

import android.util.Log;

/**
 * Short-named logging calls over AppLogger: log and w write at info and warning level, error and
 * e at error level; e also takes a throwable.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(String tag, String format, Object... values) {
        AppLogger.logInternal(tag, Log.INFO, null, format, values);
    }

    public static void w(String tag, String format, Object... values) {
        AppLogger.logInternal(tag, Log.WARN, null, format, values);
    }

    public static void error(String tag, String format, Object... values) {
        AppLogger.logInternal(tag, Log.ERROR, null, format, values);
    }

    public static void e(String tag, String format, Object... values) {
        AppLogger.logInternal(tag, Log.ERROR, null, format, values);
    }

    public static void e(String tag, Throwable error) {
        AppLogger.logInternal(tag, Log.ERROR, error, null);
    }
}
