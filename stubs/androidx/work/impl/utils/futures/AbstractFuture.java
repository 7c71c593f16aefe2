// Stand-in for androidx.work's AbstractFuture (androidx.work.impl.utils.futures): work-runtime is
// served only as an AAR that brings Room and the whole WorkManager, of which the app uses this one
// class. A future that its owner completes: with a value, an exception, or another future's
// outcome; listeners run once it is done.
package androidx.work.impl.utils.futures;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AbstractFuture<V> implements ListenableFuture<V> {
    private static final int PENDING = 0;
    private static final int VALUE = 1;
    private static final int FAILED = 2;
    private static final int CANCELLED = 3;

    private final Object lock = new Object();
    private int state = PENDING;
    private V value;
    private Throwable failure;
    private boolean settingFromFuture;
    private final List<Runnable> listeners = new ArrayList<>();

    protected boolean set(V value) {
        return complete(VALUE, value, null);
    }

    protected boolean setException(Throwable throwable) {
        if (throwable == null) throw new NullPointerException("throwable");
        return complete(FAILED, null, throwable);
    }

    /** Completes with the other future's outcome, once it has one. */
    protected boolean setFuture(final ListenableFuture<? extends V> future) {
        synchronized (lock) {
            if (state != PENDING || settingFromFuture) return false;
            settingFromFuture = true;
        }
        future.addListener(() -> {
            try {
                completeFromFuture(VALUE, future.get(), null);
            } catch (ExecutionException e) {
                completeFromFuture(FAILED, null, e.getCause());
            } catch (CancellationException e) {
                completeFromFuture(CANCELLED, null, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                completeFromFuture(FAILED, null, e);
            }
        }, Runnable::run);
        return true;
    }

    private void completeFromFuture(int newState, V newValue, Throwable newFailure) {
        synchronized (lock) {
            settingFromFuture = false;
        }
        complete(newState, newValue, newFailure);
    }

    private boolean complete(int newState, V newValue, Throwable newFailure) {
        List<Runnable> toRun;
        synchronized (lock) {
            if (state != PENDING || (settingFromFuture && newState != CANCELLED)) return false;
            state = newState;
            value = newValue;
            failure = newFailure;
            lock.notifyAll();
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : toRun) listener.run();
        return true;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        Runnable task = () -> executor.execute(listener);
        synchronized (lock) {
            if (state == PENDING) {
                listeners.add(task);
                return;
            }
        }
        task.run();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return complete(CANCELLED, null, new CancellationException("cancelled"));
    }

    @Override
    public boolean isCancelled() {
        synchronized (lock) {
            return state == CANCELLED;
        }
    }

    @Override
    public boolean isDone() {
        synchronized (lock) {
            return state != PENDING;
        }
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        synchronized (lock) {
            while (state == PENDING) lock.wait();
            return outcome();
        }
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (lock) {
            while (state == PENDING) {
                long left = deadline - System.nanoTime();
                if (left <= 0) throw new TimeoutException();
                TimeUnit.NANOSECONDS.timedWait(lock, left);
            }
            return outcome();
        }
    }

    private V outcome() throws ExecutionException {
        switch (state) {
            case VALUE:
                return value;
            case FAILED:
                throw new ExecutionException(failure);
            default:
                throw (CancellationException) failure;
        }
    }
}
