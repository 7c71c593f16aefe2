/*
 * Posted to the main thread when conversion returns false. It dismisses the task's dialog and
 * reports a fixed failure message for the task key.
 */
package app.share;

public class ConvertFailRunnable implements  Runnable{
    public final GifConvertTask task;

    public ConvertFailRunnable(GifConvertTask gifConvertTask) {
        this.task = gifConvertTask;
    }

    @Override
    public void run() {
        task.dialog.dismiss();
        task.callback.onDownloadFailed(task.key, "Failed to convert to gif");
    }
}
