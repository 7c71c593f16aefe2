/*
 * Turns image-loader events into the task's ResultCallback: a finished load passes its drawable, a
 * failure passes null, and progress is ignored.
 */
package layout.ae.ui.special_effect;

import android.graphics.drawable.Drawable;

import com.elrirel.mode.MyImageManage;

public class PreviewLoadCallback implements MyImageManage.ImageLoadListener {

    public final PreviewLoadTask task;

    public PreviewLoadCallback(PreviewLoadTask task) {
        this.task = task;
    }

    @Override
    public void onFailed(String uri, Exception e, Drawable target) {
        task.callback.onResult(null, task.item);
    }

    @Override
    public void onProgress(String uri, float total) {
    }

    @Override
    public void onFinish(String uri, String typeTag, Drawable target) {
        task.callback.onResult(target, task.item);
    }
}
