/*
 * Abstraction for getting a main-thread Executor and a SerialExecutor, and for submitting
 * background tasks.
 */
package app.concurrent;

import androidx.annotation.RestrictTo;

import executors.SerialExecutor;

import java.util.concurrent.Executor;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract interface TaskExecutor {
    public Executor getMainThreadExecutor();

    /**
     * 执行后台任务
     */
    public void executeOnBackground(Runnable runnable);

    public SerialExecutor getSerialExecutor();

}
