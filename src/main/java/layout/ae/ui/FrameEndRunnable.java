/*
 * UI-thread task for a composition's frame end; it switches the show-range state off unless a
 * newer composition has been loaded.
 */
package layout.ae.ui;

public class FrameEndRunnable implements Runnable {

	public final CompositionFrameListener listener;

	public FrameEndRunnable(CompositionFrameListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		if (EditorActivity.isCurrentComposition(listener.activity, listener.loadId, listener.composition)) {
			listener.activity.setShowRangeActive(false);
		}
	}
}
