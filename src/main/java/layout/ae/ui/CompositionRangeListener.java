/*
 * Turns a composition's range start and end callbacks into UI-thread tasks that switch the
 * editor's show-range state on or off. Each callback is ignored unless the composition is still
 * current for loadId and the edit view's range-frame mode is 1. Unlike the frame listener, there
 * is no previewing check and no delay.
 */
package layout.ae.ui;

import com.airbnb.lottie.LottieComposition;

import app.util2.ThreadPools;

public class CompositionRangeListener implements LottieComposition.s_2 {

	public final EditorActivity activity;
	public final long loadId;
	public final LottieComposition composition;

	public CompositionRangeListener(EditorActivity activity, long loadId, LottieComposition composition) {
		this.activity = activity;
		this.loadId = loadId;
		this.composition = composition;
	}

	@Override
	public void a() {
		if (!EditorActivity.isCurrentComposition(activity, loadId, composition)
			|| activity.videoEditView.getShowRangeFrames() != 1) {
			return;
		}

		ThreadPools.runOnUiThread(new RangeStartRunnable(this));
	}

	@Override
	public void b() {
		if (!EditorActivity.isCurrentComposition(activity, loadId, composition)
			|| activity.videoEditView.getShowRangeFrames() != 1) {
			return;
		}

		ThreadPools.runOnUiThread(new RangeEndRunnable(this));
	}
}
