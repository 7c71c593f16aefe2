/*
 * Runs on the non-network pool and only hands the end of the discard back to the main thread.
 */
package layout.ae.ui;

import app.util2.ThreadPools;

public class DiscardDismissRunnable implements Runnable {

    public final DiscardClickListener listener;

    public DiscardDismissRunnable(DiscardClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        ThreadPools.postOnMain(new DiscardFinishRunnable(this));
    }
}
