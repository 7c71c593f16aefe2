package ui.viewstack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.util2.CancelToken;

/** A long list's diff is worked out off the main thread; the shown list changes only on it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListDifferTest {

    @Test
    public void aLongListChangesOnlyWhenTheAdapterIsTold() throws Exception {
        List<String> shown = new ArrayList<>(), next = new ArrayList<>();
        for (int i = 0; i < 600; i++) {
            shown.add("a" + i);
            next.add("b" + i);
        }
        List<String> before = new ArrayList<>(shown);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) { return new RecyclerView.ViewHolder(new View(p.getContext())) { }; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int i) { }
            @Override public int getItemCount() { return shown.size(); }
        };

        ListDiffer.applyDiff(adapter, shown, new CancelToken(), next, null);
        ListDiffer.executor.submit(() -> { }).get();

        // The diff is done but not yet posted to the main thread: the adapter still shows the old list.
        assertEquals(before, shown);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(next, shown);
    }
}
