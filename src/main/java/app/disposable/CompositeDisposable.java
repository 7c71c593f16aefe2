/*
 * Keeps disposables in a buffer that is created on the first add and guarded by this object's
 * monitor. The volatile disposed flag is checked before taking the lock and again inside it.
 * dispose sets the flag and detaches the buffer under the lock, then disposes the contents outside
 * it through disposeAll. delete only detaches an entry, while remove also disposes it.
 */
package app.disposable;

import io.reactivex.annotations.NonNull;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.util.ExceptionHelper;

import containers.DisposableContainer;
import app.proxy.Preconditions2;
import collect.hash.DisposableBuffer;

import java.util.ArrayList;
import java.util.List;
import app.async.Disposable;

/**
 * Holds a set of {@link Disposable}s and disposes them together.
 * <p/>
 * Once disposed, anything added afterwards is disposed right away.
 */
public final class CompositeDisposable implements Disposable, DisposableContainer {

    public DisposableBuffer<Disposable> disposables;
    public volatile boolean disposed;

    /**
     * Returns true when the disposable is stored; after disposal the disposable is disposed on the
     * spot and false is returned. The second check inside the lock covers a dispose that runs
     * between the first check and taking the lock.
     */
    @Override
    public boolean add(@NonNull Disposable disposable) {
        Preconditions2.requireNonNull(disposable, "disposable is null");
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    DisposableBuffer<Disposable> set = disposables;
                    if (set == null) {
                        set = new DisposableBuffer<>();
                        disposables = set;
                    }
                    set.add(disposable);
                    return true;
                }
            }
        }
        disposable.dispose();
        return false;
    }

    @Override
    public boolean delete(@NonNull Disposable disposable) {
        Preconditions2.requireNonNull(disposable, "disposables is null");
        // Returns false without locking once disposed; the check is repeated inside the lock
        // because dispose can finish in between.
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }
            DisposableBuffer<Disposable> set = disposables;
            // A buffer that was never created, or an entry that was never added, also gives false.
            if (set == null || !set.remove(disposable)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean remove(@NonNull Disposable disposable) {
        if (delete(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Disposes all contained disposables and succeeds if none of them signaled an exception.
     *
     * @param set the buffer of objects
     */
    public void disposeAll(DisposableBuffer<Disposable> set) {
        if (set == null) {
            return;
        }
        List<Throwable> errors = null;
        // Iterates over a snapshot array; the instanceof test skips null slots and anything that
        // is not a Disposable.
        for (Object o : set.toArray()) {
            if (o instanceof Disposable) {
                try {
                    ((Disposable) o).dispose();
                } catch (Throwable ex) {
                    // Fatal errors such as VirtualMachineError are rethrown at once, which leaves
                    // later entries undisposed; other throwables are collected and the loop
                    // continues.
                    Exceptions.throwIfFatal(ex);
                    if (errors == null) {
                        errors = new ArrayList<>();
                    }
                    errors.add(ex);
                }
            }
        }
        if (errors != null) {
            // A single error is rethrown directly when it is unchecked and wrapped otherwise; two
            // or more are thrown together in a CompositeException.
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        DisposableBuffer<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            set = disposables;
            disposables = null;
        }
        // Disposal runs after the lock is released; by then the buffer is null and the flag is
        // set, so a concurrent delete finds nothing and add disposes at once.
        disposeAll(set);
    }

}
