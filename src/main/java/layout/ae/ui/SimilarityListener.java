/*
 * Applies a similarity value from the settings panel to the editor at once and records a
 * SimilarityAction holding both values, so it can be undone.
 */
package layout.ae.ui;

import java.lang.ref.WeakReference;

import app.callback.ActionCallback;

import layout.ae.ui.setting.VideoEditSettingLayout;

public class SimilarityListener implements ActionCallback<Integer> {

    public final EditorActivity activity;
    public final WeakReference<VideoEditSettingLayout> layoutRef;

    public SimilarityListener(EditorActivity activity, WeakReference<VideoEditSettingLayout> layoutRef) {
        this.activity = activity;
        this.layoutRef = layoutRef;
    }

    @Override
    public void doAction(Integer newValue) {
        // Read before the write so that undo can restore the previous value.
        final int oldValue = activity.similarityValue;
        activity.similarityValue = newValue;

        activity.getUndoManager().add(new SimilarityAction(this, newValue, oldValue));
    }
}
