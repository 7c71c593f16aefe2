package layout.ae.ui;

import com.elrirel.data.MySize;

import java.lang.ref.WeakReference;

import layout.ae.ui.setting.VideoEditSettingLayout;

/**
 * Applies frame rate changes and pushes an undo entry for each one.
 */
public class FrameRateListener implements VideoEditSettingLayout.FrameRateChangeListener {

    public final EditorActivity activity;
    public final WeakReference<VideoEditSettingLayout> layoutRef;
    public final MySize size;

    public FrameRateListener(EditorActivity activity, WeakReference<VideoEditSettingLayout> layoutRef, MySize size) {
        this.activity = activity;
        this.layoutRef = layoutRef;
        this.size = size;
    }

    @Override
    public void onFrameRateChanged(float newRate) {
        // Read before setting so that undo can restore the previous rate.
        final float oldRate = activity.videoEditView.getFrameRate();
        // As with a size, an unchanged rate adds no entry: the panel's refresh after an undo
        // hands back the editor's own rate, which must not take an undo step of its own.
        if (newRate == oldRate) {
            return;
        }

        activity.videoEditView.setFrameRate(newRate);
        activity.projectDirty = true;

        activity.getUndoManager().add(new FrameRateAction(this, newRate, oldRate));
    }
}
