package app.keyframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;

import layout.ae.ui.EditorActivity;
import com.sellelix.videoae.MainScreen;
import layout.ae.ui.view.LayerRangeSeekBarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A layer's row on the editor's timeline: dragging its end thumb trims the layer; undo takes it back. */
@RunWith(RobolectricTestRunner.class)
public class LayerTimelineTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingTheEndThumbTrimsTheLayerAndUndoRestoresIt() throws Exception {
        EditorActivity editor = MainScreen.makeVideo(MainScreen.open());
        editor.rootView.findViewById(R.id.add_layer).performClick();
        MainScreen.settle();
        editor.operateItemLayout.chooseLayerLayout.function4.performClick();
        MainScreen.settle();
        Layer shape = editor.getComposition().getActiveComposite().getLayers().get(0);

        RecyclerView rows = editor.operateItemLayout.itemOperateListView;
        assertTrue("the timeline rows get room", rows.getHeight() > 0);
        LayerTimelineAdapter.LayerViewHolder row =
                (LayerTimelineAdapter.LayerViewHolder) rows.findViewHolderForAdapterPosition(0);
        assertNotNull("the new layer has its row", row);
        LayerRangeSeekBarView bar = row.rangeBar;
        assertEquals("the selected layer shows its trim bar", View.VISIBLE, bar.getVisibility());

        double start = shape.getInPoint();
        double end = shape.getPlaybackEnd();
        float endX = (float) bar.getThumbs().get(1).getPixel();
        touch(bar, MotionEvent.ACTION_DOWN, endX);
        touch(bar, MotionEvent.ACTION_MOVE, endX - bar.getWidth() / 4f);
        touch(bar, MotionEvent.ACTION_UP, endX - bar.getWidth() / 4f);
        MainScreen.settle();

        assertTrue("the end moved earlier: " + end + " -> " + shape.getPlaybackEnd(), shape.getPlaybackEnd() < end);
        assertEquals(start, shape.getInPoint(), 1e-6);

        editor.rootView.findViewById(R.id.undo).performClick();
        MainScreen.settle();
        assertEquals(end, shape.getPlaybackEnd(), 1e-6);
    }
}
