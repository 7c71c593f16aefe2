/*
 * Undo entry for an audio swap on an image layer: perform reapplies the new clip and undo
 * reapplies the clip that was there before, both with the same false flag used for the first swap.
 */
package layout.ae.ui.texteditlayout;

import com.elrirel.utils.UserAction;

import app.animation.timeline.LayerClip;

import analytics.NotificationCenter;

public class CutItemUndoAction extends UserAction {
    public final CutItemPlayTask playTask;
    public final LayerClip clip, previous;

    public CutItemUndoAction(CutItemPlayTask playTask, LayerClip clip, LayerClip previous) {
        this.playTask = playTask;
        this.clip = clip;
        this.previous = previous;
    }

    @Override
    public void perform() {
        playTask.previewTask.action.imageLayer.applyAudioResource(clip, false);
        NotificationCenter.postNotification("AnimationStopPreview", null);
    }

    @Override
    public void undo() {
        playTask.previewTask.action.imageLayer.applyAudioResource(previous, false);
        NotificationCenter.postNotification("AnimationStopPreview", null);
    }
}
