/*
 * Worker-thread job that renders one thumbnail through the frame's renderBitmap at ITEM_SIZE
 * square. It hands the result to BitmapSetTask on the main thread only if the holder still shows
 * the same position.
 */
package layout.common;

import android.graphics.Bitmap;

import app.util2.ThreadPools;

class BitmapLoadTask implements Runnable {
    final BaseAddDeleteUIFrame frame;
    final Object item;
    final BaseAddDeleteUIFrame.ItemViewHolder holder;
    final int position;

    public BitmapLoadTask(BaseAddDeleteUIFrame frame, Object item, BaseAddDeleteUIFrame.ItemViewHolder holder, int position) {
        this.frame = frame;
        this.item = item;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void run() {
        Bitmap bitmap = frame.renderBitmap(BaseAddDeleteUIFrame.ITEM_SIZE, BaseAddDeleteUIFrame.ITEM_SIZE, item);
        // A recycled holder now bound elsewhere would otherwise get the wrong image.
        if (holder.boundPosition == position) {
            ThreadPools.postOnMain(new BitmapSetTask(this, bitmap));
        }
    }
}
