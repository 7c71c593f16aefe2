// Stand-in for DWRulerView's ObservableHorizontalScrollView (com.tistory.dwfox.dwrulerviewlibrary):
// the library is served only by JitPack, not Maven Central. A HorizontalScrollView that reports
// scrolling to its listener (b_2: a on each scroll change, b once the scroll has settled) while
// its flag e (notify) is on; the obfuscated names are those the caller uses.
package com.tistory.dwfox.dwrulerviewlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView {
    public interface b_2 {
        void a(ObservableHorizontalScrollView view, int x, int y);

        void b(int x, int y);
    }

    private static final long SETTLE_DELAY_MS = 100;

    /** While false, scroll changes are not reported. */
    public boolean e = true;
    private b_2 listener;
    private boolean touching;
    private final Runnable settleCheck = new Runnable() {
        private int lastX = Integer.MIN_VALUE;

        @Override
        public void run() {
            if (touching) return;
            int x = getScrollX();
            if (x == lastX) {
                lastX = Integer.MIN_VALUE;
                if (e && listener != null) listener.b(x, getScrollY());
            } else {
                lastX = x;
                postDelayed(this, SETTLE_DELAY_MS);
            }
        }
    };

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(b_2 listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (e && listener != null) listener.a(this, l, t);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            removeCallbacks(settleCheck);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            removeCallbacks(settleCheck);
            postDelayed(settleCheck, SETTLE_DELAY_MS);
        }
        return super.onTouchEvent(ev);
    }
}
