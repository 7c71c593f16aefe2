/*
 * Holds process-wide executors and a main-thread Handler, all created once in the static
 * initializer, and routes work between them. Background methods wrap each task so an Exception is
 * logged instead of escaping into the pool thread. Main-thread methods post through
 * postOnMainWithDelay, which uses the original runnable as the message token so
 * removeMainCallbacks can cancel pending work. runOnNonUiThread and runOnUiThread check the
 * current thread and run the task inline when it is already on the wanted side. Delayed background
 * work is timed on the main handler and then handed to the worker pool. The methods at the end are
 * alternate names that forward unchanged.
 */
package app.util2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 线程池
 */

public class ThreadPools {
    /**
     * These fields are public and not final, so any assignment elsewhere changes which executor
     * every method here uses.
     */
    public static ExecutorService workerPool; //cpu相关线程池
    public static ExecutorService networkPool; //网络下载线程池
    public static ExecutorService fiveThreadPool; //5个线程相关的线程池（最多5个线程）
    public static ExecutorService twoThreadPool; //2个线程相关的线程池（最多2个线程）
    public static ExecutorService uploadPool;//上传线程池
    public static ExecutorService singleThreadPool;//单线程线程池

    public static Handler mainHandler; //主线程handler，用于在主线程中执行/发送消息
    static{
        // The worker pool size is twice the CPU count, raised to at least 6: 4 cores give 8
        // threads, while 2 cores give 4, which is raised to 6.
        int cores = AppUtils.getCpuCount();
        if(cores < 1){
            cores = 1;
        }
        int coreThreadNum = cores * 2;
        if(coreThreadNum < 6){
            coreThreadNum = 6;
        }
        workerPool = Executors.newFixedThreadPool(coreThreadNum);
        networkPool = Executors.newFixedThreadPool(20);
        fiveThreadPool = Executors.newFixedThreadPool(5);
        twoThreadPool = Executors.newFixedThreadPool(2);
        uploadPool = Executors.newSingleThreadExecutor();
        singleThreadPool = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so everything posted through it runs on the UI thread
        // whichever thread posts it.
        mainHandler = new Handler(Looper.getMainLooper());
    }
    /**
     * 在非ui线程中，执行传入的runnable
     * @param r
     */
    public static void runOnNonUiThread(Runnable r){
        // Running inline off the main thread keeps a background caller synchronous; from the main
        // thread the task is queued and this call returns at once.
        boolean isMain = isOnMainThread();
        if(!isMain){
            //如果本来就是在非ui线程，则在本线程中立即执行
            try {
                r.run();
            } catch (Exception e) {
                AppLogger.error("MyThreadPool", e);
            }
            return;
        }

        //如果是在ui线程中，则提交传入的任务到工作线程池，去执行任务（非阻塞）
        submitNonNetwork(r);
    }

    /**
     * 在ui线程中，执行传入的runnable
     * @param r
     */
    public static void runOnUiThread(@NonNull Runnable r){
        // Off the main thread the task is queued and runs later; on it, the task runs before this
        // call returns.
        boolean isMain = isOnMainThread();
        if(!isMain){
            //如果不是在ui线程中，则发送到ui 线程，去执行r（非阻塞）
            postOnMain(r);
            return;
        }


        if(isMain){
            //如果是在ui线程中，则立即在ui线程中执行传入的r
            try {
                r.run();
            }catch (Exception e){
                AppLogger.error("MyThreadPool", e);
            }
            return;
        }
    }


    public static ExecutorService getWorkerPool() {
        return workerPool;
    }

    /**
     * 工作线程池，主要用于做逻辑处理的线程池，区别网络下载线程池
     * @return
     */
    public static ExecutorService getCpuPool(){
        return workerPool;
    }


    /**
     * 获取最大线程数是5个的线程池
     * @return
     */
    public static ExecutorService getFiveThreadPool(){
        return fiveThreadPool;
    }


    /**
     * 获取单线程线程池
     * @return
     */
    public static ExecutorService getSingleThreadPool(){
        return singleThreadPool;
    }
    /**
     * 判断当前线程是否主线程
     * @return
     */
    public static boolean isOnMainThread() {
        Looper mainLooper = Looper.getMainLooper();
        // A thread identity comparison, which works from any thread, including ones without a
        // Looper.
        Thread mT = mainLooper.getThread();
        Thread curT = Thread.currentThread();
        boolean isMain = mT == curT;
        return isMain;
    }

    /**
     * 提交到网络下载线程池（可能是ui线程或非ui线程）
     * @param r
     */
    public static void executeOnNetworkPool(final Runnable r){
        // Uses execute rather than submit, so no Future is returned to the caller.
        networkPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                }catch (Exception e){
                    AppLogger.error("MyThreadPool", e);
                }
            }
        });
    }

    /**
     * 提交到线程池，并且会在内部捕获任务异常，避免异常上抛导致崩溃
     * @param r
     */
    public static Future submitNonNetwork(final Runnable r){
        // Because the wrapper catches Exception, the returned Future completes normally even when
        // the task throws one.
        Future f = getCpuPool().submit(new Runnable() {
            @Override
            public void run() {
                try{
                    // The rename stays on the pooled thread after the task ends, so every worker
                    // thread that has run a task here carries this name.
                    Thread.currentThread().setName("non network");
                    r.run();
                }catch (Exception e){
                    AppLogger.error("MyThreadPool", e);
                }
            }
        });

        return f;
    }

    /**
     * 指定延迟(毫秒)后，执行r(同时提交到线程池执行，并且内置捕获了异常，避免上抛导致线程池内部线程出现异常退出)
     * @param delayMs
     * @param r
     */
    public static Future submitDelayed(final Runnable r, long delayMs){
        // Zero or negative delays skip the handler and return the worker pool's Future; positive
        // delays return null, so callers cannot cancel those through a Future.
        if(delayMs <= 0){
            return submitNonNetwork(r);
        }



        // Only the timing happens on the main thread; the task is posted with r as its token, so
        // removeMainCallbacks(r) before it fires also cancels it.
        postOnMainWithDelay(new Runnable() {
            @Override
            public void run() {
                ThreadPools.getCpuPool().submit(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            r.run();
                        }catch (Exception e){
                            AppLogger.error("MyThreadPool", e);
                        }
                    }
                });

            }
        }, delayMs);

        return null;
    }

    /**
     * 提交到ui线程定时任务，内部捕获的异常，在有异常时不会崩溃
     * @param r
     * @param delayMs
     */
    public static Handler postDelayedOnMain(long delayMs, Runnable r){
        return postOnMainWithDelay(r, delayMs);
    }


    /**
     * 提交一个ui线程任务，内部会捕获异常，并不会崩溃
     * @param r
     * @return
     */
    public static Handler postOnMain(Runnable r) {
        // The wrapper is posted with the original runnable as its token, so removeMainCallbacks
        // with the original runnable removes tasks posted through here.
        return postOnMainWithDelay(r, 0);
    }

    /**
     * 在主线程中执行传入的r,内部会捕获异常
     * @param r
     * @param delayMs 执行延迟
     */
    public static Handler postOnMainWithDelay(final Runnable r, final long delayMs){
        // The token is r rather than the wrapper, which is what lets removeCallbacksAndMessages(r)
        // find wrapped tasks.
        mainHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Exception e) {
                    AppLogger.error("MyThreadPool", e);
                }
            }
        }, r, SystemClock.uptimeMillis() + Math.max(delayMs, 0));

        return mainHandler;
    }

    public static Future submitToFiveThreadPool(final Runnable r){
        // A null task is ignored and gives null instead of a Future.
        if(r == null) return null;
        Future f = getFiveThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try{
                    r.run();
                }catch (Exception e){
                    AppLogger.error("MyThreadPool", e);
                }
            }
        });
        return f;
    }

    public static Future submitToTwoThreadPool(final Runnable r){
        if (r == null) return null;
        Future f = twoThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try{
                    r.run();
                }catch (Exception e){
                    AppLogger.error("MyThreadPool", e);
                }
            }
        });
        return f;
    }

    public static void submitUpload(final Runnable r) {
        if(r == null){
            return;
        }

        // A single-thread executor, so uploads run one at a time in submission order.
        uploadPool.submit(new Runnable() {
            @Override
            public void run() {
                try{
                    Thread.currentThread().setName("upload thread");
                    r.run();
                }catch (Exception e){
                    AppLogger.error("MyThreadPool", e);
                }
            }
        });
    }

    /**
     * 从main线程中，移除r
     * @param r
     */
    public static void removeMainCallbacks(Runnable r){
        // removeCallbacks removes r when it was posted directly, and removeCallbacksAndMessages
        // removes the wrappers that carry r as their token.
        mainHandler.removeCallbacks(r);
        // The guard matters because removeCallbacksAndMessages(null) clears every pending callback
        // and message on the handler.
        if(r != null){
            mainHandler.removeCallbacksAndMessages(r);
        }
    }

    /**
     * 检查是否在主线程，不是则记录错误
     */
    public static void assertOnMainThread(){
        // Only logs an error; execution continues on the wrong thread.
        if(!isOnMainThread()){
            AppLogger.error("MyThreadPool", "need to execute in ui thread");
        }
    }

    /**
     * 检查是否不在主线程，在主线程则记录错误
     */
    public static void assertNotOnMainThread(){
        if(isOnMainThread()){
            AppLogger.error("MyThreadPool", "need to execute in  non-ui thread");
        }
    }

    // The names that callers use for the calls above.

    public static void runInBackground(Runnable r) {
        runOnNonUiThread(r);
    }

    public static Future postOnWorker(Runnable r) {
        return submitNonNetwork(r);
    }

    public static void submitNetwork(Runnable r) {
        executeOnNetworkPool(r);
    }

    public static void runOnMainThread(Runnable r) {
        runOnUiThread(r);
    }

    public static void uithread(Runnable r) {
        runOnUiThread(r);
    }

    public static Handler postToUiThread(Runnable r) {
        return postOnMain(r);
    }

    public static Handler postDelayed(Runnable r, long delayMs) {
        return postOnMainWithDelay(r, delayMs);
    }

    public static void removeCallbacks(Runnable r) {
        removeMainCallbacks(r);
    }
}
