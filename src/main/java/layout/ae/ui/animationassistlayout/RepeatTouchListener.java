package layout.ae.ui.animationassistlayout;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import app.util2.ThreadPools;

/**
 * Touch listener that turns holding a minus/plus button into one step on press, a step every 100
 * ms after a 500 ms hold, and a final release message. Made with a PressListener instead, it
 * calls onBegin and one onRepeat on press, onRepeat every 50 ms after a 500 ms hold, and onEnd
 * on release.
 */
public class RepeatTouchListener implements View.OnTouchListener {

    public Timer timer;
    public final EditThreePropertiesLayout layout;
    public final PressListener pressListener;
    public int pressedWhat;

    public RepeatTouchListener(EditThreePropertiesLayout editThreePropertiesLayout) {
        this.layout = editThreePropertiesLayout;
        this.pressListener = null;
    }

    public RepeatTouchListener(PressListener pressListener) {
        this.layout = null;
        this.pressListener = pressListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (pressListener != null) {
            return onPress(event);
        }
        // If the view matches no button, what stays -1, which the handler ignores.
        int what = -1;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            layout.touching = true;
            if (v.equals(layout.reduceButton1)) {
                what = 0;
            } else if (v.equals(layout. addButton1)) {
                what = 1;
            } else if (v.equals(layout. reduceButton2)) {
                what = 2;
            } else if (v.equals(layout. addButton2)) {
                what = 3;
            } else if (v.equals(layout. reduceButton3)) {
                what = 4;
            } else if (v.equals(layout. addButton3)) {
                what = 5;
            }
            pressedWhat = what;
            layout.pressState = 0;
            layout.handler.sendEmptyMessage(what);
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // A new Timer is created on every press. A second press before release cancels the
            // earlier timer first, so only the latest timer is left to cancel on release.
            timer.schedule(new RepeatTask(RepeatTouchListener.this), 500, 100);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Release sends the code of the button first pressed, so that row gets onDragEnd.
            layout.pressState = -1;
            layout.handler.sendEmptyMessage(pressedWhat);
            if (timer != null) {
                // A tick already posted to the UI thread finds the timer replaced and does nothing.
                timer.cancel();
                timer = null;
            }
        }
        return true;
    }

    public boolean onPress(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressListener.onBegin();
            pressListener.onRepeat();
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            final Timer current = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ThreadPools.runOnUiThread(() -> {
                        if (timer == current) {
                            pressListener.onRepeat();
                        }
                    });
                }
            }, 500, 50);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            pressListener.onEnd();
        }
        return true;
    }
}
