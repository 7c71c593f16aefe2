/*
 * UI-thread task for a composition's range end; it switches the show-range state off only while
 * that composition is still the current load.
 */
package layout.ae.ui;

public class RangeEndRunnable implements Runnable {

    public final CompositionRangeListener listener;

    public RangeEndRunnable(CompositionRangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (EditorActivity.isCurrentComposition(listener.activity, listener.loadId, listener.composition)) {
            listener.activity.setShowRangeActive(false);
        }
    }
}
