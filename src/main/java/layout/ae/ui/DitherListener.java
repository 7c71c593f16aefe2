/*
 * Applies a dither change from the settings panel to the editor at once and pushes a DitherAction
 * holding both values, so the change can be undone.
 */
package layout.ae.ui;

import java.lang.ref.WeakReference;

import app.callback.ActionCallback;

import layout.ae.ui.setting.VideoEditSettingLayout;

public class DitherListener implements ActionCallback<Boolean> {

    public final EditorActivity activity;
    public final WeakReference<VideoEditSettingLayout> layoutRef;

    public DitherListener(EditorActivity activity, WeakReference<VideoEditSettingLayout> layoutRef) {
        this.activity = activity;
        this.layoutRef = layoutRef;
    }

    @Override
    public void doAction(Boolean newValue) {
        // Read before the write so that undo can put the previous setting back.
        final boolean oldValue = activity.ditherEnabled;
        activity.ditherEnabled = newValue;

        activity.getUndoManager().add(new DitherAction(this, newValue, oldValue));
    }
}
