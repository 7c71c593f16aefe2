/*
 * Keeps listeners per key and delivers events to them on its own HandlerThread. fire queues a
 * PendingEvent, merging it into one already waiting for the same key and tag, then sends message 1
 * so the handler thread runs dispatchPending. dispatchPending drains the queue one event at a
 * time. For each event it first drops weak entries whose targets were collected, then passes each
 * live target and its registration data to the event's FireCallback. The pendingEvents monitor
 * guards the queue and the listenersByTarget monitor guards the map, and no method here holds both
 * at once.
 */
package app.util2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.facebook.common.internal.Objects;

import app.async.Predicate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;
import kotlin.LazyKt;

public class ListenerCenter {
    /**
     * The argument is built while the class initialises, so the first use of ListenerCenter starts
     * its thread.
     */
    public static Lazy<ListenerCenter> instance = LazyKt.lazyOf(new ListenerCenter());

    public Map<Object, List<ListenerEntry>> listenersByTarget = new HashMap<>();
    /**
     * Events wait here in the order they were fired. Each key-and-tag pair appears at most once,
     * because fire merges repeats.
     */
    public List<PendingEvent> pendingEvents = new ArrayList<>(100);
    public HandlerThread thread;
    public Handler handler;
    /**
     * dispatchPending reads this to choose how to deliver. While it is false, each delivery is
     * posted through ThreadPools.postOnMain; while it is true, each runs directly on the handler
     * thread.
     */
    public AtomicBoolean dispatching = new AtomicBoolean(false);

    public static class PendingEvent {
        public Object key;
        public FireCallback callback;
        public String tag;
        /**
         * Counts how many later fire calls were merged into this event; it starts at 0.
         */
        public int count;

        public PendingEvent(Object key, String tag, FireCallback callback) {
            this.key = key;
            this.tag = tag;
            this.callback = callback;
        }
    }

    public static class ListenerEntry {
        public final Object target;
        /**
         * The factory methods set exactly one of target and weakTarget. A weak entry does not keep
         * its listener alive, and getTarget returns null once the listener is collected.
         */
        public final WeakReference<Object> weakTarget;
        public final Object data;

        public static ListenerEntry strongEntry(Object target, Object data) {
            return new ListenerEntry(target, null, data);
        }

        public static ListenerEntry weakEntry(Object target, Object data) {
            return new ListenerEntry(null, new WeakReference<Object>(target), data);
        }

        public ListenerEntry(Object target, WeakReference<Object> weakTarget, Object data) {
            this.target = target;
            this.data = data;
            this.weakTarget = weakTarget;
        }

        public Object getTarget() {
            if (this.target != null) {
                return this.target;
            }
            if (this.weakTarget != null) {
                return this.weakTarget.get();
            }
            return null;
        }
    }

    public static ListenerCenter getInstance() {
        return instance.getValue();
    }

    public ListenerCenter() {
        thread = new HandlerThread("ListenerCenter");
        thread.start();
        handler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only message 1, which fire sends, triggers dispatch; every message is reported
                // as handled.
                if(msg.what == 1) {
                    ListenerCenter.this.dispatchPending();
                }
                return true;
            }
        });
    }

    public <T> void addListener(Object dataType, T listener, Object data) {
        if (dataType == null) {
            AppLogger.error("listener", "addfilter is null for listener:%s", listener.getClass().toString());
            return;
        }
        synchronized(listenersByTarget) {
            List<ListenerEntry> listeners = listenersByTarget.get(dataType);
            if (listeners == null) {
                listeners = new ArrayList<>(1);
                listenersByTarget.put(dataType, listeners);
                listeners.add(ListenerEntry.strongEntry(listener, data));
                return;
            }

            // Duplicates are judged by the identity of the resolved target. Registering the same
            // object again under this key, strongly or weakly, is ignored, and the first entry's
            // data is kept.
            if (ListUtils.findFirst(listeners, new Predicate<Boolean, ListenerEntry>() {
                @Override public Boolean Func1(ListenerEntry listenerEntry) { return listenerEntry.getTarget() == listener; }
            }) != null) {
                return;
            }
            listeners.add(ListenerEntry.strongEntry(listener, data));
        }
    }

    public <T> void addWeakListener(Object dataType, T listener, Object data) {
        if(dataType == null) {
            AppLogger.error("listener", "addfilter is null for listener:%s", listener.getClass().toString());
            return;
        }
        synchronized(listenersByTarget) {
            List<ListenerEntry> listeners = listenersByTarget.get(dataType);
            if (listeners == null) {
                listeners = new ArrayList<>(1);
                listenersByTarget.put(dataType, listeners);
                listeners.add(ListenerEntry.weakEntry(listener, data));
                return;
            }

            if (ListUtils.findFirst(listeners, new Predicate<Boolean, ListenerEntry>() {
                @Override public Boolean Func1(ListenerEntry listenerEntry) { return listenerEntry.getTarget() == listener; }
            }) != null) {
                return;
            }
            listeners.add(ListenerEntry.weakEntry(listener, data));
        }
    }

    /**
     * Loops until the queue is empty, taking the oldest event each time. The queue lock is
     * released before delivery, so fire can add events while callbacks run, and those events are
     * picked up in a later pass.
     */
    public final void dispatchPending() {

        while(true)
        {
            PendingEvent pendingEvent;

            synchronized(pendingEvents) {
                if (pendingEvents.size() < 1)
                    return;

                pendingEvent = pendingEvents.remove(0);
            }

            synchronized(listenersByTarget) {
                // Purging needs the map lock, which this block holds. It drops collected weak
                // entries and any keys left with no listeners.
                removeCollected();
                List<ListenerEntry> listeners = listenersByTarget.get(pendingEvent.key);
                if (listeners == null) {
                    continue;
                }
                int i = 0;
                while (i < listeners.size()) {
                    ListenerEntry listener = listeners.get(i);
                    if(!dispatching.get()) {
                        // The target is resolved only when the Runnable runs, so a weak listener
                        // collected in the meantime is skipped.
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                Object target = listener.getTarget();
                                if (target != null) {
                                    pendingEvent.callback.deliver(target, listener.data);
                                }
                            }
                        });
                    } else {
                        Object target = listener.getTarget();
                        if (target != null) {
                            pendingEvent.callback.deliver(target, listener.data);
                        }
                    }

                    // advance only if the current entry is still in place;
                    // otherwise the entry now at this index is handled next
                    if (i < listeners.size() && listeners.get(i) == listener) {
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Example: fire(key, "a", cb1) followed by fire(key, "a", cb2) before dispatch leaves one
     * queued event with callback cb2 and count 1, so listeners are called once, through cb2. A
     * different tag, or a null tag against a non-null one, queues a separate event.
     */
    public <T> void fire(Object dataType, String tag, FireCallback<T> callback) {
        if (dataType == null) {
            AppLogger.error("listener", "fire is null for listener");
            return;
        }
        synchronized (pendingEvents) {
            final PendingEvent pendingEvent = ListUtils.findFirst(pendingEvents, new Predicate<Boolean, PendingEvent>() {
                @Override
                public Boolean Func1(PendingEvent p) {
                    return Objects.equal(p.key, dataType) && TextUtils.equals(tag, p.tag);
                }
            });
            if (pendingEvent != null) {
                pendingEvent.count++;
                pendingEvent.callback = callback;
            } else {
                pendingEvents.add(new PendingEvent(dataType, tag, callback));
            }
        }
        // Sent on every call, even when the event was merged; extra messages find the queue empty
        // and return at once.
        handler.sendEmptyMessage(1);
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Callers must hold the listenersByTarget lock. Empty keys are collected first and removed
     * after the loop, because removing from a HashMap while iterating its entry set would throw.
     */
    public void removeCollected() {
        List<Object> emptyKeys = new ArrayList<>();
        for (Map.Entry<Object, List<ListenerEntry>> targetEntry: listenersByTarget.entrySet()) {
            ListUtils.removeAllMatching(targetEntry.getValue(), new Predicate<Boolean, ListenerEntry>() {
                @Override
                public Boolean Func1(ListenerEntry listenerEntry) {
                    return listenerEntry.getTarget() == null;
                }
            });

            if(targetEntry.getValue().size() < 1) {
                emptyKeys.add(targetEntry.getKey());
            }
        }

        for(Object key : emptyKeys)
        {
            listenersByTarget.remove(key);
        }
    }

    /**
     * Removes the first entry whose target is this exact object, and drops the key when its list
     * becomes empty. Returns false when the key, or the listener under it, is absent. A list found
     * empty is still removed in that case.
     */
    public <T> boolean removeListener(Object dataType, T listener) {
        if (dataType == null) {
            AppLogger.error("listener", "removefilter is null for listener:%s", listener.getClass().toString());
            return false;
        }
        synchronized(listenersByTarget) {
            List<ListenerEntry> listeners = listenersByTarget.get(dataType);
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    if (listeners.get(i).getTarget() == listener) {
                        ListenerEntry removed = listeners.remove(i);
                        if (removed != null) {
                            if (listeners.isEmpty()) {
                                // drop the key once its last listener is gone
                                listenersByTarget.remove(dataType);
                            }
                            return true;
                        }
                        break;
                    }
                }

                if (listeners.isEmpty()) {
                    listenersByTarget.remove(dataType);
                }
            }
        }
        return false;
    }

    /**
     * Drops every listener registered under the key at once; returns true only if the key was in
     * the map.
     */
    public boolean removeTarget(Object dataType) {
        synchronized(listenersByTarget) {
            return listenersByTarget.remove(dataType) != null;
        }
    }

    /**
     * Receives each live listener target together with the data object given when that listener
     * was registered.
     */
    public interface FireCallback<T> {
        void deliver(T eventListener, Object data);
    }
}
