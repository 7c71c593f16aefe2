package ui.viewstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The editor's panel stack: a panel hidden from below the top leaves the stack and is destroyed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewStackTest {

    static class Panel implements ViewStack.Screen {
        final View view;
        int destroyed;
        Panel(Context c) { view = new View(c); }
        @Override public Object getIdentifier() { return this; }
        @Override public View getView() { return view; }
        @Override public int getViewLayoutHeight() { return 100; }
        @Override public boolean isReadyToPop() { return true; }
        @Override public void setActive(boolean isActive) { }
        @Override public void onResume() { }
        @Override public void onPause() { }
        @Override public void onDestroy() { destroyed++; }
    }

    @Test
    public void aPanelHiddenFromBelowTheTopLeavesTheStack() {
        Context c = RuntimeEnvironment.getApplication();
        ViewStack stack = new ViewStack(new RelativeLayout(c));
        Panel lower = new Panel(c), top = new Panel(c);
        stack.showPanel(lower);
        stack.showPanel(top);

        stack.hidePanel(lower);

        assertEquals(1, stack.getDepth());
        assertSame(top, stack.getTopScreen());
        assertEquals(1, lower.destroyed);
        assertEquals(0, top.destroyed);
    }
}
