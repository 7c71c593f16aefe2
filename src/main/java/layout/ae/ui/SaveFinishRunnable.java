/*
 * Main-thread end of a save. It records the exit as saved or dirty, depending on whether a failure
 * reason came back, then closes the loading dialog and releases the target's lock.
 */
package layout.ae.ui;

import com.elrirel.analytics.ProductAnalytics;

import app.picker.LoadingDialog;

public class SaveFinishRunnable implements Runnable {

	public final SaveClickListener listener;
	public final String reason;
	public final LoadingDialog dialog;
	public final EditorActivity.EditTarget target;

	public SaveFinishRunnable(SaveClickListener listener, String reason, LoadingDialog dialog, EditorActivity.EditTarget target) {
		this.listener = listener;
		this.reason = reason;
		this.dialog = dialog;
		this.target = target;
	}

	@Override
	public void run() {
		ProductAnalytics.markCreationExit(EditorActivity.getEditorId(listener.activity), reason == null ? "saved" : "dirty");
		dialog.dismiss();

		// The editor's saving dialog is cleared only if it is still this one, so a newer save's
		// dialog stays in place.
		if (EditorActivity.getSavingDialog(listener.activity) == dialog) {
			EditorActivity.setSavingDialog(listener.activity, null);
		}

		EditorActivity.releaseTarget(listener.activity, target);
	}
}
