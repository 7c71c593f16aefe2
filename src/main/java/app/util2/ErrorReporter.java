package app.util2;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * Reports an error that was caught and handled: it is logged and sent to the crash reporter as a
 * caught exception.
 */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(Throwable error) {
        AppLogger.error("ErrorReporter", error);
        CrashReport.postCatchedException(error);
    }
}
