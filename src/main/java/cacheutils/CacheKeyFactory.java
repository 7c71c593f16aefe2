package cacheutils;

import imaging.Dimensions;

/**
 * Memory cache keys for decoded images: the same source decoded at another size is another entry.
 * For example "a.png" at 240x240 gives "a.png_240x240".
 */
public final class CacheKeyFactory {
    private CacheKeyFactory() {
    }

    public static String generateKey(String uri, Dimensions size) {
        return uri + "_" + size.getWidth() + "x" + size.getHeight();
    }

    public static String createKey(String uri, Dimensions size) {
        return generateKey(uri, size);
    }
}
