/*
 * Hides the editor's preview on the UI thread by clearing the showing flag and then removing every
 * child view of the preview container.
 */
package layout.ae.ui;

import app.util2.ThreadPools;

public class ClearPreviewRunnable implements Runnable {

	public final EditorActivity activity;

	public ClearPreviewRunnable(EditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final ClearPreviewRunnable self = this;

		ThreadPools.runOnUiThread(() -> {
			self.activity.previewShowing = false;
			self.activity.previewContainer.removeAllViews();
		});
	}
}
