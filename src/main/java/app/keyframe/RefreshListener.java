/*
 * Composition listener registered by LayerTimelineAdapter; each notification runs refreshLayers on
 * the UI thread, where the adapter's list and RecyclerView notifications are changed.
 */
package app.keyframe;

import app.util2.ThreadPools;
import com.airbnb.lottie.LottieComposition;

public class RefreshListener implements LottieComposition.r_2 {

    public final LayerTimelineAdapter adapter;

    public RefreshListener(LayerTimelineAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void a() {
        ThreadPools.runOnUiThread(() -> {
            adapter.refreshLayers();
        });
    }
};
