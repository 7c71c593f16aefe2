/*
 * Posted to the main thread when a gif conversion throws. It dismisses the task's dialog and
 * reports the exception message under the task key.
 */
package app.share;

public class ConvertErrorRunnable implements  Runnable{
    public final GifConvertTask task;
    public final Exception error;

    public ConvertErrorRunnable(GifConvertTask task, Exception error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public void run() {
        task.dialog.dismiss();
        task.callback.onDownloadFailed(task.key,error.getMessage());;
    }
}
