/*
 * Runs export work one task at a time on a single named worker thread and keeps the first failure
 * sticky. startTask wraps a callable in a Readback.ReadbackTask and publishes its TaskState
 * through a thread local, so code inside the callable can call signalOutput. Waiters block on the
 * state's latch in awaitCompletion or on the task in awaitCurrentTask. executeOnce submits a last
 * runnable and shuts the executor down, after which startTask refuses work.
 */
package app.render2;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class ExportTaskRunner {
    /**
     * The latch can open on signalOutput before the task ends; error holds the failure recorded
     * for this task.
     */
    public static final class TaskState {
        public final CountDownLatch done = new CountDownLatch(1);
        public Readback.ReadbackTask task;
        public volatile Throwable error;

        public TaskState() {
        }
    }

    public final ExecutorService executor = Executors.newSingleThreadExecutor(
        runnable -> new Thread(runnable, "export surface"));
    public final ThreadLocal<TaskState> currentThreadState = new ThreadLocal<>();
    public Future<?> future;
    public Readback.ReadbackTask currentTask;
    public TaskState currentState;
    public boolean started;
    public volatile Throwable failure;

    public synchronized Readback.ReadbackTask startTask(
        Callable<Void> callable) {
        // Folds in the finished previous task's outcome first, so its failure blocks this start
        // even if nobody waited on it.
        collectError(currentState);
        if (started || failure != null || currentTask != null && !currentTask.isDone()) {
            throw new IllegalStateException("Output worker unavailable", failure);
        }
        TaskState state = new TaskState();
        Readback.ReadbackTask task = new Readback.ReadbackTask(() -> {
            currentThreadState.set(state);
            try {
                // A failure recorded after the check in startTask but before this task ran is
                // rethrown, so the callable does not run after any failure.
                Throwable previous = failure;
                if (previous instanceof Exception) throw (Exception) previous;
                if (previous instanceof Error) throw (Error) previous;
                if (previous != null) throw new IllegalStateException(previous);
                return callable.call();
            } catch (Throwable throwable) {
                recordError(state, throwable);
                if (throwable instanceof Exception) throw (Exception) throwable;
                if (throwable instanceof Error) throw (Error) throwable;
                throw new IllegalStateException(throwable);
            } finally {
                currentThreadState.remove();
            }
        }, () -> finishTask(state));
        // Set before execute because collectError and finishTask read state.task.
        state.task = task;
        currentTask = task;
        currentState = state;
        executor.execute(task);
        return task;
    }

    public void signalOutput() {
        // Valid only inside a running task on the worker thread; the later countDown in finishTask
        // then has no effect.
        getCurrentState().done.countDown();
    }

    public final void finishTask(TaskState state) {
        collectError(state);
        state.done.countDown();
    }

    public synchronized boolean hasFailed() {
        collectError(currentState);
        return failure != null;
    }

    public void awaitCurrentTask() throws InterruptedException, ExecutionException {
        FutureTask<Void> task;
        TaskState state;
        // Waits outside the lock: recordError and collectError lock this object from the worker,
        // so waiting while holding it would deadlock.
        synchronized (this) {
            task = currentTask;
            state = currentState;
        }
        if (task == null) return;
        try {
            task.get();
        } finally {
            collectError(state);
        }
    }

    public void awaitCompletion() throws InterruptedException, ExecutionException {
        TaskState state;
        synchronized (this) {
            state = currentState;
        }
        if (state == null) return;
        // Can return while the task still runs if signalOutput was called; the per-task error is
        // checked before the shared one.
        state.done.await();
        if (state.error != null) throw new ExecutionException(state.error);
        if (failure != null) throw new ExecutionException(failure);
    }

    public void executeOnce(Runnable runnable) {
        Future<?> task;
        synchronized (this) {
            // Only the first call submits; later calls ignore their runnable and wait on the same
            // future.
            if (!started) {
                future = executor.submit(runnable);
                started = true;
                executor.shutdown();
            }
            task = future;
        }
        awaitFuture(task);
    }

    public void runAndAwait(Runnable runnable) {
        Future<?> task;
        synchronized (this) {
            // Once started, the executor is shut down, so this waits on the executeOnce future and
            // the runnable never runs.
            task = started ? future : executor.submit(runnable);
        }
        awaitFuture(task);
    }

    public static void awaitFuture(Future<?> task) {
        boolean interrupted = false;
        try {
            // Interrupts do not end the wait; the flag is restored afterwards. A failed runnable
            // surfaces as IllegalStateException.
            while (true) {
                try {
                    task.get();
                    break;
                } catch (InterruptedException exception) {
                    interrupted = true;
                } catch (ExecutionException exception) {
                    throw new IllegalStateException("Output release failed", exception);
                }
            }
        } finally {
            // Restore the interrupt flag only once waiting has finished
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    public final TaskState getCurrentState() {
        TaskState state = currentThreadState.get();
        if (state == null) throw new IllegalStateException("No output task is executing");
        return state;
    }

    public final synchronized void collectError(TaskState state) {
        // Until the task is done there is nothing to collect; once it is, get returns without
        // waiting.
        if (state == null || !state.task.isDone()) return;
        Throwable error = null;
        try {
            state.task.get();
        } catch (CancellationException exception) {
            error = exception;
        } catch (ExecutionException exception) {
            error = exception.getCause();
        } catch (InterruptedException exception) {
            error = exception;
            Thread.currentThread().interrupt();
        } catch (Throwable throwable) {
            error = throwable;
        }
        if (error != null) recordError(state, error);
    }

    public final synchronized void recordError(TaskState state, Throwable throwable) {
        // The first failure wins and is copied into every state that records one. Example: A fails
        // with X, then B records Y; failure and B's error are both X.
        if (failure == null) failure = throwable;
        state.error = failure;
    }
}
