/*
 * Undoable record of a dither toggle. perform and undo each write the stored value into the
 * editor's dither flag. Then, if the settings panel is still alive behind the weak reference, they
 * refresh its control from that flag.
 */
package layout.ae.ui;

import com.elrirel.utils.UserAction;

import layout.ae.ui.setting.VideoEditSettingLayout;

public class DitherAction extends UserAction {

    public final DitherListener listener;
    public final Boolean newValue;
    public final boolean oldValue;

    public DitherAction(DitherListener listener, Boolean newValue, boolean oldValue) {
        this.listener = listener;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    @Override
    public void perform() {
        // The cast unboxes newValue, so a null Boolean would throw NullPointerException here.
        listener.activity.ditherEnabled = (boolean) newValue;

        VideoEditSettingLayout layout = listener.layoutRef.get();
        if (layout != null) {
            layout.setDither(listener.activity.ditherEnabled);
        }
    }

    @Override
    public void undo() {
        listener.activity.ditherEnabled = oldValue;

        VideoEditSettingLayout layout = listener.layoutRef.get();
        if (layout != null) {
            layout.setDither(listener.activity.ditherEnabled);
        }
    }
}
