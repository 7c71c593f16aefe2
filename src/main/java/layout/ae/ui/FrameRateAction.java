/*
 * Undoable frame-rate change. perform and undo set the edit view's rate to the new or old value.
 * While the settings panel is still reachable through the weak reference, they also redraw its
 * size and rate fields.
 */
package layout.ae.ui;

import com.elrirel.utils.UserAction;

import layout.ae.ui.setting.VideoEditSettingLayout;

public class FrameRateAction extends UserAction {
    public final FrameRateListener listener;
    public final float newRate;
    public final float oldRate;

    public FrameRateAction(FrameRateListener listener, float newRate, float oldRate) {
        this.listener = listener;
        this.newRate = newRate;
        this.oldRate = oldRate;
    }

    @Override
    public void perform() {
        listener.activity.videoEditView.setFrameRate(newRate);

        VideoEditSettingLayout layout = listener.layoutRef.get();
        if (layout != null) {
            // The rate shown is read back from the view rather than taken from newRate, and the
            // size comes from the listener's stored MySize.
            layout.setSizeAndRate(listener.size.width, listener.size.height, listener.activity.videoEditView.getFrameRate());
        }
    }

    @Override
    public void undo() {
        listener.activity.videoEditView.setFrameRate(oldRate);

        VideoEditSettingLayout layout = listener.layoutRef.get();
        if (layout != null) {
            layout.setSizeAndRate(listener.size.width, listener.size.height, listener.activity.videoEditView.getFrameRate());
        }
    }
}
