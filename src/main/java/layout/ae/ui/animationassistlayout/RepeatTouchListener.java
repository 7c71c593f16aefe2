package layout.ae.ui.animationassistlayout;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;

/**
 * Touch listener that turns holding a minus/plus button into one step on press, a step every 100
 * ms after a 500 ms hold, and a final release message.
 */
public class RepeatTouchListener implements View.OnTouchListener {

    public Timer timer;
    public final EditThreePropertiesLayout layout;
    public int pressedWhat;

    public RepeatTouchListener(EditThreePropertiesLayout editThreePropertiesLayout) {
        this.layout = editThreePropertiesLayout;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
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
            timer = new Timer();
            // A new Timer is created on every press. A second press before release replaces the
            // reference, so only the latest timer is cancelled on release.
            timer.schedule(new RepeatTask(RepeatTouchListener.this), 500, 100);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Release sends the code of the button first pressed, so that row gets onDragEnd.
            layout.pressState = -1;
            layout.handler.sendEmptyMessage(pressedWhat);
            if (timer != null) {
                // A tick already posted to the UI thread can still arrive after this and set
                // pressState back to 1.
                timer.cancel();
                timer = null;
            }
        }
        return true;
    }
}
