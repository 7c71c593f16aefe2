/*
 * Base for touch detectors that send each event to a start handler or an in-progress handler
 * according to inProgress. It keeps copies of the previous and current events along with the time
 * between them and their pressures. Subclasses set inProgress and prevEvent, and
 * updateStateByEvent reads prevEvent, so prevEvent must be set before the first call.
 */
package gesture;

import android.content.Context;
import android.view.MotionEvent;

public abstract class BaseGestureDetector {

    public final Context context;
    public boolean inProgress;
    public long timeDelta;
    public float prevPressure;
    public float currPressure;
    public MotionEvent prevEvent;
    public MotionEvent currEvent;

    public BaseGestureDetector(Context context) {
        this.context = context;
    }

    public abstract void onActionStart(int action, MotionEvent event);

    public abstract void onActionInProgress(int action, MotionEvent event);


    public boolean onTouchEvent(MotionEvent event) {
        // Masking removes the pointer index bits, so subclasses see plain action codes; every
        // event is reported as consumed.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (!inProgress) {
            onActionStart(action, event);
        } else {
            onActionInProgress(action, event);
        }
        return true;
    }

    /**
     * Recycles the stored copies, which came from MotionEvent.obtain, and ends any running
     * gesture.
     */
    public void reset() {
        if (prevEvent != null) {
            prevEvent.recycle();
            prevEvent = null;
        }
        if (currEvent != null) {
            currEvent.recycle();
            currEvent = null;
        }
        inProgress = false;
    }

    public void updateStateByEvent(MotionEvent currentEvent) {
        final MotionEvent prev = prevEvent;

        // Reset currEvent
        if (currEvent != null) {
            currEvent.recycle();
            currEvent = null;
        }
        currEvent = MotionEvent.obtain(currentEvent);

        // Delta time
        timeDelta = currentEvent.getEventTime() - prev.getEventTime();

        // Pressure
        currPressure = currentEvent.getPressure(currentEvent.getActionIndex());
        prevPressure = prev.getPressure(prev.getActionIndex());
    }
}
