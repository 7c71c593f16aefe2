package app.util2;

import java.util.concurrent.CopyOnWriteArrayList;

import app.callback.ActionCallback;

/**
 * A list of listeners of one kind that events are sent to. Listeners may be added or removed
 * while an event is being sent; that event still goes to the listeners it started with. A
 * listener that throws is logged and the others still get the event.
 */
public class ActionDispatcher<L> {
    private final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<>();

    /**
     * Adds a listener once; adding it again does nothing.
     */
    public void add(L listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void addListener(L listener) {
        add(listener);
    }

    public void registerListener(L listener) {
        add(listener);
    }

    public void remove(L listener) {
        listeners.remove(listener);
    }

    public void removeListener(L listener) {
        remove(listener);
    }

    public void clear() {
        listeners.clear();
    }

    /**
     * Sends an event to every listener; tag names the event in the log when a listener fails.
     */
    public void dispatch(String tag, ActionCallback<L> event) {
        for (L listener : listeners) {
            try {
                event.doAction(listener);
            } catch (Exception e) {
                AppLogger.error(tag, e);
            }
        }
    }

    public void dispatch(ActionCallback<L> event) {
        dispatch("ActionDispatcher", event);
    }

    public void dispatchAll(ActionCallback<L> event) {
        dispatch(event);
    }

    public void forEachListener(ActionCallback<L> event) {
        dispatch(event);
    }

    public void forEachAction(ActionCallback<L> event) {
        dispatch(event);
    }
}
