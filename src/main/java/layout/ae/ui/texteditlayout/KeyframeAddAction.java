package layout.ae.ui.texteditlayout;

import app.animation.animatable.AnimatableTextProperties;
import app.util2.ThreadPools;

import com.airbnb.lottie.model.layer.TextLayer;
import com.elrirel.utils.UserAction;

/**
 * Undoable swap between the removed range (item) and its replacement (range).
 */
public class KeyframeAddAction extends UserAction {

    public final DelayedAddAction delayedAddAction;
    public final TextLayer textLayer;
    public final AnimatableTextProperties range;

    public KeyframeAddAction(DelayedAddAction delayedAddAction, TextLayer textLayer, AnimatableTextProperties range) {
        this.delayedAddAction = delayedAddAction;
        this.textLayer = textLayer;
        this.range = range;
    }

    /**
     * Redo removes the old range and re-adds the new one. The list updates only while this layer
     * is still shown, and the new row is added back after 500 ms.
     */
    @Override
    public void perform() {
        delayedAddAction.scopeListener.layout.videoEditor.setZoom(textLayer.toTimelineTime(delayedAddAction.duration));
        textLayer.Jd(delayedAddAction.item.range);
        textLayer.Pa(range);
        // refresh the list only while this layer is still being edited
        if (textLayer.equals(delayedAddAction.scopeListener.layout.layer)) {
            delayedAddAction.scopeListener.layout.scopeAdapter.removeRange(delayedAddAction.item.range);
            ThreadPools.postOnMainWithDelay(new RefreshAfterPerform(this), 500l);
        }
    }

    /**
     * Undo is the mirror of perform. It removes range from textLayer and restores the old range on
     * textLayer.
     */
    @Override
    public void undo() {
        delayedAddAction.scopeListener.layout.videoEditor.setZoom(textLayer.toTimelineTime(delayedAddAction.duration));
        textLayer.Jd(range);
        textLayer.Pa(delayedAddAction.item.range);
        // refresh the list only while this layer is still being edited
        if (textLayer.equals(delayedAddAction.scopeListener.layout.layer)) {
            delayedAddAction.scopeListener.layout.scopeAdapter.removeRange(range);
            ThreadPools.postOnMainWithDelay(new RefreshAfterUndo(this), 500l);
        }
    }
}
