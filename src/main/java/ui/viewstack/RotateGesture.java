package ui.viewstack;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The rotation begins on the second pointer down. If a pointer is near the screen edge, it instead
 * begins on the first move that leaves the edge band.
 */
public class RotateGesture extends TwoPointerGesture {

    public interface RotateListener {
        /**
         * Called on each move while a rotation is in progress.
         *
         * @return true to take the current event as the new start event.
         */
        boolean onRotation(RotateGesture rotateGesture);


        /**
         * Called when a rotation begins
         * @return true if the event should be handled
         */
        boolean onRotationBegin(RotateGesture rotateGesture);

        /**
         * Called when a rotation ends
         */
        void onRotationEnd(RotateGesture rotateGesture);

    }
    public static class RotateListenerAdapter implements RotateListener {

        @Override public boolean onRotation(RotateGesture rotateGesture) {
            return true;
        }

        @Override public boolean onRotationBegin(RotateGesture rotateGesture) {
            return true;
        }

        @Override public void onRotationEnd(RotateGesture rotateGesture) {
        }
    }

    public final RotateListener listener;
    public boolean nearEdge;

    public RotateGesture(Context context, RotateListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void handleInProgress(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_POINTER_UP:
                updateEvents(event);

                // End is reported only when begin was not suppressed by the edge check.
                if (!nearEdge) {
                    listener.onRotationEnd(this);
                }

                reset();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (!nearEdge) {
                    listener.onRotationEnd(this);
                }

                reset();
                break;

            case MotionEvent.ACTION_MOVE:
                updateEvents(event);

                // Only accept the event if the relative pressure is above
                // 67% of the pressure at the start of the gesture.
                if (currentPressure / startPressure > 0.67f) {
                    // Take this event as the new start event
                    if (listener.onRotation(this)) {
                        // Rebasing makes getRotation report the change since the last accepted
                        // event, not since the gesture began.
                        startEvent.recycle();
                        startEvent = MotionEvent.obtain(event);
                    }
                }
                break;
        }
    }

    @Override
    public void handleStart(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                reset();
                startEvent = MotionEvent.obtain(event);
                timeDelta = 0;

                updateEvents(event);
                nearEdge = isNearEdge(event);
                if (!nearEdge) {
                    // The listener's return value decides whether later events count as in
                    // progress. False leaves the detector waiting for the next pointer down.
                    inProgress = listener.onRotationBegin(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // start once the pointers have left the screen edge
                if (nearEdge && !(nearEdge = isNearEdge(event))) {
                    inProgress = listener.onRotationBegin(this);
                }
                break;
        }
    }

    @Override
    public void reset() {
        super.reset();
        nearEdge = false;
    }

    /**
     * Degrees from the current pointer vector back to the start vector. The atan2 difference lies
     * within (-360, 360); values above 180 have 360 subtracted and values below -180 have 360
     * added, so 200 gives -160.
     */
    public float getRotation() {
        float originalAngle =
                (float) ((Math.atan2(startDeltaY, startDeltaX) - Math.atan2(currentDeltaY, currentDeltaX))
                        * 180 / Math.PI);
        return originalAngle > 180 ? originalAngle - 360
                : originalAngle < -180 ? originalAngle + 360 : originalAngle;
    }
}
