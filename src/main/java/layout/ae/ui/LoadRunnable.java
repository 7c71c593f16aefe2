/*
 * Applies a loaded workspace to the editor. Inside a batch on the edit view, it applies the
 * composition mode. When the workspace needs an update to WorkSpaceState.kVersion, it also
 * migrates the view and upgrades the workspace. It then applies the loaded composition and
 * finishes its loading. 500 ms later, on the main thread, it sets the duration, finishes the
 * workspace load and notifies the editor, provided the editor is still alive.
 */
package layout.ae.ui;

import com.airbnb.lottie.LottieComposition;

import app.util2.ThreadPools;

import layout.ae.persist.WorkSpaceState;

public class LoadRunnable implements Runnable {

    public final LoadListener listener;

    public LoadRunnable(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            listener.activity.videoEditView.beginBatch();

            try {
                listener.activity.videoEditView.onStateLoaded(listener.activity.workSpace.compositionMode);

                if (listener.activity.workSpace.needUpdate()) {
                    // The view is migrated before upgradeFrom runs, so both calls read version()
                    // before the workspace is upgraded.
                    listener.activity.videoEditView.migrateVersion(listener.activity.workSpace.version(), WorkSpaceState.kVersion);
                    listener.activity.workSpace.upgradeFrom(listener.activity.workSpace.version(), WorkSpaceState.kVersion);
                }
            } finally {
                // endBatch is in finally so that a failed migration cannot leave the view inside a
                // batch.
                listener.activity.videoEditView.endBatch();
            }

            listener.activity.applyLoadedComposition();

            LottieComposition composition=listener.activity.videoEditView.getComposition();
            composition.finishLoading();

            ThreadPools.postOnMainWithDelay(() -> {
                if (EditorActivity.isReleased(listener.activity) || !listener.activity.isAdded()) {
                    return;
                }

                try {
                    listener.activity.applyDuration(listener.activity.videoEditView.getComposition().getWidth());
                    listener.activity.workSpace.finishLoading();

                    EditorActivity.notifyLoaded(listener.activity);
                } catch (Exception e) {
                    listener.activity.showError(e);
                }
            }, 500);
        } catch (Exception e) {
            listener.activity.showError(e);
        } finally {
            // The loading dialog closes on success or failure, before the delayed step has run.
            listener.dialog.dismiss();
        }
    }
}
