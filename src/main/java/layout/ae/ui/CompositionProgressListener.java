/*
 * Forwards time and frame-rate changes from a composition's time effects to the editor's
 * operate-item layout on the UI thread. Each callback first checks on its own thread that the
 * composition is still current for loadId. The posted task checks again, because a newer load may
 * have replaced the composition before the task runs. The layout may also be null by then, and
 * that case is skipped as well.
 */
package layout.ae.ui;

import com.airbnb.lottie.LottieComposition;

import app.anim.TimeEffectListener;

import app.util2.ThreadPools;

public class CompositionProgressListener implements TimeEffectListener {

	public final EditorActivity activity;
	public final long loadId;
	public final LottieComposition composition;

	public CompositionProgressListener(EditorActivity activity, long loadId, LottieComposition composition) {
		this.activity = activity;
		this.loadId = loadId;
		this.composition = composition;
	}

	@Override
	public void onTimeChanged(double time) {
		if (!EditorActivity.isCurrentComposition(activity, loadId, composition)) {
			return;
		}

		final CompositionProgressListener self = this;

		ThreadPools.runOnUiThread(() -> {
			if (EditorActivity.isCurrentComposition(self.activity, self.loadId, self.composition) && self.activity.operateItemLayout != null) {
				// The changed time is not passed on; only the call to setTotalDuration is made.
				self.activity.operateItemLayout.setTotalDuration();
			}
		});
	}

	@Override
	public void onFpsChanged(float fps) {
		if (!EditorActivity.isCurrentComposition(activity, loadId, composition)) {
			return;
		}

		final CompositionProgressListener self = this;

		ThreadPools.runOnUiThread(() -> {
			if (EditorActivity.isCurrentComposition(self.activity, self.loadId, self.composition) && self.activity.operateItemLayout != null) {
				self.activity.operateItemLayout.onTimelineScaleChanged(fps);
			}
		});
	}
}
