/*
 * Keeps a pull-to-refresh layout from taking horizontal drags. Once a move passes the system touch
 * slop and is more horizontal than vertical, it stops intercepting for the rest of the gesture,
 * until the next down, up or cancel resets the flag.
 */
package com.elrirel.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class VpSwipeRefreshLayout extends SwipeRefreshLayout {

    public float downX, downY;

    public boolean dragging;

    public final int touchSlop;

    public VpSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                downX = e.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once set, each later move in the gesture is left to the children without
                // measuring again.
                if (dragging) {
                    return false;
                }
                float curY = e.getY();
                float curX = e.getX();
                float disX = curX - downX;
                float disY = curY - downY;
                float absX = Math.abs(disX);
                float absY = Math.abs(disY);
                // Example with a slop of 16: a move of 20 across and 10 down counts as horizontal;
                // 20 across and 25 down does not.
                if (absX > touchSlop && absX > absY) {
                    dragging = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                break;
        }
        return super.onInterceptTouchEvent(e);
    }
}
