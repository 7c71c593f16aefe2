/*
 * Posted to the main thread when handling a finished download throws. It dismisses the dialog and
 * reports the exception message under the callback's image URL, not its download URL.
 */
package app.share;

public class DownloadErrorRunnable implements Runnable {
    public final EmojiDownloadCallback task;
    public final Exception error;

    public DownloadErrorRunnable(EmojiDownloadCallback task, Exception error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public void run(){
        task.dialog.dismiss();
        task.callback.onDownloadFailed(task.imageUrl,error.getMessage());
    }

}
