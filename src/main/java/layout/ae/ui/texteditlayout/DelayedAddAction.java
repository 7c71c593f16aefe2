/*
 * Runs later on the main thread after ScopeListener posts it. It adds the range returned by Qa(0,
 * 100, 0) on the current text layer to the scope list, then records a KeyframeAddAction holding
 * this action, that layer and that range.
 */
package layout.ae.ui.texteditlayout;

import app.animation.animatable.AnimatableTextProperties;
import app.keyframe.ScopeAdapter;

import com.airbnb.lottie.model.layer.TextLayer;

public class DelayedAddAction implements Runnable {
    public final double duration;
    public final ScopeAdapter.ScopeItem item;
    public final ScopeListener scopeListener;

    public DelayedAddAction(ScopeListener scopeListener, double duration, ScopeAdapter.ScopeItem item) {
        this.scopeListener = scopeListener;
        this.duration = duration;
        this.item = item;
    }

    @Override
    public void run() {
        // layout.layer is read when run() executes, not when the action was posted, so the layer
        // on screen after the delay is used. It must be a TextLayer.
        final TextLayer textLayer = (TextLayer) scopeListener.layout.layer;
        final AnimatableTextProperties newRange = textLayer.Qa(0, 100, 0);
        scopeListener.layout.scopeAdapter.addRange(newRange);
        final TextLayer textLayer2 = textLayer;
        final AnimatableTextProperties range = newRange;
        scopeListener.layout.videoEditor.getUndoManager().add(new KeyframeAddAction(this, textLayer2, range));
    }
}
