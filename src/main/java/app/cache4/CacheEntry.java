/*
 * Holds the metadata for one cache item: identity strings, timestamps, hit count, pixel
 * dimensions, an array of sizes and a sorted Integer-to-Integer index. lastAccessTime, hits and
 * sizes are not final so they can change after creation. The constructor keeps the given array and
 * map by reference, without copying them.
 */
package app.cache4;

import androidx.annotation.NonNull;

import java.util.TreeMap;

public class CacheEntry {
    @NonNull
    public final String tag;
    @NonNull
    public final String label;
    public final long createdTime;
    public long lastAccessTime;

    public int hits;
    public final int width;
    public final int height;
    @NonNull
    public int[] sizes;
    @NonNull
    public final TreeMap<Integer, Integer> sizeIndex;

    public CacheEntry(@NonNull String tag, @NonNull String label,
                      long createdTime, long lastAccessTime,
                      int hits, int width, int height,
                      @NonNull int[] sizes, @NonNull TreeMap<Integer, Integer> sizeIndex) {
        this.tag = tag;
        this.label = label;
        this.createdTime = createdTime;
        this.lastAccessTime = lastAccessTime;
        this.hits = hits;

        this.width = width;
        this.height = height;
        this.sizes = sizes;
        this.sizeIndex = sizeIndex;
    }
}
