/*
 * Logs every uncaught exception, then swallows InternalError, RuntimeExceptions mentioning a
 * recycled bitmap, and any throwable whose message mentions SharedPreferences or "com.qq.e.comm".
 * Anything else stops log capture, closes all key-value stores, and is passed to the handler that
 * was the default when this class loaded.
 */
package app.config;

import com.global.LogcatHelper;

import analytics.KeyValueDB;

import app.util2.AppLogger;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static Thread.UncaughtExceptionHandler defaultHandler;
    static {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
            AppLogger.error("CustomUnhandlerExHandler", ex);
            if (ex instanceof InternalError){
                return;
            }
            if((ex instanceof RuntimeException && (ex.getMessage() !=null && ex.getMessage().contains("use a recycled bitmap")))
                || (ex.getMessage() !=null && (ex.getMessage().contains("android.content.SharedPreferences")
                || ex.getMessage().contains("com.qq.e.comm")))){
                return;
            }
            LogcatHelper lh = LogcatHelper.getInstance();
            if(lh !=null){
                lh.stop();
            }
            KeyValueDB.closeAll();
            defaultHandler.uncaughtException(thread,ex);
    }
}
