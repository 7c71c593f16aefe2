/*
 * Maps request ids to callbacks and delivers each result once: deliverResult removes the entry
 * before calling it, so a second delivery for the same id does nothing.
 */
package app.service;

import android.os.Bundle;

import app.util2.ErrorReporter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CallbackRegistry {

    public interface Callback {
        void onResult(int requestCode, String uri, Bundle result);
    }

    public static final Map<String, Callback> callbacks = new ConcurrentHashMap<>();
    public static long lastRequestId = -1;

    public static void deliverResult(String requestId, int requestCode, String uri, Bundle result) {
        // ConcurrentHashMap.remove is atomic, so when two threads deliver the same id only one
        // gets the callback; a null requestId throws NullPointerException here.
        Callback callback = callbacks.remove(requestId);
        if (callback != null) {
            try {
                callback.onResult(requestCode, uri, result);
            } catch (Throwable e) {
                // Throwables from the callback are reported rather than passed to the caller.
                ErrorReporter.report(e);
            }
        }
    }
}
