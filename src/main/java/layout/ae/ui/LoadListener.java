/*
 * Receives workspace loading events. A failure closes the loading dialog and shows the error. A
 * finish hands the rest of the load to LoadRunnable through runLoadTask, unless the editor is
 * released or no longer added.
 */
package layout.ae.ui;

import app.picker.LoadingDialog;

import layout.ae.persist.WorkSpaceState;

public class LoadListener implements WorkSpaceState.OnLoadListener {

	public final EditorActivity activity;
	public final LoadingDialog dialog;

	public LoadListener(EditorActivity activity, LoadingDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onProgress(float progress) {

	}

	@Override
	public void onFailed(Exception e) {
		dialog.dismiss();
		activity.showError(e);
	}

	@Override
	public void onFinish() {
		if (EditorActivity.isReleased(activity) || !activity.isAdded()) {
			return;
		}

		try {
			activity.runLoadTask(new LoadRunnable(this));
		} catch (Exception e) {
			activity.showError(e);
		}
	}
}
