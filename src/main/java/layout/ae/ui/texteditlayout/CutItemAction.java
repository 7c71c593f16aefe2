/*
 * Receives a cut audio item chosen for an image layer and moves its processing off the calling
 * thread by submitting a CutItemPreviewTask to the non-network thread pool.
 */
package layout.ae.ui.texteditlayout;

import com.airbnb.lottie.model.layer.ImageLayer;

import app.callback.ActionCallback;

import layout.ae.ui.cutmp3.MusicCutItem;

import app.util2.ThreadPools;

public class CutItemAction implements ActionCallback<MusicCutItem> {
    public final OperateTextLayerEditLayout layout;
    public final ImageLayer imageLayer;

    public CutItemAction(OperateTextLayerEditLayout layout, ImageLayer imageLayer) {
        this.layout = layout;
        this.imageLayer = imageLayer;
    }

    @Override
    public void doAction(MusicCutItem cutItem) {
        ThreadPools.submitNonNetwork(new CutItemPreviewTask(this, cutItem));
    }
}
