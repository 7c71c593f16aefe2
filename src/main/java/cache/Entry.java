package cache;

import android.graphics.Bitmap;

/** A bitmap held by the size-bounded memory cache, with the bytes it counts for. */
public class Entry {
    public final Bitmap bitmap;
    public final int size;

    public Entry(Bitmap bitmap, int size) {
        this.bitmap = bitmap;
        this.size = size;
    }
}
