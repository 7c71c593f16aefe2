/*
 * Tracks one keyed network request registered in a shared map. submit runs the callback's work on
 * the network pool, and that work reports back through onProgress, succeed/deliver or fail. The
 * first of succeed, deliver or fail removes the key from the map and marks the task done, so
 * listeners hear one outcome; a later call only removes the key again. Activity times set by
 * submit and onProgress feed isTimeout, and reset cancels the current CancelToken and request
 * future. The map is held weakly, and its monitor guards the done check.
 */
package com.elrirel.network;

import app.emoji.TaskHandle;
import app.util2.AppLogger;
import app.util2.CancelToken;
import app.util2.ThreadPools;
import app.callback.ActionCallback;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public class RequestTask implements TaskHandle {
    public Future requestFuture;
    /**
     * Millisecond timestamp of the last sign of activity; zero means submit and onProgress have
     * not run yet, which isTimeout treats as not timed out.
     */
    public long lastActiveTime;
    public final String key;
    public final ActionCallback<RequestTask> callback;
    public boolean done = false;
    /**
     * Held weakly so the task does not keep the map alive; getContainer throws once the map has
     * been collected.
     */
    public final WeakReference<Map<String, RequestTask>> containerRef;
    public long createdTime;
    public CopyOnWriteArrayList<HttpManage.TransferListener> listeners;
    public int status = 0;
    public final int timeoutSeconds;
    public CancelToken dispatcher = new CancelToken();
    public int priority;

    public RequestTask(Map<String, RequestTask> container, String key, int timeoutSeconds, ActionCallback<RequestTask> callback) {
        listeners = new CopyOnWriteArrayList<>();
        this.callback = callback;
        this.timeoutSeconds = timeoutSeconds;
        this.key = key;
        this.containerRef = new WeakReference<>(container);
    }

    @Override
    public void start() {
        // Starting cancels whatever token and future the task holds and tells every listener of a
        // user cancel.
        this.reset(true);
    }

    /**
     * The old token is cancelled before a fresh one replaces it, so work holding the old token
     * sees cancellation while later work gets a live token. Clearing requestFuture keeps a second
     * reset from cancelling the same future again. Neither done nor the map entry is changed here.
     */
    public void reset(boolean notifyUserCancel) {
        this.dispatcher.cancel();
        this.dispatcher = new CancelToken();

        // 底层真正的取消逻辑
        if (this.requestFuture != null) {
            this.requestFuture.cancel(true);
            this.requestFuture = null;
        }

        // 通知用户
        if (notifyUserCancel) {
            this.notifyUserCancel();
        }
    }

    /**
     * Queues one onError(UserCancel) per listener on the CPU pool without reading or setting done.
     */
    public void notifyUserCancel() {
        // 通知用户
        if (listeners.size() > 0) {
            for (final HttpManage.TransferListener listener : listeners) {
                ThreadPools.getCpuPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(HttpManage.eTYNetworkStatus.UserCancel, new Exception("User cancel"));
                    }
                });
            }
        }
    }


    public void fail(final HttpManage.eTYNetworkStatus status, final Exception exception) {
        Map<String, RequestTask> container = getContainer();
        // Locking the shared map makes removing the key and testing done one step, against other
        // tasks sharing the map and against deliver on this task.
        synchronized (container) {
            container.remove(this.key);//从容器中删除
            if (!done) {
                done = true;
                for (final HttpManage.TransferListener listener : listeners) {
                    ThreadPools.getCpuPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onError(status, exception);
                            } catch (Exception e) {
                                AppLogger.error("ReqTask", "onFail exception:%s ", e);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Same as deliver with no file path.
     */
    public <T> void succeed(T value) {
        deliver(value, null);
    }

    public <T> void deliver(final T value, final String filePath) {
        Map<String, RequestTask> container = getContainer();
        synchronized (container) {
            container.remove(this.key);//从容器中删除
            if (!done) {
                done = true;
                for (final HttpManage.TransferListener listener : listeners) {
                    ThreadPools.executeOnNetworkPool(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Download listeners get the key, the value cast to String and
                                // filePath; an exception thrown here or by the listener is logged.
                                if (listener instanceof HttpManage.DownloadCallback) {
                                    ((HttpManage.DownloadCallback) listener).onDownloadDone(key, (String) value, filePath);
                                } else {
                                    listener.onSuccess(value);
                                }
                            } catch (Exception e) {
                                AppLogger.error("ReqTask", "onFail exception:%s ", e);
                            }
                        }
                    });
                }
            }
        }
    }

    public void onProgress(final long current, final long total) {
        // Progress counts as activity, so a slow but moving transfer does not time out.
        this.refreshActiveTime();

        // Listeners are called on the main thread, and the loop stops once done is seen, so
        // progress posted before a finish is dropped after done is set.
        ThreadPools.postOnMain(new Runnable() {
            @Override
            public void run() {
                for (HttpManage.TransferListener listener : listeners) {
                    if (done) {
                        break;
                    }
                    if (listener != null) {
                        listener.onProgress3(key, current, total);
                    }
                }
            }
        });
    }


    public Map<String, RequestTask> getContainer() {
        Map<String, RequestTask> container = containerRef.get();
        if (container == null) {
            throw new IllegalStateException("container is empty");
        }
        return container;
    }

    public boolean isTimeout() {
        if (lastActiveTime == 0) {
            return false;
        }
        // Integer division truncates to whole seconds and the test is strict: with timeoutSeconds
        // 30, 30999 ms idle gives 30, not over; 31000 ms gives 31, timed out.
        return (System.currentTimeMillis() - lastActiveTime) / 1000 > timeoutSeconds;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    public void submit() {
        // Stamped at submit and again when the pool starts the runnable, so both time waiting in
        // the queue and time since starting count toward the timeout.
        this.lastActiveTime = System.currentTimeMillis();
        ThreadPools.executeOnNetworkPool(new Runnable() {
            @Override
            public void run() {
                lastActiveTime = System.currentTimeMillis();
                RequestTask.this.callback.doAction(RequestTask.this);
            }
        });
    }


    public void refreshActiveTime() {
        lastActiveTime = System.currentTimeMillis();
    }
}
