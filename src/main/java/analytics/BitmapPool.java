/*
 * Hands out mutable ARGB_8888 and RGB_565 bitmaps. It reuses a pooled bitmap of the exact size and
 * config before creating a new one, and takes bitmaps back through release or returnToPool. All
 * state is static and shared: pooledBitmaps holds reusable bitmaps newest first, pooledBytes
 * tracks their byte total against maxPoolBytes, and allocatedBitmaps records each bitmap this
 * class created so that only those can be pooled. When both locks are held, pooledBitmaps is
 * always taken before allocatedBitmaps. When poolEnabled is false, each obtain call creates a new
 * bitmap and returned bitmaps are ignored.
 */
package analytics;

import android.graphics.Bitmap;

import app.async.Predicate;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A pool for reusing mutable bitmaps.
 */
public class BitmapPool {
    public static Bitmap placeholderArgb = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    public static Bitmap placeholderRgb565 = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    public static int counter=0;
    /**
     * Pooling is off whenever AppUtils.isMarshmallow() returns true; the value is computed once
     * when the class loads.
     */
    public static boolean poolEnabled = !AppUtils.isMarshmallow();
    /**
     * Reusable bitmaps with the newest at index 0; every access is synchronized on this list.
     */
    public static List<Bitmap> pooledBitmaps = new ArrayList<>(6);
    /**
     * Sum of getAllocationByteCount over pooled bitmaps, clamped back to zero whenever an update
     * would make it negative.
     */
    public static long pooledBytes = 0L;
    /**
     * A limit of 10 MiB; reaching it when a bitmap is returned makes returnToPool evict the oldest
     * entries.
     */
    public static long maxPoolBytes=10*1024*1024;
    /**
     * Bitmaps created by this class, held with weak keys so an entry disappears once its bitmap is
     * otherwise unreachable; returnToPool refuses any bitmap not found here.
     */
    public static Set<Bitmap> allocatedBitmaps= Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());
    /**
     * Scratch list that obtainArgb8888 reuses to collect recycled pool entries; it is only touched
     * while the pooledBitmaps lock is held.
     */
    public static List<Bitmap> recycledBitmaps = new ArrayList<>();

    /**
     * Returns an ARGB_8888 bitmap of the given size, reused from the pool when possible.
     *
     * @param width  The bitmap width.
     * @param height The bitmap height.
     */

    public static Bitmap obtainBitmap(int width, int height) {
        return BitmapPool.obtainArgb8888(width, height);
    }

    public static void clearPool() {
        synchronized (pooledBitmaps) {
            pooledBitmaps.clear();
        }
    }

    public static Bitmap obtainArgb8888(int width, int height) {
        // Returns null only when both sides are at least 8192; one oversized side on its own still
        // goes through.
        if (width >= 8192 && height >= 8192) {
            AppLogger.error("MyBitmapCache", "try to alloc very large bitmap,w:%d,h:%d,so return directly",width, height);
            return null;
        }

        // Bitmap.createBitmap rejects zero sizes, so each zero side becomes 4 here; for example,
        // 0x300 is served as 4x300.
        if(width == 0 ||height == 0){
            if(width == 0) {
                width = 4;//不能宽高都为0
            }
            if(height == 0)height=4;

        }
        if (poolEnabled) {
            synchronized (pooledBitmaps) {
                // Cleared first because the list is static and still holds the previous call's
                // entries.
                recycledBitmaps.clear();
                try {
                    int index=0;
                    for (Bitmap bitmap : pooledBitmaps) {
                        // Recycled entries can't be reused, so they are gathered here and purged
                        // in the finally block.
                        if(bitmap.isRecycled()){
                            recycledBitmaps.add(bitmap);
                            index++;
                            continue;
                        }
                        // Only an exact match on width, height, config and mutability is reused; a
                        // larger bitmap is never cut down to fit.
                        if (bitmap.getWidth() == width && bitmap.getHeight() == height
                                && bitmap.getConfig() == Bitmap.Config.ARGB_8888
                                && bitmap.isMutable()) {
                            // The return right after this removal keeps the for-each iterator from
                            // advancing over the changed list; continuing the loop after removing
                            // would throw ConcurrentModificationException.
                            pooledBitmaps.remove(index);
                            // Clears the reused pixels to transparent black so the caller gets a
                            // blank bitmap, as with a new one.
                            bitmap.eraseColor(0);
                            if ((pooledBytes -= bitmap.getAllocationByteCount())<0)
                                pooledBytes=0L;
                            return bitmap;
                        }
                        index++;
                    }
                } finally {
                    //free recycled list
                    if(recycledBitmaps.size()>0){
                        synchronized (allocatedBitmaps) {
                            for(Bitmap bitmap:recycledBitmaps)
                                allocatedBitmaps.remove(bitmap);
                        }
                        ListUtils.removeWhere(pooledBitmaps,new Predicate<Boolean, Bitmap>() {
                            @Override
                            public Boolean Func1(Bitmap bitmap) {
                                return recycledBitmaps.contains(bitmap);
                            }
                        });
                    }
                }
            }
        }
        // Reached when pooling is off or no entry matched; the new bitmap is registered so that it
        // can later be returned to the pool.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        synchronized (allocatedBitmaps){
            allocatedBitmaps.add(bitmap);
        }
        return bitmap;
    }
    public static Bitmap obtainRgb565(int width, int height) {
        // 检查尺寸合理性
        if (width >= 8192 && height >= 8192) {
            AppLogger.error("MyBitmapCache", "try to alloc very large bitmap,w:%d,h:%d,so return directly",width, height);
            return null;
        }
        // Zero sides become 20 here, not the 4 used for ARGB_8888 bitmaps.
        if(width == 0 ||height == 0){
            if(width == 0) {
                width = 20;//不能宽高都为0
            }
            if(height == 0)height=20;
        }
        if (poolEnabled) {
            synchronized (pooledBitmaps) {
                int index = 0;
                for (Bitmap bitmap : pooledBitmaps) {
                    // Unlike the ARGB_8888 path, this match ignores mutability and leaves recycled
                    // entries in the pool.
                    if (!bitmap.isRecycled()
                            && bitmap.getWidth() == width
                            && bitmap.getHeight() == height
                            && bitmap.getConfig() == Bitmap.Config.RGB_565) {

                        pooledBitmaps.remove(index);
                        bitmap.eraseColor(0);

                        // 更新内存统计
                        if ((pooledBytes -= bitmap.getAllocationByteCount()) < 0)
                            pooledBytes = 0L;

                        return bitmap;
                    }
                    index++;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        synchronized (allocatedBitmaps) {
            allocatedBitmaps.add(bitmap);
        }
        return bitmap;
    }
    /**
     * Return the bitmap in memory cache. The bitmap will be reused for other pictures if needed.
     * @param bitmap The given bitmap to reuse.
     */
    public static void release(Bitmap bitmap){
        BitmapPool.returnToPool(bitmap);
    }

    public static void preallocate(int width,int height){

    }
    public static void returnToPool(Bitmap bitmap) {
        try {
            // A bitmap that is null, immutable, recycled or not created by this class is ignored,
            // and so is every bitmap while pooling is off.
            if (bitmap != null
                    && bitmap.isMutable()
                    && !bitmap.isRecycled()
                    && poolEnabled) {
                synchronized (allocatedBitmaps){
                    if(!allocatedBitmaps.contains(bitmap))
                        return;
                }
                synchronized (pooledBitmaps) {
                    if(pooledBytes<0L)pooledBytes=0L;
                    long allocatedBytes = bitmap.getAllocationByteCount();
                    // Eviction walks from the oldest end until the freed bytes cover the incoming
                    // bitmap. For example, with the pool at 9 MiB, returning a 4 MiB bitmap makes
                    // 13 MiB. Dropping a 3 MiB entry leaves 1 MiB still owed, and dropping a 2 MiB
                    // entry ends the loop at 8 MiB, which already includes the new bitmap.
                    if ((pooledBytes += allocatedBytes) >= maxPoolBytes) {
                        for (int i = pooledBitmaps.size() - 1; i >= 0; --i) {
                            Bitmap recycled = pooledBitmaps.remove(i);
                            synchronized (allocatedBitmaps) {
                                // Evicted bitmaps leave allocatedBitmaps as well, so they can
                                // never be returned to the pool again.
                                allocatedBitmaps.remove(recycled);
                            }
                            if (!recycled.isRecycled()) {
                                long byteSize = recycled.getAllocationByteCount();
                                allocatedBytes -= byteSize;
                                pooledBytes -= byteSize;
                                if (allocatedBytes <= 0L) break;
                            }
                        }
                    }
                    // Added at the front so that the eviction loop, which starts at the end,
                    // removes the oldest entries first.
                    pooledBitmaps.add(0, bitmap);
                }
            }
        }
        catch (Exception e){ AppLogger.error("MyBitmapCache",e); }
    }


}
