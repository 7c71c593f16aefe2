/*
 * Finishes an image-edge toggle that `ImageEdgeCheckListener` deferred until a login completed.
 * `doAction` checks membership again. With a membership it applies the stored checked value and
 * records an `ImageEdgeAction`; without one it unchecks the button and shows the video tip dialog.
 * The `userPublicInfo` argument is not read.
 */
package app.calsario;

import android.widget.CompoundButton;

import com.elrirel.R;
import com.elrirel.data.TYUserPublicInfo;

import app.callback.ActionCallback;
import app.apprentice.UserDataLayer;
import app.apprentice.VideoTipDialog;

public class VipCheckCallback implements ActionCallback<TYUserPublicInfo> {
    public final boolean checked;
    public final CompoundButton button;
    public final ImageEdgeCheckListener listener;

    public VipCheckCallback(ImageEdgeCheckListener listener, boolean checked, CompoundButton compoundButton) {
        this.listener = listener;
        this.checked = checked;
        this.button = compoundButton;
    }

    @Override
    public void doAction(TYUserPublicInfo userPublicInfo) {
        if (UserDataLayer.hasMembership()) {
            // `checked` is always true here, because the only construction site runs in the
            // listener's checked branch.
            listener.layer.setEdgeConstructEnabled(checked);
            ThicknessPropertyItem.editorViewOf(listener.outer).getRedoManager().add(new ThicknessPropertyItem.ImageEdgeAction(listener.layer, false, true, listener.outer.layout));
        } else {
            // This mirrors the listener's branch for users without a membership: the box is
            // reverted and the member-only tip is shown.
            button.setChecked(false);
            VideoTipDialog.VideoTipParams params = new VideoTipDialog.VideoTipParams();
            params.videoUrl = "asset:///image3dedeg.mp4";
            params.title = ThicknessPropertyItem.contextOf(listener.outer).getString(R.string.vip_imageedge3d_title);
            params.description = ThicknessPropertyItem.contextOf(listener.outer).getString(R.string.vip_imageedge3d_desc);
            VideoTipDialog.show(ThicknessPropertyItem.editorViewOf(listener.outer).getActivity().getSupportFragmentManager(), listener.outer.requestCode, params);
        }
    }
}
