/*
 * Reports a cache as within its limit while the passed cached value is at most maxSize; the file
 * and count arguments play no part.
 */
package app.cache3;

import java.io.File;

/** Limits the cache to a maximum size */
public class MaxSizeLimiter extends AttributeBinding {

    public final long maxSize;

    public MaxSizeLimiter(long maxSize) {
        // A zero or negative maximum is rejected here.
        if (maxSize <= 0) throw new IllegalArgumentException("Max size must be positive number!");
        this.maxSize = maxSize;
    }

    @Override public boolean isWithinLimit(File file, long cachedValue, int count) {
        return cachedValue <= maxSize;
    }
}
