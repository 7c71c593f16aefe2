/*
 * Handles the discard button of the exit dialog for one edit target. A click while the target is
 * busy does nothing. If the target cannot be locked, the dialog closes and the target stops being
 * the active one if it was. Otherwise the exit is recorded as discarded, the unfinished-workspace
 * setting is removed and the target's file is marked for deletion on exit. Closing the dialog then
 * continues through a task on the non-network pool.
 */
package layout.ae.ui;

import android.app.Dialog;
import android.view.View;

import com.elrirel.analytics.ProductAnalytics;

import analytics.AppSetting;

import app.util2.ThreadPools;

public class DiscardClickListener implements View.OnClickListener {

    public final EditorActivity activity;
    public final EditorActivity.EditTarget target;
    public final Dialog dialog;

    public DiscardClickListener(EditorActivity activity, EditorActivity.EditTarget target, Dialog dialog) {
        this.activity = activity;
        this.target = target;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (target.busy) {
            return;
        }

        if (!EditorActivity.tryLockTarget(activity, target)) {
            if (EditorActivity.getActiveTarget(activity) == target) {
                EditorActivity.setActiveTarget(activity, null);
            }
            dialog.dismiss();
            return;
        }

        target.busy = true;
        ProductAnalytics.markCreationExit(EditorActivity.getEditorId(activity), "discarded");
        AppSetting.getInstance().removeSetting("k_unfinish_aeworkspace_1");
        target.file.setDeleteOnExit();

        ThreadPools.submitNonNetwork(new DiscardDismissRunnable(this));
    }
}
