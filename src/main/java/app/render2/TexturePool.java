/*
 * Keeps released textures for reuse, capped at 16 entries and maxBytes, counting 4 bytes per
 * pixel. take removes the first entry with exactly matching dimensions or returns null; recycle
 * pools a texture after evicting oldest entries through the releaser; drain releases them all.
 */
package app.render2;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.function.Consumer;

public final class TexturePool<V> {
    private static final int MAX_POOLED_TEXTURES = 16;

    public final ArrayDeque<PooledTexture<V>> pool = new ArrayDeque<>();
    public final Consumer<V> releaser;
    public final long maxBytes;
    public long pooledBytes;

    public TexturePool(long maxBytes, Consumer<V> releaser) {
        this.maxBytes = maxBytes;
        this.releaser = releaser;
    }

    public V take(int width, int height) {
        Iterator<PooledTexture<V>> iterator = pool.iterator();
        while (iterator.hasNext()) {
            PooledTexture<V> entry = iterator.next();
            if (entry.width == width && entry.height == height) {
                iterator.remove();
                pooledBytes -= entry.bytes;
                return entry.texture;
            }
        }
        return null;
    }

    public void recycle(int width, int height, V value) {
        // Non-positive sizes, or textures too large to ever fit, go straight to the releaser.
        // Example: maxBytes 4,000,000 allows 1,000,000 pixels, so 1000x1000 is pooled and
        // 1001x1000 released.
        if (width <= 0 || height <= 0 || (long) width * height > maxBytes / 4) {
            releaser.accept(value);
            return;
        }

        // A duplicate, matched by identity, would be handed to two callers, so it throws instead.
        for (PooledTexture<V> entry : pool) {
            if (entry.texture == value) {
                throw new IllegalStateException("Texture released twice");
            }
        }

        PooledTexture<V> entry = new PooledTexture<>(width, height, value);
        // The size check above ensures the new entry fits alone, so this loop stops before the
        // deque empties.
        while (pooledBytes + entry.bytes > maxBytes
            || pool.size() >= MAX_POOLED_TEXTURES) {
            PooledTexture<V> evicted = pool.removeFirst();
            pooledBytes -= evicted.bytes;
            releaser.accept(evicted.texture);
        }

        pool.addLast(entry);
        pooledBytes += entry.bytes;
    }

    public void drain() {
        while (!pool.isEmpty()) {
            PooledTexture<V> entry = pool.removeFirst();
            pooledBytes -= entry.bytes;
            releaser.accept(entry.texture);
        }
    }

    public static final class PooledTexture<V> {
        public final int width;
        public final int height;
        public final long bytes;
        public final V texture;

        public PooledTexture(int width, int height, V texture) {
            this.width = width;
            this.height = height;
            this.bytes = (long) width * height * 4;
            this.texture = texture;
        }
    }
}
