/*
 * Lets a vertical scroll view leave horizontal drags to its children. It records the touch-down
 * point and, on each move, compares the distance moved with a slop of 20 dp in pixels. Moving past
 * the slop sideways leaves the event to the child, moving past it vertically makes the scroll view
 * take the gesture, and any other event goes to the standard logic.
 */
package com.elrirel.utils.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    public enum LockDirection {
        HORIZONTAL,
        VERTICAL
    }

    public MyScrollView.LockDirection lockDirection = null;
    public float downX;
    public float downY;
    /**
     * Static, so every instance shares the value that the most recently constructed one computed.
     */
    public static float touchSlop;

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDensity(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDensity(context);
    }

    public MyScrollView(Context context) {
        super(context);
        initDensity(context);
    }

    public final void initDensity(Context context) {
        final Resources res = context.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        float d = metrics.density;
        // Example: at density 3 the slop is 60 px.
        touchSlop = 20 * d;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getX();
                downY = ev.getY();
            }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                this.lockDirection = null;
                break;
            // 点的是PointerID为0的指针向上移动时触发该事件
            case MotionEvent.ACTION_POINTER_UP:
                // 当前点的PointerID是多点触摸时0点向上移动
                this.lockDirection = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // 横向滑动不拦截，纵向滑动拦截
                if (this.lockDirection == null) {
                    float curY = ev.getY();
                    float curX = ev.getX();
                    float disX = curX - downX;
                    float disY = curY - downY;
                    float absX = Math.abs(disX);
                    float absY = Math.abs(disY);
                    if (absX > touchSlop) {
                        return false;
                    } else if (absY > touchSlop) {
                        return true;
                    }
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:


                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                this.lockDirection = null;
                break;
        }
        // Exceptions from the superclass's touch handling are swallowed and reported as unhandled.
        try {
            return super.onTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }
}
