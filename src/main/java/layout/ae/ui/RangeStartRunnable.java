/*
 * UI-thread task for a composition's range start; it switches the show-range state on only while
 * that composition is still the current load.
 */
package layout.ae.ui;

public class RangeStartRunnable implements Runnable {

    public final CompositionRangeListener listener;

    public RangeStartRunnable(CompositionRangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (EditorActivity.isCurrentComposition(listener.activity, listener.loadId, listener.composition)) {
            listener.activity.setShowRangeActive(true);
        }
    }
}
