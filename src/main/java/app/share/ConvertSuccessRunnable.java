/*
 * Posted to the main thread after a conversion succeeds. It dismisses the dialog and passes the
 * gif path to the callback with extension "gif".
 */
package app.share;

public class ConvertSuccessRunnable implements Runnable {
    public final GifConvertTask task;
    public ConvertSuccessRunnable(GifConvertTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.dialog.dismiss();
        task.callback.onDownloaded(task.key, task.gifPath, "gif");
    }
}
