/*
 * Turns raw touch events into swipe and tap callbacks: onTouch feeds each event to a
 * GestureDetector whose listener classifies flings. Subclasses override the empty onSwipe hooks
 * and handleTap, which returns false by default.
 */
package app.share2;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
    public final GestureDetector detector;

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public boolean handleTap(MotionEvent e) {
        return false;
    }

    public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true makes onTouch report the down event as consumed, so the view keeps
            // delivering the rest of the gesture that fling and tap detection need.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return handleTap(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float distanceY = e2.getY() - e1.getY();
                float distanceX = e2.getX() - e1.getX();
                // The dominant axis sets the direction, and both the distance and the velocity
                // must exceed 100. Example: a drag from (50,100) to (250,140) at velocityX 500
                // gives dx 200 against dy 40, so onSwipeRight runs.
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    if (Math.abs(distanceX) > 100 && Math.abs(velocityX) > 100) {
                        if (distanceX > 0)
                            onSwipeRight();
                        else
                            onSwipeLeft();
                    }
                } else {
                    if (Math.abs(distanceY) > 100 && Math.abs(velocityY) > 100) {
                        if (distanceY > 0)
                            onSwipeDown();
                        else
                            onSwipeUp();
                    }
                }
                // The fling counts as handled even when neither threshold is met.
                return true;
            } catch (Exception e) {
                // Any exception during classification reports the fling as unhandled.
                e.printStackTrace();
                return false;
            }
        }
    }

    public SwipeTouchListener(Context ctx) {
        this.detector = new GestureDetector(ctx, new SwipeGestureListener());
    }
}
