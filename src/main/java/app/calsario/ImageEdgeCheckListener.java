/*
 * Handles toggles of the image-edge checkbox on the thickness panel. When the box is checked,
 * there is no membership, and `EmojiDataLayer` reports online, the decision waits for a login and
 * is finished by `VipCheckCallback`. When the box is checked and a membership exists, edge
 * construction is switched on for the image layer and an `ImageEdgeAction` is pushed to the host's
 * redo manager. When the box is checked without a membership while offline, the box is reverted
 * and a video tip dialog is shown. When the box is unchecked, edge construction is switched off
 * and the reverse action is recorded.
 */
package app.calsario;

import android.widget.CompoundButton;

import com.airbnb.lottie.model.layer.ImageLayer;
import com.elrirel.R;
import com.elrirel.mode.EmojiDataLayer;

import app.apprentice.RegisterLoginLauncher;
import app.apprentice.UserDataLayer;
import app.apprentice.VideoTipDialog;

public class ImageEdgeCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final ThicknessPropertyItem outer;
    public final ImageLayer layer;

    public ImageEdgeCheckListener(ThicknessPropertyItem item, ImageLayer imageLayer) {
        this.outer = item;
        this.layer = imageLayer;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            //check membership
            if (!UserDataLayer.hasMembership() && EmojiDataLayer.getInstance().isOnline()) {
                // The listener, the checked value and the button go into the callback, so that the
                // membership test can be repeated once the login flow reports back.
                RegisterLoginLauncher.INSTANCE.loginForUser(outer.requestCode, ThicknessPropertyItem.editorViewOf(outer).getActivity().getSupportFragmentManager(),
                        new VipCheckCallback(this, checked, compoundButton));
            } else {
                // This point is reached either with a membership or when `isOnline()` is false, so
                // membership is tested again to tell those two cases apart.
                if (UserDataLayer.hasMembership()) {
                    layer.setEdgeConstructEnabled(checked);
                    // The undo state is false and the redo state is true, and the panel's layout
                    // is passed so that undo and redo can resync this checkbox.
                    ThicknessPropertyItem.editorViewOf(outer).getRedoManager().add(new ThicknessPropertyItem.ImageEdgeAction(layer, false, true, outer.layout));
                } else {
                    // If this listener is still registered on the button, this call re-enters
                    // `onCheckedChanged` with `checked` false. That branch records nothing unless
                    // `shouldUseEdgeConstruct3D()` reports true.
                    compoundButton.setChecked(false);
                    VideoTipDialog.VideoTipParams params = new VideoTipDialog.VideoTipParams();
                    params.videoUrl = "asset:///image3dedeg.mp4";
                    params.title = ThicknessPropertyItem.contextOf(outer).getString(R.string.vip_imageedge3d_title);
                    params.description = ThicknessPropertyItem.contextOf(outer).getString(R.string.vip_imageedge3d_desc);
                    VideoTipDialog.show(ThicknessPropertyItem.editorViewOf(outer).getActivity().getSupportFragmentManager(), outer.requestCode, params);
                }
            }
        } else {
            // The guard keeps a no-op action out of the history when edge construction was already
            // off.
            if (layer.shouldUseEdgeConstruct3D()) {
                layer.setEdgeConstructEnabled(false);
                ThicknessPropertyItem.editorViewOf(outer).getRedoManager().add(new ThicknessPropertyItem.ImageEdgeAction(layer, true, false, outer.layout));
            }
        }
    }
}
