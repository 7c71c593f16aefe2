/*
 * Undoable similarity-reduction change. perform and undo write the new or old value into the
 * editor's field. When the settings panel is still reachable through its weak reference, they also
 * update its control from that field.
 */
package layout.ae.ui;

import com.elrirel.utils.UserAction;

import layout.ae.ui.setting.VideoEditSettingLayout;

public class SimilarityAction extends UserAction {

    public final SimilarityListener listener;
    public final Integer newValue;
    public final int oldValue;

    public SimilarityAction(SimilarityListener listener, Integer newValue, int oldValue) {
        this.listener = listener;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    @Override
    public void perform() {
        listener.activity.similarityValue = newValue;

        VideoEditSettingLayout layout = listener.layoutRef.get();
        if (layout != null) {
            // The panel reads the field after the write instead of using newValue directly.
            layout.setSimilaryReduce(listener.activity.similarityValue);
        }
    }

    @Override
    public void undo() {
        listener.activity.similarityValue = oldValue;

        VideoEditSettingLayout layout = listener.layoutRef.get();
        if (layout != null) {
            layout.setSimilaryReduce(listener.activity.similarityValue);
        }
    }
}
