/*
 * Tracks a touch gesture by its focus point, the average position of all pointers, and reports it
 * through OnScaleGestureListener. onScaleBegin comes on the first move after a down, onScale on
 * later moves, and onScaleEnd on up or cancel. Moves whose pressure falls to 67 percent or less of
 * the previous event's pressure are not reported. Each update computes the focus delta from
 * prevEvent and adds it to totalFocusDelta.
 */
package gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class RotateGestureDetector extends BaseGestureDetector {


    public static final PointF ZERO = new PointF();
    public final OnScaleGestureListener listener;
    public PointF focusPoint;
    public PointF prevFocusPoint;
    public PointF totalFocusDelta = new PointF();
    public PointF focusDelta = new PointF();

    public RotateGestureDetector(Context context, OnScaleGestureListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void onActionInProgress(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                updateStateByEvent(event);
                // Example: a pressure of 0.5 after 0.8 gives 0.625, so the move is skipped; a
                // prevPressure of 0 with a positive current pressure gives infinity and passes.
                float scale = currPressure / prevPressure;
                if (scale > 0.67f) {
                    // prevEvent advances only when the listener accepts, so after a rejected move
                    // later deltas are measured from the last accepted event.
                    if (listener.onScale(this)) {
                        prevEvent.recycle();
                        prevEvent = MotionEvent.obtain(event);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                listener.onScaleEnd(this);
                reset();
                break;
        }
    }

    @Override
    public void onActionStart(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // On a down, prevEvent becomes a copy of the same event, so the first update has a
                // zero time and focus delta.
                reset();  // Cancel any running gesture
                prevEvent = MotionEvent.obtain(event);
                timeDelta = 0;
                updateStateByEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move only asks whether to begin and does not update the focus state.
                inProgress = listener.onScaleBegin(this);
                break;
        }
    }


    @Override
    public void updateStateByEvent(MotionEvent curr) {
        super.updateStateByEvent(curr);

        final MotionEvent prev = prevEvent;

        focusPoint = averagePoint(curr);
        prevFocusPoint = averagePoint(prev);

        // Focus deltas
        focusDelta = prev.getPointerCount() != curr.getPointerCount()
                ? ZERO
                : new PointF(focusPoint.x - prevFocusPoint.x, focusPoint.y - prevFocusPoint.y);

        // When the pointer counts differ, the delta is the shared ZERO point, so a finger added or
        // lifted adds nothing to the total.
        totalFocusDelta.x += focusDelta.x;
        totalFocusDelta.y += focusDelta.y;

    }

    /**
     * Example: pointers at (100, 200) and (300, 400) average to (200, 300).
     */
    public final PointF averagePoint(MotionEvent curr) {
        int pointerCount = curr.getPointerCount();
        float x = 0, y = 0;
        for (int i = 0; i < pointerCount; i++) {
            x += curr.getX(i);
            y += curr.getY(i);
        }

        return new PointF(x / pointerCount, y / pointerCount);
    }

    /**
     * Returns the focus delta between the last two events.
     */
    public PointF getFocusDelta() {
        return focusDelta;
    }

    public interface OnScaleGestureListener {
        boolean onScaleBegin(RotateGestureDetector detector);

        boolean onScale(RotateGestureDetector detector);

        void onScaleEnd(RotateGestureDetector detector);
    }

    /**
     * Begin returns true, so a gesture starts on its first move, and end does nothing; subclasses
     * supply only onScale.
     */
    public static abstract class RotateListener implements OnScaleGestureListener {

        @Override
        public boolean onScaleBegin(RotateGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(RotateGestureDetector detector) {

        }
    }
}
