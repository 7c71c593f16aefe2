/*
 * UI-thread task for a composition's frame start; it switches the show-range state on unless a
 * newer composition has been loaded.
 */
package layout.ae.ui;

public class FrameStartRunnable implements Runnable {

	public final CompositionFrameListener listener;

	public FrameStartRunnable(CompositionFrameListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		if (EditorActivity.isCurrentComposition(listener.activity, listener.loadId, listener.composition)) {
			listener.activity.setShowRangeActive(true);
		}
	}
}
