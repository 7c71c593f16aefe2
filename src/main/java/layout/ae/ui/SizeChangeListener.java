/*
 * Turns a size change from the settings panel into a canvas resize with an undo entry. The
 * editor's sizeChanged flag is set on every call before the comparison, so it is set even when the
 * size turns out equal and nothing else happens.
 */
package layout.ae.ui;

import com.elrirel.data.MySize;

import java.lang.ref.WeakReference;

import layout.ae.ui.setting.VideoEditSettingLayout;

public class SizeChangeListener implements VideoEditSettingLayout.SizeChangeListener {

    public final EditorActivity activity;
    public final WeakReference<VideoEditSettingLayout> layoutRef;
    public final MySize size;

    public SizeChangeListener(EditorActivity activity, WeakReference<VideoEditSettingLayout> layoutRef, MySize size) {
        this.activity = activity;
        this.layoutRef = layoutRef;
        this.size = size;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        activity.sizeChanged = true;

        final MySize oldSize = activity.getCanvasSize();
        // An equal size adds no undo entry; for example, going from 720x1280 to 720x1280 returns
        // here.
        if (oldSize.width == width && oldSize.height == height) {
            return;
        }

        activity.applyCanvasSize(width, height);
        activity.getUndoManager().add(new SizeChangeAction(this, width, height, oldSize));
    }
}
