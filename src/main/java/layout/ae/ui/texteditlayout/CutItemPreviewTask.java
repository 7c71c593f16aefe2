/*
 * Builds a clip resource for the cut range on a worker thread, then hands it to CutItemPlayTask on
 * the main thread, where the layer is changed.
 */
package layout.ae.ui.texteditlayout;

import layout.ae.ui.cutmp3.MusicCutItem;

import ae.melvinor.ResourceHolder;
import ae.melvinor.ResourceManager;

import app.util2.ThreadPools;

public class CutItemPreviewTask implements Runnable {
    public final CutItemAction action;
    public final MusicCutItem cutItem;

    public CutItemPreviewTask(CutItemAction action, MusicCutItem cutItem) {
        this.action = action;
        this.cutItem = cutItem;
    }

    @Override
    public void run() {
        ResourceManager resourceManager = action.layout.editorHost.getResourceManager();
        // The resource covers only the span from start to end of the source at path.
        ResourceHolder clipResource = resourceManager.createClipResource(cutItem.path, cutItem.start, cutItem.end, false);
        ThreadPools.postOnMain(new CutItemPlayTask(this, clipResource));
    }
}
