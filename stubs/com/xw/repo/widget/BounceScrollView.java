// Stand-in for BounceScrollView (com.xw.repo.widget, from the BubbleSeekBar project): the library
// is not served by Maven Central. A ScrollView whose content springs back after being pulled past
// either end, and which reports its scroll position to a listener (d_2, the obfuscated name the
// caller uses).
package com.xw.repo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class BounceScrollView extends ScrollView {
    public interface d_2 {
        void a(int x, int y);
    }

    private static final float PULL_RATIO = 0.5f;
    private d_2 onScrollListener;
    private float lastY;
    private float pulled;

    public BounceScrollView(Context context) {
        super(context);
    }

    public BounceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(d_2 listener) {
        this.onScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) onScrollListener.a(l, t);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        if (content != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float dy = ev.getY() - lastY;
                    lastY = ev.getY();
                    boolean atTop = !canScrollVertically(-1);
                    boolean atBottom = !canScrollVertically(1);
                    if ((atTop && (dy > 0 || pulled > 0)) || (atBottom && (dy < 0 || pulled < 0))) {
                        pulled += dy * PULL_RATIO;
                        content.setTranslationY(pulled);
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (pulled != 0) {
                        pulled = 0;
                        content.animate().translationY(0).setDuration(200).start();
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }
}
