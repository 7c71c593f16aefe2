/*
 * Runs when the timer from showGuideAt fires and posts to the main thread, where it turns off the
 * owner's guides, cancels and drops its timer, and redraws.
 */
package layout.ae.ui.view.shape;

import java.util.TimerTask;

import app.util2.ThreadPools;

public class ResetTimerTask extends TimerTask {
    public final PathEditView owner;

    public ResetTimerTask(PathEditView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ThreadPools.postOnMain(() -> {
            this.owner.showGuides = false;
            if (this.owner.resetTimer != null) {
                this.owner.resetTimer.cancel();
                this.owner.resetTimer = null;
            }

            this.owner.invalidate();
        });
    }
}
