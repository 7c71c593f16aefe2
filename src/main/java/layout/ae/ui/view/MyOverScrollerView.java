/*
 * Horizontally scrolling linear layout with rubber-band edges: drags move the content through
 * overScrollBy, and a release either flings or springs back through an OverScroller that
 * computeScroll advances frame by frame. The regular range runs from 0 up to maxScroll minus the
 * view width, and a drag may pull up to one view width past either edge. A second, linear scroller
 * drives auto-scrolling, where scrollRunnable reposts itself each animation frame and moves by a
 * fixed step until an edge is reached. Whenever no OverScroller frame remains and auto-scrolling
 * is off, computeScroll calls the touch-up listener.
 */
package layout.ae.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.OverScroller;

import androidx.core.view.ViewCompat;
import androidx.core.widget.ScrollerCompat;

import layout.common.scrollview.ObservableLinearLayout;

import app.util2.AppUtils;

/**
 * 这个类用于支持水平滑动的时候有弹簧效果，不支持上下滑动。
 */

public class MyOverScrollerView extends ObservableLinearLayout{

    public OverScroller scroller;
    public int touchSlop;
    /**
     * Total content width; the scrollable limit is this minus the view width.
     */
    public int maxScroll = 1000;
    public int minScroll = 0;
    public int minFlingVelocity; // 不能快速滑动的最小力度
    public int maxFlingVelocity; // 快速滑动的最大力度

    public boolean isDragging;  //用户是否在进行拖拽移动
    public VelocityTracker velocityTracker;
    public float touchDownX,touchDownY;
    /**
     * Last x used for a move delta; reset on every drag step so each move is incremental.
     */
    public int downX;   // 临时变量，用于计算偏移量

    public ScrollerCompat autoScroller;    // 自动滑动
    public int autoScrollStep;
    public OnTouchUpListener touchUpListener; // touch up事件监听器

    /**
     * Set by startAutoScroll and cleared only by stopAutoScroll(true); while set, computeScroll
     * does not call the touch-up listener.
     */
    public boolean isAutoScrolling = false;  // 标识当前是否在自动滑动

    public MyOverScrollerView(Context context) {
        this(context, null);
    }

    public MyOverScrollerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyOverScrollerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScroller();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void initScroller(){
        scroller = new OverScroller(getContext());
        // The built-in edge glow is turned off; edge feedback comes from overscroll and
        // springBack.
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public final void initVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    public final void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Lower bound for springBack and fling only; drags and scrollByStep use 0 as their lower edge.
     */
    private int getMinimumScroll() {
        return minScroll;
    }

    public int getMaximumScroll() {
        // For example maxScroll 1000 on a 400 px view gives 600; content no wider than the view
        // gives 0.
        return maxScroll > getWidth() ? maxScroll-getWidth() : 0;
    }

    public void setmMaximumScroll(int max){
        this.maxScroll = max;
    }

    public void setmMinimumScroll(int min) {
        this.minScroll = min;
    }

    @Override
    public int computeHorizontalScrollRange() {
        return getMaximumScroll() + getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                downX = (int) event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                float moveY = event.getY();
                float deltaX = Math.abs(moveX - touchDownX);
                float deltaY = Math.abs(moveY - touchDownY);
                // A horizontal move of more than 20 dp from the down point takes the gesture away
                // from the children.
                if (deltaX > AppUtils.scaleIntDp(20)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        initVelocityTracker();
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touching during a fling counts as dragging at once, so the moving content can be
                // caught without crossing the slop.
                isDragging = !scroller.isFinished();
                if (!scroller.isFinished() && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                // 如果正在滑动，终止动画
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                downX = (int) event.getX();

                // Claiming the down event is what delivers the following move and up events here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // 当前滑动的距离就是scrollTo的距离
                int move = downX-(int)event.getX();

                // The slop is subtracted so the content does not jump: a 30 px move with a 16 px
                // slop scrolls 14 px.
                if (!isDragging && Math.abs(move) > touchSlop) {
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    isDragging = true;
                    if (move > 0) {
                        move -= touchSlop;
                    } else {
                        move += touchSlop;
                    }
                }
                if (isDragging) {
                    // Reset so the next move measures only its own delta.
                    downX =(int) event.getX();
                    if (getScrollX() <= 0 || getScrollX() >= getMaximumScroll()) {
                        // At or past either edge only 70% of the finger movement applies; 10 px
                        // becomes 7.
                        move = (int)(0.7 * move);  // 在边界时才加压
                    }

                     for (int i = 0; i < getChildCount(); i++) {
                         View child = getChildAt(i);
                     }

                    // 这个move counts as scroller scroll
                    if (overScrollBy(move, 0, getScrollX(), getScrollY(), getMaximumScroll(), 0, getWidth(), 0, true)) {
                        velocityTracker.clear();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        // Negated because a leftward finger velocity is negative but must increase
                        // scrollX.
                        fling(-velocity);
                    } else {
                        springBack();
                    }
                }
                isDragging = false;
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel only springs back when no fling is already running.
                if (isDragging && scroller.isFinished()) {
                    springBack();
                }
                isDragging = false;
                recycleVelocityTracker();
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            // Each frame moves by the gap between the scroller and the current scroll, so the
            // final position matches the scroller.
            int moveDelta = x - oldX;
            overScrollBy(moveDelta, y - oldY, oldX, oldY, getMaximumScroll(), 0, getWidth(), 0, false);
            // Schedules the next frame, so this repeats until the scroller finishes.
            invalidateOnAnimation();  // 驱动computeScroll
        } else {
            if(!isAutoScrolling && touchUpListener != null) {
                touchUpListener.onTouchUp();
            }
        }
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
                                  boolean clampedY) {
        if (!scroller.isFinished()) {
            setScrollX(scrollX);
        } else  {
            super.scrollTo(scrollX, scrollY);
        }
    }


    public void scrollByStep(int step) {
        int move = step;

        boolean isOverScrolled = false;
        // Clamps to 0..max: scrollX 580, max 600 and step 50 give a move of 20, and auto-scrolling
        // stops.
        if (getScrollX() + move <= 0) {
            isOverScrolled = true;
            move = 0 - getScrollX();
        }
        if (getScrollX() + move >= getMaximumScroll()) {
            isOverScrolled = true;
            move = getMaximumScroll() - getScrollX();
        }

        // 这个move counts as scroller scroll
        overScrollBy(move, 0, getScrollX(), getScrollY(), getMaximumScroll(), 0, getWidth(), 0, true);

        // 越界的话停止自动滑动
        if(isOverScrolled) {
            // Passing false aborts the loop but leaves isAutoScrolling set.
            stopAutoScroll(false);
        }
    }

    public void springBack() {
        // Animates back into minScroll..max from wherever the drag left scrollX.
        scroller.springBack(getScrollX(), getScrollY(), getMinimumScroll(), getMaximumScroll(), 0, 0);
        invalidateOnAnimation();
    }

    public void fling(int velocityX) {
        // A fling may overshoot by half a view width before settling.
        scroller.fling(getScrollX(), getScrollY(), velocityX, 0, getMinimumScroll(), getMaximumScroll(), 0, 0, getWidth() / 2, 0);
        invalidateOnAnimation();
    }

    public void invalidateOnAnimation() {
        postInvalidateOnAnimation();
    }

    // 自动滑动
    public void startAutoScroll(int step) {
        isAutoScrolling = true;
        autoScrollStep = step;
        initAutoScroller(getContext());
        // If the auto scroller is still running, only the step changes and the running loop
        // carries on.
        if (autoScroller.isFinished()) {
            removeCallbacks(scrollRunnable);
            // Each frame moves by autoScrollStep, not by this scroller's position; the scroller
            // just keeps the loop alive for up to 100 000 ms.
            autoScroller.startScroll(autoScroller.getCurrX(), 0, 5000 , 0,100000);
            ViewCompat.postOnAnimation(MyOverScrollerView.this, scrollRunnable);
        }
    }

    public void stopAutoScroll(boolean isFull) {
        if(isFull) isAutoScrolling = false;
        if (autoScroller != null && !autoScroller.isFinished()) {
            removeCallbacks(scrollRunnable);
            autoScroller.abortAnimation();
        }
    }

    /** 自动滑动时每一帧滑动一步，并继续安排下一帧 */
    public Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends once the scroller finishes or stopAutoScroll aborts it.
            if (autoScroller != null && autoScroller.computeScrollOffset()) {
                Log.d("weigan", "scrollRun called");
                scrollByStep(autoScrollStep);
                ViewCompat.postOnAnimation(MyOverScrollerView.this, scrollRunnable);
            }
        }
    };
    public final void initAutoScroller(Context context) {
        if (autoScroller == null) {
            autoScroller = ScrollerCompat.create(context, new LinearInterpolator());
        }
    }

    /** 滑动touch up监听事件 */
    public static interface OnTouchUpListener {
        public boolean onTouchUp();
    }

    public void setOnTouchUpListener(OnTouchUpListener listener) {
        this.touchUpListener = listener;
    }
}
