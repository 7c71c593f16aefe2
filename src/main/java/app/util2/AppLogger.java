/*
 * Writes messages to the Android log under the caller's tag with "_app" appended, and also passes
 * warnings and errors to LogcatHelper. Every public method calls logInternal with a fixed
 * priority, and the forms without a tag use "L". Two volatile switches are shared by all threads:
 * logEnabled turns all output off, and debug-level calls also need debugEnabled to be on. The
 * second group of methods are other names for the same behaviour.
 */
package app.util2;

import android.util.Log;

import com.global.LogcatHelper;

public final class AppLogger {
    /**
     * Off by default, so debug, debugUntagged and debugFormat print nothing until
     * setDebugEnabled(true) runs. Because it is volatile, a change made on one thread is seen by
     * loggers on other threads.
     */
    public static volatile boolean debugEnabled = false;
    public static volatile boolean logEnabled = true;

    public static void debug(String tag, String format, Object... values) {
        if (debugEnabled) {
            logInternal(tag, Log.DEBUG, null, format, values);
        }
    }

    public static void debugUntagged(String format, Object... values) {
        if (debugEnabled) {
            logInternal("L", Log.DEBUG, null, format, values);
        }
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void error(String tag, String format, Object... values) {
        logInternal(tag, Log.ERROR, null, format, values);
    }

    public static void error(String tag, Throwable tr) {
        // With no format arguments, logInternal receives an empty array, so it skips String.format
        // and uses the exception's own message as the text.
        logInternal(tag, Log.ERROR, tr, null);
    }

    public static void error(String tag, Throwable tr, String format, Object... values) {
        logInternal(tag, Log.ERROR, tr, format, values);
    }

    public static void error(String format, Object... values) {
        logInternal("L", Log.ERROR, null, format, values);
    }

    public static void error(Throwable tr) {
        logInternal("L", Log.ERROR, tr, null);
    }

    public static void info(String tag, String format, Object... values) {
        logInternal(tag, Log.INFO, null, format, values);
    }

    /**
     * Formats only when arguments were passed. With none, format is printed as written, so a
     * literal "%" in it cannot make String.format throw. Example: tag "net", ERROR, an exception
     * with message "timeout" and a null format give tag "net_app" and the text "timeout", a
     * newline, then the stack trace.
     */
    public static void logInternal(String tag, int priority, Throwable exception, String format, Object... values) {
        if (logEnabled) {
            String msg;
            if (values.length > 0) {
                msg = String.format(format, values);
            } else {
                msg = format;
            }

            tag = tag + "_app";

            if (exception != null) {
                if (msg == null) {
                    msg = exception.getMessage();
                }

                msg = String.format("%1$s\n%2$s", msg, Log.getStackTraceString(exception));
            }

            Log.println(priority, tag, msg);
            // Only priorities above INFO (WARN, ERROR and ASSERT) also reach LogcatHelper; debug
            // and info lines go only to the Android log.
            if(priority > Log.INFO) {
                LogcatHelper.log(priority, tag, msg, false);
            }
        }
    }

    public static void warn(String tag, String format, Object... values) {
        logInternal(tag, Log.WARN, null, format, values);
    }

    public static void warn(String format, Object... values) {
        logInternal("L", Log.WARN, null, format, values);
    }


    // The names that callers use for the calls above.

    public static void log(String tag, String format, Object... values) {
        logInternal(tag, Log.INFO, null, format, values);
    }

    /**
     * Although it is named log, this logs at ERROR with the stack trace, unlike log(tag, format),
     * which uses INFO.
     */
    public static void log(String tag, Throwable tr) {
        logInternal(tag, Log.ERROR, tr, null);
    }

    public static void logException(String tag, Throwable tr) {
        logInternal(tag, Log.ERROR, tr, null);
    }

    public static void exception(String tag, Throwable tr) {
        logInternal(tag, Log.ERROR, tr, null);
    }

    public static void logError(String tag, Throwable tr) {
        logInternal(tag, Log.ERROR, tr, null);
    }

    public static void e(String tag, String format, Object... values) {
        logInternal(tag, Log.ERROR, null, format, values);
    }

    public static void e(String format, Object... values) {
        logInternal("L", Log.ERROR, null, format, values);
    }

    public static void w(String tag, String format, Object... values) {
        logInternal(tag, Log.WARN, null, format, values);
    }

    public static void errorf(String tag, String format, Object... values) {
        logInternal(tag, Log.ERROR, null, format, values);
    }

    public static void errorFormat(String tag, String format, Object... values) {
        logInternal(tag, Log.ERROR, null, format, values);
    }

    public static void logFormat(String tag, String format, Object... values) {
        logInternal(tag, Log.INFO, null, format, values);
    }

    public static void debugFormat(String tag, String format, Object... values) {
        // Goes through debug, so it also prints only while debugEnabled is true.
        debug(tag, format, values);
    }
}//end class
