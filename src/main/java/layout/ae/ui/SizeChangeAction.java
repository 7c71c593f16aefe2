/*
 * Undoable canvas resize. perform applies the new width and height through the editor, and undo
 * applies the stored old size. Each then refreshes the settings panel, if it is still reachable,
 * with the listener's stored size and the view's current frame rate.
 */
package layout.ae.ui;

import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import layout.ae.ui.setting.VideoEditSettingLayout;

public class SizeChangeAction extends UserAction {
    public final SizeChangeListener listener;
    public final int newWidth;
    public final int newHeight;
    public final MySize oldSize;

    public SizeChangeAction(SizeChangeListener listener, int newWidth, int newHeight, MySize oldSize) {
        this.listener = listener;
        this.newWidth = newWidth;
        this.newHeight = newHeight;
        this.oldSize = oldSize;
    }

    @Override
    public void perform() {
        // applyCanvasSize serves both paths, so redo and undo go through the same resize code as
        // the original change.
        listener.activity.applyCanvasSize(newWidth, newHeight);

        VideoEditSettingLayout layout = listener.layoutRef.get();
        if (layout != null) {
            layout.setSizeAndRate(listener.size.width, listener.size.height, listener.activity.videoEditView.getFrameRate());
        }
    }

    @Override
    public void undo() {
        listener.activity.applyCanvasSize(oldSize.width, oldSize.height);

        VideoEditSettingLayout layout = listener.layoutRef.get();
        if (layout != null) {
            layout.setSizeAndRate(listener.size.width, listener.size.height, listener.activity.videoEditView.getFrameRate());
        }
    }
}
