package limitedcache;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.File;
import java.io.IOException;

import disk.DiskCache;

/**
 * Disk cache of decoded images bounded in total size and in file count: the least recently used
 * files go first (Universal Image Loader's LruDiskCache underneath).
 */
public class LimitedDiskCache implements DiskCache {
    private final LruDiskCache cache;

    public LimitedDiskCache(File cacheDir, File reserveCacheDir, FileNameGenerator generator,
                            long maxSize, int maxFileCount) throws IOException {
        cache = new LruDiskCache(cacheDir, reserveCacheDir, generator, maxSize, maxFileCount);
    }

    @Override
    public File get(String imageUri) {
        return cache.get(imageUri);
    }

    @Override
    public boolean put(String imageUri, Bitmap bitmap) throws IOException {
        return cache.save(imageUri, bitmap);
    }

    @Override
    public boolean remove(String imageUri) {
        return cache.remove(imageUri);
    }
}
