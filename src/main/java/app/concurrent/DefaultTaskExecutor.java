/*
 * Runs work on two paths. Main-thread work is posted to a Handler on the main Looper. Background
 * work goes through one SerialExecutor built around the executor passed to the constructor.
 * getSerialExecutor returns that same instance, so callers share its queue with
 * executeOnBackground.
 */
package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import executors.SerialExecutor;

import java.util.concurrent.Executor;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class DefaultTaskExecutor implements TaskExecutor {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Executor view of the main thread. It does not run the task inline; each task is posted to
     * the main Handler, even when called from the main thread.
     */
    public final Executor mainThreadExecutor = new Executor(){

        @Override
        public void execute(@NonNull Runnable runnable) {
            DefaultTaskExecutor.this.postToMainThread(runnable);
        }
    };
    public final SerialExecutor serialExecutor;

    public DefaultTaskExecutor(@NonNull Executor executor) {
        this.serialExecutor = new SerialExecutor(executor);
    }

    @Override
    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    @Override
    public void executeOnBackground(Runnable runnable) {
        serialExecutor.execute(runnable);
    }

    @NonNull
    @Override
    public SerialExecutor getSerialExecutor() {
        return serialExecutor;
    }

    public void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
