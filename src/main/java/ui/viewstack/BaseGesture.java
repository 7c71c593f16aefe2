/*
 * Serves as the base for touch-gesture detectors. onTouchEvent strips the pointer index from each
 * action and routes the event to handleStart until a subclass sets inProgress, then to
 * handleInProgress. Subclasses keep obtained copies of the gesture's first event and its latest
 * event; reset recycles both. From those two events, updateEvents derives the elapsed time and the
 * start and current pressures. updateEvents dereferences startEvent, so a subclass must set it
 * before the first call.
 */
package ui.viewstack;

import android.content.Context;
import android.view.MotionEvent;

public abstract class BaseGesture {
    public final Context context;

    public MotionEvent startEvent;
    public boolean inProgress;
    public MotionEvent currentEvent;
    public float startPressure;
    public float currentPressure;

    public long timeDelta;

    public BaseGesture(Context context) {
        this.context = context;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer-index bits, so a second finger's down or up compares equal to
        // ACTION_POINTER_DOWN or ACTION_POINTER_UP whatever its index.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        if(!inProgress){
            handleStart(action, event);
        } else {
            handleInProgress(action, event);
        }

        // Every event is reported as consumed, whether or not a gesture is in progress.
        return true;
    }

    public abstract void handleInProgress(int action, MotionEvent event);

    public abstract void handleStart(int action, MotionEvent event);

    /**
     * Recycles both copies, returning them to the MotionEvent pool, and nulls the fields, so a
     * later reset does not recycle them twice.
     */
    public void reset(){
        if(startEvent != null){
            startEvent.recycle();
            startEvent = null;
        }
        if(currentEvent != null){
            currentEvent.recycle();
            currentEvent = null;
        }

        inProgress = false;
    }

    public void updateEvents(MotionEvent event) {
        final MotionEvent start = startEvent;
        final MotionEvent currentEvent = this.currentEvent;

        if(currentEvent != null){
            currentEvent.recycle();
            this.currentEvent = null;
        }

        // Keeps a copy, because the event passed in belongs to the caller.
        this.currentEvent = MotionEvent.obtain(event);
        timeDelta = event.getEventTime() - start.getEventTime();
        // Pressure is read at the pointer index the action refers to, for both the current event
        // and the start event.
        currentPressure = event.getPressure(event.getActionIndex());
        startPressure = start.getPressure(start.getActionIndex());
    }
}
