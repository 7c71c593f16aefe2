/*
 * Lets a RelativeLayout take the touch stream away from its children once a finger has moved
 * upward far enough and more vertically than sideways. Until that happens, the children keep
 * getting the events.
 */
package layout.maker.search;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {
    public float downX;
    public float downY;
    /**
     * Static, so every instance shares one value, and each constructor rewrites it as 20 dp in
     * pixels. At density 3 that is 60.
     */
    public static float dragThreshold;//滑动的阈值

    public enum LockDirection {
        HORIZONTAL, VERTICAL
    }

    /**
     * 锁定的方向
     */
    public LockDirection lockDirection = null;

    public MyRelativeLayout(Context context) {
        super(context);
        initDragThreshold(context);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDragThreshold(context);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDragThreshold(context);
    }

    public final void initDragThreshold(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        float density = dm.density;
        dragThreshold = 20 * density;//处理分辨率
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // While a direction lock is set, the upward check is skipped and RelativeLayout's
                // own result is returned.
                if (lockDirection != null) {
                    break;
                }
                float downX = this.downX;
                float downY = this.downY;
                float x = ev.getX();
                float y = ev.getY();
                float distX = Math.abs(x - downX);
                float distY = Math.abs(y - downY);
                // Only upward moves count. For a down at y=500, a move to y=430 with 10 px
                // sideways and a threshold of 60, the check gives 70 > 60 and 70 > 10, so the
                // layout intercepts. A downward move makes the difference negative and never
                // intercepts.
                boolean isVerticalGesture = downY - y > dragThreshold && distY > distX;//往上滑动垂直阈值大于水平阈值
                return isVerticalGesture;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP://离开屏幕目标，事件还在继续。
            case MotionEvent.ACTION_UP://完全离开目标
                // The lock is cleared when the gesture ends, is cancelled, or any secondary
                // pointer lifts, so the next gesture starts unlocked.
                lockDirection = null;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

}
