package layout.ae.ui.texteditlayout;

import app.keyframe.ScopeAdapter;

import com.airbnb.lottie.model.layer.TextLayer;
import com.elrirel.utils.UserAction;

/**
 * Undoable removal of a range, which remembers its list index so undo can put the row back in the
 * same place.
 */
public class ScopeChangeAction extends UserAction {

    public final ScopeListener scopeListener;
    public final TextLayer textLayer;
    public final double currentDuration;
    public final ScopeAdapter.ScopeItem currentItem;
    public final int currentIndex;

    public ScopeChangeAction(ScopeListener scopeListener, TextLayer textLayer, double currentDuration, ScopeAdapter.ScopeItem currentItem, int currentIndex) {
        this.scopeListener = scopeListener;
        this.textLayer = textLayer;
        this.currentDuration = currentDuration;
        this.currentItem = currentItem;
        this.currentIndex = currentIndex;
    }

    /**
     * Zooms back to the captured duration, then removes the range. The list changes only if this
     * layer is still the one being edited.
     */
    @Override
    public void perform() {
        scopeListener.layout.videoEditor.setZoom(textLayer.toTimelineTime(currentDuration));
        textLayer.Jd(currentItem.range);
        if (textLayer.equals(scopeListener.layout.layer)) {
            scopeListener.layout.scopeAdapter.removeRange(currentItem.range);
        }
    }

    /**
     * Undo puts the range back on textLayer, which may differ from the layer shown now. The row is
     * reinserted at its original index only when the two layers are the same.
     */
    @Override
    public void undo() {
        scopeListener.layout.videoEditor.setZoom(textLayer.toTimelineTime(currentDuration));
        textLayer.Pa(currentItem.range);
        if (textLayer.equals(scopeListener.layout.layer)) {
            scopeListener.layout.scopeAdapter.insertItem(currentItem, currentIndex);
        }
    }
}
