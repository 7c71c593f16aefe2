/*
 * Keeps per-thread queues of Runnables in two maps keyed by thread id, and lets a thread run only
 * its own queue. Both run methods lock their map, run the tasks in list order, log any exception
 * so the remaining tasks still run, and then empty the list. The deferred run also drops the
 * thread's entry from its map, while the immediate run keeps the emptied list in place.
 */
package app.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.AppLogger;

public class RenderThreadTasks {

    /**
     * Shared instance; getInstance returns this same object.
     */
    public static RenderThreadTasks instance = new RenderThreadTasks();

    public Map<Long, List<Runnable>> deferredTasks = new HashMap<>();
    public Map<Long, List<Runnable>> immediateTasks = new HashMap<>();

    public static RenderThreadTasks getInstance() {
        return instance;
    }

    public void runImmediateTasks() {
        // The map stays locked while every task runs, so other code that locks the same map waits
        // until the whole queue has finished.
        synchronized (immediateTasks) {
            // Tasks are looked up by the id of the calling thread, so each thread only ever runs
            // the list stored under its own id.
            long tid = Thread.currentThread().getId();
            List<Runnable> tasks = immediateTasks.get(tid);
            if (tasks != null) {
                if (tasks.size() > 0) {
                    for (Runnable task : tasks) {
                        try {
                            // Tasks must not change this list while they run: the for-each
                            // iterator would then throw outside the try block.
                            task.run();
                        } catch (Exception ex) {
                            AppLogger.error("OpenGLRenderThreadManage", ex);
                        }
                    }
                    // Only the list is emptied; the map entry stays for the next round of tasks on
                    // this thread.
                    tasks.clear();
                }
            }
        }
    }

    public void runDeferredTasks() {
        synchronized (deferredTasks) {
            long tid = Thread.currentThread().getId();
            List<Runnable> tasks = deferredTasks.get(tid);
            if (tasks != null) {
                if (tasks.size() > 0) {
                    for (Runnable task : tasks) {
                        try {
                            task.run();
                        } catch (Exception ex) {
                            AppLogger.error("OpenGLRenderThreadManage", ex);
                        }
                    }
                    tasks.clear();
                }
                // Unlike runImmediateTasks, the entry is removed even when its list was already
                // empty.
                deferredTasks.remove(tid);
            }
        }
    }
}
