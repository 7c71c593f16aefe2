/*
 * A FileCache that adds no size checks or eviction and takes all three constructor arguments
 * explicitly.
 */
package bitmap.cache;

import java.io.File;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

public class UnlimitedDiskCache extends FileCache {
    public UnlimitedDiskCache(File cacheDir, File reserveCacheDir,
                              FileNameGenerator fileNameGenerator) {
        super(cacheDir, reserveCacheDir, fileNameGenerator);
    }
}
