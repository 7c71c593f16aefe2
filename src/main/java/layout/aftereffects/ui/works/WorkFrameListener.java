/*
 * Callback through which a WorkFrame reports that its contents changed.
 */
package layout.aftereffects.ui.works;

public interface WorkFrameListener {
    void onFrameChanged(WorkFrame frame);
}
