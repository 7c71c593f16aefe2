/*
 * Main-thread step that puts a rendered thumbnail into the holder's image view.
 */
package layout.common;

import android.graphics.Bitmap;

class BitmapSetTask implements Runnable {
    private final BitmapLoadTask loadTask;
    private final Bitmap bitmap;

    public BitmapSetTask(BitmapLoadTask loadTask, Bitmap bitmap) {
        this.loadTask = loadTask;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // This is checked again because the holder can be rebound between the post and this run.
        if (loadTask.holder.boundPosition == loadTask.position) {
            loadTask.holder.imageView.setImageBitmap(bitmap);
        }
    }
}
