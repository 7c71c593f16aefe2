/*
 * A ScrollView that lets its first child be dragged past the top or bottom scroll limit at half
 * the finger's speed, then slides it back when the finger lifts. dispatchTouchEvent tracks
 * per-event deltas and, once a gesture is judged vertical, feeds every later event to
 * handleTouchEvent. originalRect holds the child's bounds from before the drag, and an empty rect
 * means the child is in place. The child is picked up in onFinishInflate, and touches are not
 * handled while it is null.
 */
package layout.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class BounceScrollView extends ScrollView {
    public View contentView;
    public Rect originalRect = new Rect();
    public float lastMoveY;
    public boolean hasMoved = false;

    public float lastX = 0;
    public float lastY = 0;
    public float currentX = 0;
    public float currentY = 0;
    public float dx = 0;
    public float dy = 0;
    public boolean move = false;

    public interface OnScrollListener {

    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {

    }

    public BounceScrollView(Context context) {
        super(context);
    }

    public BounceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    /**
     * True while the content sits away from its saved bounds; resetLayout empties the rect again.
     */
    public boolean isBounced() {
        return !originalRect.isEmpty();
    }

    /**
     * Animates from the current top back to the saved top over 200 ms and lays the child at its
     * saved bounds. It then clears the rect so the next edge drag saves fresh bounds.
     */
    public void resetLayout() {
        final Animation animation = new TranslateAnimation(0, 0,
                contentView.getTop(), originalRect.top);
        animation.setDuration(200);
        contentView.startAnimation(animation);
        contentView.layout(originalRect.left, originalRect.top,
                originalRect.right, originalRect.bottom);
        originalRect.setEmpty();
    }

    /**
     * Clears move, so each new gesture must pass the vertical test again.
     */
    public final void resetLastEvent() {
        lastX = 0;
        lastY = 0;

        dx = 0;
        dy = 0;

        move = false;
    }

    public void handleTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
                if (isBounced()) {
                    resetLayout();
                }
                hasMoved = false;
                resetLastEvent();
                break;
            case MotionEvent.ACTION_MOVE:
                float nowY = event.getY();
                // Positive when the finger moves up: lastMoveY 300 and nowY 280 give 20, so the
                // content shifts up by 10.
                int deltaY = (int) (lastMoveY - nowY);
                // lastMoveY is stale on the first move of a gesture, so the delta is dropped to
                // avoid a jump.
                if (!hasMoved) {
                    deltaY = 0;
                }
                lastMoveY = nowY;
                if (isAtEdge()) {
                    // Saves the bounds only once per drag, before the first shift, so they stay
                    // the resting position.
                    if (originalRect.isEmpty()) {
                        originalRect.set(contentView.getLeft(),
                                contentView.getTop(), contentView.getRight(),
                                contentView.getBottom());
                    }
                    // Content follows the finger at half speed for a damped bounce
                    contentView.layout(contentView.getLeft(),
                            contentView.getTop() - deltaY / 2,
                            contentView.getRight(),
                            contentView.getBottom() - deltaY / 2);
                }
                hasMoved = true;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        currentX = event.getX();
        currentY = event.getY();

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            dx = currentX - lastX;
            dy = currentY - lastY;

            // A move with dx 3 and dy 15 sets the flag. It stays set until ACTION_UP calls
            // resetLastEvent.
            if (Math.abs(dx) < Math.abs(dy) && Math.abs(dy) > 12) {
                move = true;
            }
        }

        lastX = currentX;
        lastY = currentY;

        if (move && contentView != null) {
            handleTouchEvent(event);
        }
        // The event always reaches the normal ScrollView handling as well, so scrolling still
        // works.
        return super.dispatchTouchEvent(event);
    }

    public boolean isAtEdge() {
        // offset is the largest scroll value: a 1500-pixel child in a 1000-pixel view gives 500. A
        // shorter child gives a negative offset, so only scrollY 0 counts.
        int offset = contentView.getMeasuredHeight() - getHeight();
        int scrollY = getScrollY();
        return (scrollY == 0) || (scrollY == offset);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Only the first child is bounced.
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

}
