package layout.common;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bouncing scroll view, 100 high, over content 300 high. */
@RunWith(RobolectricTestRunner.class)
public class BounceScrollViewTest {

    /** A drag that ends mid-way leaves the next drag, at the top, to start where its finger is. */
    @Test
    public void aDragAtTheTopAfterOneMidWayStartsWithoutAJump() {
        BounceScrollView scroll = new BounceScrollView(RuntimeEnvironment.getApplication());
        View content = new View(RuntimeEnvironment.getApplication());
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        scroll.onFinishInflate();
        scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 100, 100);

        scroll.scrollTo(0, 100);
        touch(scroll, MotionEvent.ACTION_DOWN, 0, 50);
        touch(scroll, MotionEvent.ACTION_MOVE, 1000, 80);
        touch(scroll, MotionEvent.ACTION_UP, 2000, 80);
        scroll.scrollTo(0, 0);
        touch(scroll, MotionEvent.ACTION_DOWN, 3000, 10);
        touch(scroll, MotionEvent.ACTION_MOVE, 4000, 30);

        assertEquals(0, content.getTop());
    }

    static void touch(View view, int action, long time, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 50, y, 0));
    }
}
