/*
 * Listens to the per-frame start and end callbacks of one Lottie composition and switches the
 * editor's show-range state through UI-thread tasks. Callbacks are dropped once another
 * composition has become current for loadId. In previewing with range-frame mode 1, a start
 * cancels any pending end timer and switches the state on, while an end replaces frameTimer with a
 * 100 ms timer. Outside that mode, an end switches the state off at once and a start does nothing.
 */
package layout.ae.ui;

import android.graphics.Bitmap;

import com.airbnb.lottie.LottieComposition;

import java.util.Timer;

import app.util2.ThreadPools;

public class CompositionFrameListener implements LottieComposition.t_2 {

	public final EditorActivity activity;
	public final long loadId;
	public final LottieComposition composition;

	public CompositionFrameListener(EditorActivity activity, long loadId, LottieComposition composition) {
		this.activity = activity;
		this.loadId = loadId;
		this.composition = composition;
	}

	@Override
	public void a(double elapsedTime) {
		if (!EditorActivity.isCurrentComposition(activity, loadId, composition)
			|| !activity.videoEditView.getComposition().isPreviewing()
			|| activity.videoEditView.getShowRangeFrames() != 1) {
			return;
		}

		if (activity.frameTimer != null) {
			activity.frameTimer.cancel();
			activity.frameTimer = null;
		}

		ThreadPools.runOnUiThread(new FrameStartRunnable(this));
	}

	@Override
	public void b(double elapsedTime, Bitmap current) {
		if (!EditorActivity.isCurrentComposition(activity, loadId, composition)) {
			return;
		}

		// delay the range-end update so a following frame can cancel it
		if (activity.videoEditView.getComposition().isPreviewing() && activity.videoEditView.getShowRangeFrames() == 1) {
			// Cancels any existing timer before replacing frameTimer.
			if (activity.frameTimer != null) {
				activity.frameTimer.cancel();
			}
			activity.frameTimer = new Timer();
			activity.frameTimer.schedule(new FrameDelayTask(this), 100);
			return;
		}

		ThreadPools.runOnUiThread(new FrameEndRunnable(this));
	}
}
