/*
 * UI-thread body of the delayed range end: it switches the show-range state off only if the
 * composition is still the current one.
 */
package layout.ae.ui;

public class FrameDelayRunnable implements Runnable {

	public final FrameDelayTask task;

	public FrameDelayRunnable(FrameDelayTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		if (EditorActivity.isCurrentComposition(task.listener.activity, task.listener.loadId, task.listener.composition)) {
			task.listener.activity.setShowRangeActive(false);
		}
	}
}
