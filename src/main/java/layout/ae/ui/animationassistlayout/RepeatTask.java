package layout.ae.ui.animationassistlayout;

import app.util2.ThreadPools;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer tick for a held button. It moves onto the UI thread, marks the press as repeating and
 * resends the held button's code.
 */
public class RepeatTask extends TimerTask {

    public final RepeatTouchListener listener;

    /**
     * The listener's timer that runs this task; a release or a later press replaces it.
     */
    private final Timer timer;

    public RepeatTask(RepeatTouchListener repeatTouchListener) {
        this.listener = repeatTouchListener;
        this.timer = repeatTouchListener.timer;
    }

    @Override
    public void run() {
        ThreadPools.runOnUiThread(() -> {
            if (listener.timer != timer) {
                return;
            }
            // Set before sending, so the handler treats this tick as a repeat step.
            listener.layout.pressState = 1;
            listener.layout.handler.sendEmptyMessage(listener.pressedWhat);
        });
    }
}
