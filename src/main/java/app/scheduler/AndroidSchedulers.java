package app.scheduler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

import io.reactivex.Scheduler;
import app.rxhooks.SchedulerHooks;

/**
 * Schedulers leveraging the Android system.
 * 利用 Android 系统的原理。
 */
public final class AndroidSchedulers {
    /**
     * The hook may replace the default. The holder class defers creating the main-looper Handler
     * until the callable runs.
     */
    public final static Scheduler mainThreadScheduler = SchedulerHooks.initMainThreadScheduler(new Callable<Scheduler>() {
        @Override
        public Scheduler call() throws Exception {
            return MainThreadHolder.scheduler;
        }
    });

    /**
     * A {@link Scheduler} which executes actions on the Android UI thread.
     */
    public static Scheduler getMainThread() {
        // Applied on every call, so a hook installed later still takes effect.
        return SchedulerHooks.onMainThreadScheduler(mainThreadScheduler);
    }

    public static final class MainThreadHolder {
        /**
         * Not async, so these messages wait behind sync barriers like ordinary posts.
         */
        public static final Scheduler scheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()), false);
    }
}
