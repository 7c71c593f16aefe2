/*
 * Decides whether the list takes a drag from its children by comparing the move with a 20 dp
 * threshold measured from the ACTION_DOWN point, and otherwise defers to RecyclerView.
 * lockDirection is cleared when a gesture ends, and the threshold checks run only while it is
 * null.
 */
package layout.maker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerView extends RecyclerView {

    public float downX;
    public float downY;
    public LockDirection lockDirection = null;
    /**
     * Static, so every instance shares one value, rewritten by each construction.
     */
    public static float threshold;
    public enum LockDirection {
        HORIZONTAL,
        VERTICAL;

        /**
         * Returns a fresh array on each call, in declaration order.
         */
        public static LockDirection[] allDirections() {
            return new LockDirection[]{
                    HORIZONTAL,
                    VERTICAL
            };
        }
    }

    public MyRecyclerView(Context context) {
        super(context);
        initThreshold(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initThreshold(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initThreshold(context);
    }

    public final void initThreshold(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // At density 3, the threshold is 60 pixels.
        threshold = 20.0f * density;
    }

    /**
     * While no direction is locked, a horizontal move past the threshold is not intercepted
     * and a vertical move past the threshold is intercepted
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is the reference for every later move in the gesture.
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lockDirection == null) {
                    float absDx = Math.abs(event.getX() - downX);
                    float absDy = Math.abs(event.getY() - downY);
                    // The horizontal test comes first, so a diagonal move past the threshold on
                    // both axes is not intercepted.
                    if (absDx > threshold) {
                        return false;
                    }
                    else if (absDy > threshold) {
                        // Once intercepted, the rest of the gesture goes to this list's
                        // onTouchEvent instead of the child.
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                lockDirection = null;
                break;
        }

        // Bubble up so the RecyclerView can do its stuff
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clears the lock at gesture end here too, for gestures the list handles itself after
        // intercepting.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lockDirection = null;
                break;
        }

        return super.onTouchEvent(event);
    }



}
