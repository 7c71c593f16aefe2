package app.cache2;

import android.graphics.Bitmap;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.nostra13.universalimageloader.cache.memory.BaseMemoryCache;
import cache.Entry;

public class BitmapCache extends BaseMemoryCache {
    public final Map<String, Entry> map;
    public int currentSize = 0;

    public final int maxSize;

    public boolean enabled = true;

    /**
     * @param maxSize Maximum sum of the sizes of the Bitmaps in the cache.
     */
    public BitmapCache(int maxSize) {
        // Access-ordered LinkedHashMap: every get moves the key to the end, so the first iterated
        // entry is the least recently used one removed by removeEldest.
        map = Collections.synchronizedMap(
                new LinkedHashMap<String, Entry>(10, 1.1f, true));
        this.maxSize = maxSize;
    }

    @Override
    public synchronized void clear() {
        map.clear();
        super.clear();
    }

    @Override
    public Reference<Bitmap> createReference(final Bitmap value) {
        return new WeakReference<Bitmap>(value);
    }

    /**
     * Returns the Bitmap stored in the cache corresponding to the key specified.  If no Bitmap is
     * cached for this key, we return null.  This indicates a cache miss.
     */
    @Override
    public synchronized Bitmap get(String key) {
        if (!enabled) {
            return null;
        }
        // touches the entry so it moves to the end of the access order
        map.get(key);
        return super.get(key);
    }

    /**
     * Puts the specified Bitmap into the cache, evicting the eldest entries when the size limit is reached.
     */
    @Override
    public synchronized boolean put(String key, Bitmap bitmap) {
        if (!enabled) {
            return false;
        }
        if (bitmap.isRecycled()) {
            return false;
        }
        // Nothing is tracked here when the base cache refuses the bitmap.
        if (super.put(key, bitmap) == false) {
            return false;
        }
        Entry oldEntry = map.get(key);
        // Re-putting the same bitmap under its key changes no size, so the count is left alone.
        if (oldEntry != null && oldEntry.bitmap == bitmap) {
            return true;
        }
        int size = sizeOf(bitmap);
        int oldSize = 0;
        if (oldEntry != null) {
            // For a replaced entry only the size difference is added; e.g. old 400, new 1000 adds
            // 600.
            oldSize = size - oldEntry.size;
        }
        else {
            oldSize = size;
        }
        
        // Crossing the limit evicts down to half of maxSize, not just under it, so the next puts
        // do not evict again at once.
        if (currentSize + oldSize >= maxSize) {
            int limit = maxSize / 2 ;
            while (true) {
                Entry tmp = removeEldest();
                if (tmp == null) {
                    // An empty map means nothing is tracked, so the count resets to zero.
                    currentSize = 0;
                    oldSize = size;
                    break;
                }
                // If the replaced entry itself is evicted, its old size has left currentSize, so
                // the full new size must be added.
                if (tmp == oldEntry) {
                    oldSize = size;
                }
                currentSize -= tmp.size;
                if (currentSize + oldSize <= limit) {
                    break;
                }
            }
        }
            
        currentSize += oldSize;
        map.put(key, new Entry(bitmap, size));
        return true;
    }

    /**
     * Removes the Bitmap from the cache.
     */
    @Override
    public synchronized Bitmap remove(String key) {
        Entry removed = map.remove(key);
        if (removed != null) {
            currentSize -= removed.size;
        }
        return super.remove(key);
    }

    /**
     * Returns the size of the specified Bitmap.
     */
    public int sizeOf(Bitmap bitmap) {
        // Bytes per row times rows; e.g. 100 px wide ARGB_8888 is 400 bytes per row, times 50 rows
        // is 20000.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Removes the eldest item from the cache.
     */
    public Entry removeEldest() {
        // Locks the synchronized map itself, since iterating it needs that lock held.
        synchronized (map) {
            final Iterator<Map.Entry<String, Entry>> iterator = map.entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<String, Entry> removed = iterator.next();
                Entry r = removed.getValue();
                iterator.remove();
                return r;
            }
            return null;
        }
    }
}
