package app.resource;

import app.util2.ThreadPools;

/**
 * Scheduling hooks. DEFAULT posts to the UI thread and executes on the
 * app's shared ThreadPools.
 */
public interface TaskRunner {
    TaskRunner DEFAULT = new TaskRunner() {
        @Override
        public void post(Runnable task) {
            ThreadPools.runOnUiThread(task);
        }

        @Override
        public void execute(Runnable task) {
            ThreadPools.submitNonNetwork(task);
        }
    };

    /**
     * Runs the task on the UI thread.
     */
    void post(Runnable task);

    /**
     * Runs the task on a background thread that is not meant for network work.
     */
    void execute(Runnable task);
}
