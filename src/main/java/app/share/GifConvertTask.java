/*
 * Converts a downloaded webp file into a gif on a worker thread and reports the outcome on the
 * main thread. run calls MyImageManage.convertWebpToGif and then posts one of three runnables: one
 * for success, one for a false result and one for a thrown exception. Each of them dismisses the
 * shared progress dialog and notifies the callback under key.
 */
package app.share;

import android.content.Context;

import com.elrirel.mode.MyImageManage;

import java.io.File;

import app.share2.ProgressDialogFragment;

import app.util2.ThreadPools;

public class GifConvertTask implements Runnable {
    public final String webpPath;
    public final String gifPath;
    public final Context context;
    public final ProgressDialogFragment dialog;
    public final ShareManage.ShareCallback callback;
    public final String key;



    public GifConvertTask(String webpPath, String gifPath , Context context, ProgressDialogFragment dialog,
                          ShareManage.ShareCallback callback,String key) {
        this.webpPath = webpPath;
        this.gifPath = gifPath;
        this.context = context;
        this.dialog = dialog;
        this.callback = callback;
        this.key = key;
    }



    @Override
    public void run() {
        try {
            // handleDownloadedEmoji submits this task to the worker pool. All dialog and callback
            // work is left to the posted runnables.
            boolean bret = MyImageManage.getInstance().convertWebpToGif(webpPath,gifPath,context);
            if(bret){
                ThreadPools.postOnMain(new ConvertSuccessRunnable(this));
            }else {
                // Remove the partial gif at once.
                new File(gifPath).delete();
                ThreadPools.postOnMain(new ConvertFailRunnable(this));
            }
        }catch (Exception e){
            e.printStackTrace();
            ThreadPools.postOnMain(new ConvertErrorRunnable(this,e));
        }
    }

}
