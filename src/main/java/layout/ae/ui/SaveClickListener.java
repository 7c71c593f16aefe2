/*
 * Handles the save button of the exit dialog for one edit target. A busy target ignores the click.
 * A target that cannot be locked just closes the dialog and stops being the active one. Otherwise
 * the target is marked busy, the dialog is replaced by a loading dialog registered on the editor,
 * and the target's file is copied and deleted on exit. The copy's callback closes an analytics
 * span, runs the onSaved action on success and posts SaveFinishRunnable to the main thread.
 */
package layout.ae.ui;

import android.app.Dialog;
import android.view.View;

import com.elrirel.R;
import com.elrirel.analytics.CreationAnalytics;

import app.picker.LoadingDialog;

import app.analytics.OperationSpan;

import analytics.AppSetting;

import app.util2.ThreadPools;

import java.util.Collections;

public class SaveClickListener implements View.OnClickListener {

    public final EditorActivity activity;
    public final EditorActivity.EditTarget target;
    public final Dialog dialog;

    public SaveClickListener(EditorActivity activity, EditorActivity.EditTarget target, Dialog dialog) {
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
        dialog.dismiss();
        AppSetting.getInstance().removeSetting("k_unfinish_aeworkspace_1");

        final LoadingDialog loadingDialog = LoadingDialog.createWithTextId(target.context, R.string.duringsave);
        EditorActivity.setSavingDialog(activity, loadingDialog);
        loadingDialog.show();

        final OperationSpan span = CreationAnalytics.startSpan("save", "total", EditorActivity.getEditorId(activity),
                Collections.singletonMap("format", "project"));
        // Read now, before the copy starts, so the callback runs the action that was set at click
        // time.
        final Runnable onSaved = EditorActivity.getOnSaved(activity);

        // a null reason means the save succeeded
        target.file.setCopyAndDeleteOnExitWithResult(reason -> {
            String result = reason;
            if (reason == null) {
                span.finish("success");
                onSaved.run();
            } else {
                span.finishWithReason("failure",result);
            }

            ThreadPools.postOnMain(new SaveFinishRunnable(this, result, loadingDialog, target));
        });
    }
}
