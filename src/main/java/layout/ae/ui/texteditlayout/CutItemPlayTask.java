/*
 * Runs on the main thread after the clip resource is built, swaps the image layer's audio for a
 * new clip, and records the swap for undo.
 */
package layout.ae.ui.texteditlayout;

import app.animation.timeline.LayerClip;

import analytics.NotificationCenter;

import ae.melvinor.ResourceHolder;

public class CutItemPlayTask implements Runnable {
    public final CutItemPreviewTask previewTask;
    public final ResourceHolder resourceHolder;

    public CutItemPlayTask(CutItemPreviewTask previewTask, ResourceHolder resourceHolder) {
        this.previewTask = previewTask;
        this.resourceHolder = resourceHolder;
    }

    @Override
    public void run() {
        LayerClip audioResource = previewTask.action.imageLayer.getAudioResource();
        // The clip starts at 0.0 and lasts end minus start, so a cut from 3 to 8 gives a length of
        // 5.
        LayerClip newClip = new LayerClip(resourceHolder, previewTask.action.imageLayer, 0.0, previewTask.cutItem.end - previewTask.cutItem.start);
        previewTask.action.imageLayer.applyAudioResource(newClip, false);
        NotificationCenter.postNotification("AnimationStopPreview", null);
        previewTask.action.layout.editorHost.getUndoManager().add(new CutItemUndoAction(this, newClip, audioResource));
    }
}
