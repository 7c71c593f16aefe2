package cacheutils;

import android.content.Context;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * Where the image disk caches keep their files: the app's cache directory (external when it can be
 * written, else internal), and for size-limited caches a subfolder of it of their own.
 */
public final class CacheDirs {
    private CacheDirs() {
    }

    public static File getCacheDirectory(Context context) {
        return StorageUtils.getCacheDirectory(context);
    }

    public static File getDefaultCacheDir(Context context) {
        return StorageUtils.getCacheDirectory(context);
    }

    public static File getLimitedCacheDir(Context context) {
        return StorageUtils.getIndividualCacheDirectory(context);
    }
}
