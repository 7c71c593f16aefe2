/*
 * Last step of a discard, run on the main thread: it closes the exit dialog and releases the lock
 * that the click listener took on the target.
 */
package layout.ae.ui;

public class DiscardFinishRunnable implements Runnable {

    public final DiscardDismissRunnable dismissRunnable;

    public DiscardFinishRunnable(DiscardDismissRunnable dismissRunnable) {
        this.dismissRunnable = dismissRunnable;
    }

    @Override
    public void run() {
        dismissRunnable.listener.dialog.dismiss();
        EditorActivity.releaseTarget(dismissRunnable.listener.activity, dismissRunnable.listener.target);
    }
}
