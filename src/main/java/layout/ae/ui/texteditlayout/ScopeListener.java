/*
 * Handles clicks and removals in the scope list for the layout's current text layer. A click
 * passes the item's range to the layer's Ye, and a removal passes it to Jd. If the adapter no
 * longer holds the item, a DelayedAddAction is then posted. Otherwise a ScopeChangeAction is
 * recorded with the layer, its composition time and the row index.
 */
package layout.ae.ui.texteditlayout;

import app.keyframe.ScopeAdapter;
import app.util2.ThreadPools;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TextLayer;

public class ScopeListener implements ScopeAdapter.ScopeAdapterListener {

    public final TextScopeAddedLayout layout;

    public ScopeListener(TextScopeAddedLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onItemClick(ScopeAdapter.ScopeItem item) {
        ((TextLayer) layout.layer).Ye(item.range);
    }

    @Override
    public void onItemRemoved(final ScopeAdapter.ScopeItem item, int index) {
        ((TextLayer) layout.layer).Jd(item.range);
        if (layout.scopeAdapter.indexOf(item) == -1) {
            // SIMULATE ADDING.
            final double duration = layout.layer.getCompositionTime();
            ThreadPools.postOnMainWithDelay(new DelayedAddAction(this, duration, item), 500l);
        } else {
            final Layer currentLayer = layout.layer;
            final TextLayer textLayer = (TextLayer) currentLayer;
            final double currentDuration = currentLayer.getCompositionTime();
            final ScopeAdapter.ScopeItem currentItem = item;
            final int currentIndex = index;
            layout.videoEditor.getUndoManager().add(new ScopeChangeAction(this, textLayer, currentDuration, currentItem, currentIndex));
        }
    }
}
