package work.constraints;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.work.Logger;

import app.concurrent.TaskExecutor;
import work.listener.ResourceHolder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A generic constraint tracker that communicates with the listeners on constraint change with
 * new state.
 *
 * @param <T> The data type of the state tracked by the {@link ConstraintTracker} specific to the
 *            constraint.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class ConstraintTracker<T> {

    /**
     * Log tag passed to the logger's debug call below; the logger call chain is used as it stands.
     */
    public static final String TAG = Logger.tagWithPrefix("ConstraintTracker");

    public final Context appContext;
    public final TaskExecutor taskExecutor;

    public final Object lock = new Object();
    public final Set<ResourceHolder<T>> listeners = new LinkedHashSet<>();
    public T state;

    /**
     * Initializes ConstraintTracker with {@link Context} and {@link TaskExecutor}
     *
     * @param context a {@link Context}
     * @param taskExecutor a {@link TaskExecutor}
     */
    public ConstraintTracker(@NonNull Context context, @NonNull TaskExecutor taskExecutor) {
        // Holds the application context rather than the caller's context so a long-lived tracker
        // does not keep an activity alive.
        appContext = context.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }

    /**
     * Adds {@link ResourceHolder} to the list of listeners.
     *
     * @param listener The listener that should be notified
     */
    public void addListener(ResourceHolder<T> listener) {
        synchronized (lock) {
            // A duplicate listener is ignored entirely: it gets no second initial callback and
            // does not restart tracking.
            if (listeners.add(listener)) {  // Check if the listener was added
                // Only the first listener reads the initial state and starts tracking; later
                // listeners are handed the state already tracked.
                if (listeners.size() == 1) {
                    state = getInitialState();
                    Logger.get().debug(TAG,
                            String.format("%s: initial state = %s", getClass().getSimpleName(), state));
                    startTracking();
                }
                // The new listener is called synchronously while the lock is held, so it must not
                // call back into this tracker from another thread and wait.
                listener.onStateChanged(state);
            }
        }
    }

    /**
     * Removes {@link ResourceHolder} from the list of listeners.
     *
     * @param listener The listener that shouldn't be notified
     */
    public void removeListener(ResourceHolder<T> listener) {
        synchronized (lock) {
            // Tracking stops only when the last listener leaves; removing an unknown listener does
            // nothing.
            if (listeners.remove(listener) && listeners.isEmpty()) {  // Check if the listener was removed
                stopTracking();
            }
        }
    }

    /**
     * Sets new state and notifies the listeners of changes if any.
     *
     * @param newState a new state
     */
    public void setState(final T newState) {
        synchronized (lock) {
            // Identity is checked first so two nulls count as equal; otherwise equals() decides. A
            // change from non-null to null still notifies.
            if (state == newState || (state != null && state.equals(newState))) {
                return;  // If the states don't change, do nothing.
            }

            state = newState;

            // Listeners are copied under the lock so the executor can iterate without racing add
            // and remove calls.
            final List<ResourceHolder<T>> listenersCopy = new ArrayList<>(listeners);
            taskExecutor.getMainThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    for (ResourceHolder<T> listener : listenersCopy) {
                        // Reads the field at run time, not newState, so if the state changes again
                        // before this runs, every queued task reports the latest value.
                        listener.onStateChanged(state);
                    }
                }
            });
        }
    }

    /**
     * Gets the initial state of the tracker.
     *
     * @return the initial state of the tracker
     */
    public abstract T getInitialState();

    /**
     * Starts tracking the constraint; called when the first listener is added.
     */
    public abstract void startTracking();

    /**
     * Stops tracking the constraint when {@link #listeners} become empty.
     */
    public abstract void stopTracking();

}
