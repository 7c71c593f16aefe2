package com.elrirel.utils;

import app.util2.ThreadPools;

/**
 * Short-named thread helpers over ThreadPools: the run* calls run at once when already on the
 * right thread, post always queues on the main thread, and async work goes to the worker pool.
 */
public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static boolean isMainThread() {
        return ThreadPools.isOnMainThread();
    }

    public static void post(Runnable r) {
        ThreadPools.postOnMain(r);
    }

    public static void runOnMain(Runnable r) {
        ThreadPools.runOnUiThread(r);
    }

    public static void runOnMainThread(Runnable r) {
        ThreadPools.runOnUiThread(r);
    }

    public static void runAsync(Runnable r) {
        ThreadPools.submitNonNetwork(r);
    }

    public static void runInBackground(Runnable r) {
        ThreadPools.runOnNonUiThread(r);
    }
}
