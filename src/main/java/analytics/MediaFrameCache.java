/*
 * Loads and caches bitmaps of still images, GIF frames and video frames, keyed by source, frame
 * index and target dimensions. Each lookup tries the memory cache, then a disk-cache file, then
 * the source itself, each decoded through MediaCodecFactory. Decoded results go back into the
 * memory cache, while the disk cache is written only through putFrame. Both caches are created
 * lazily by initCaches on first access, using the application from MakerHub. The static frame,
 * large and thumbnail sizes are shared by all callers, and changing frameSpec changes the keys
 * that later frame loads and removals use.
 */
package analytics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import app.async.BitmapCallback;
import app.cache2.BitmapCache;
import app.config.MakerHub;
import app.encode.VideoGrabber;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.ThreadPools;

import com.facebook.common.internal.Preconditions;
import com.elrirel.data.MySize;
import com.elrirel.utils.FileUtils;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import disk.DiskCache;
import bitmap.cache.UnlimitedDiskCache;
import limitedcache.LimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import defaults.NameGenerators;
import imaging.Dimensions;
import cacheutils.CacheDirs;
import cacheutils.CacheKeyFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class MediaFrameCache {

    private static final String TAG = "MyMediaFrameCache";

    /**
     * Created on first use by initCaches, reached through getDiskCache; loadFromDisk skips it when
     * diskDisabled is set, but putFrame and the remove methods do not check that flag.
     */
    public DiskCache diskCache;
    /**
     * Created on first use by initCaches; code should go through getMemoryCache so that a null
     * field is filled before use.
     */
    public BitmapCache memoryCache;
    public static Dimensions largeSpec;
    public static Dimensions thumbSpec;

    public static MySize largeSize;
    /**
     * Thumbnail bound of 240x240; it is initialised before the static block below, which reads it
     * to build thumbSpec.
     */
    public static MySize thumbSize = new MySize(240, 240);

    static {
        // lowMemoryMode, frameSize, frameSpec and frameSizeLimit are declared later without
        // initialisers, so the values this call assigns are not reset when class initialisation
        // reaches those declarations.
        setLowMemoryMode(false);
        thumbSpec = new Dimensions(thumbSize);
    }

    /**
     * Frame 0 of the source at thumbSpec, through the same memory, disk and source path as
     * loadFrame.
     */
    public Bitmap getThumbnail(String str) {
        return getThumbnailAt(str, 0);
    }

    public Bitmap getThumbnailAt(String resid, long fidx) {
        return loadFrame(resid, fidx, thumbSpec);
    }

    public static MySize getThumbSize()
    {
        return thumbSize;
    }

    /**
     * The callback runs on the main thread, or receives null if the background load throws.
     */
    public void loadThumbAsync(String resid, long ts, BitmapCallback<Bitmap> callback) {
        loadAsync(resid, ts, thumbSpec, callback, null);
    }

    /**
     * When set, memoryDisabled makes the load methods neither read from nor write to the memory
     * cache, but putFrame and the remove methods still use it.
     */
    public boolean diskDisabled = false;
    public boolean memoryDisabled = false;

    public PerfTracker cacheTag = new PerfTracker("bitmapcache");

    public int loadCount = 0;

    /**
     * Each construction rewrites the static largeSize and largeSpec to 600x600, and the static
     * instance below does this once during class initialisation.
     */
    public MediaFrameCache() {
        largeSize = new MySize(600, 600);
        largeSpec = new Dimensions(largeSize);
    }

    public static MediaFrameCache instance = new MediaFrameCache();

    /**
     * Boxed so that null can mean the mode was never set; that lets the first call to
     * setLowMemoryMode(false) run instead of returning early.
     */
    public static Boolean lowMemoryMode;

    /**
     * 根据设备是否运行在低内存环境,设置帧尺寸上限
     *
     * @param lowMemory
     */
    public static void setLowMemoryMode(boolean lowMemory) {
        // Repeating the current mode returns at once, so frameSize and frameSpec, which
        // initFrameSize may have narrowed, are left as they are.
        if (lowMemoryMode != null && lowMemoryMode == lowMemory) {
            return;
        }
        lowMemoryMode = lowMemory;
        // Four limits result: 4096 on a high-performance device in normal mode, 2048 on other
        // devices in normal mode, 2048 on a high-performance device in low-memory mode, and 1024
        // otherwise.
        if (!lowMemory) {
            if (AppUtils.isHighPerformanceDevice()) {
                frameSize = new MySize(4096, 4096);
                frameSizeLimit = 4096;
            } else {
                frameSize = new MySize(2048, 2048);
                frameSizeLimit = 2048;
            }
            frameSpec = new Dimensions(frameSize);
        } else {
            if (AppUtils.isHighPerformanceDevice()) {
                frameSize = new MySize(2048, 2048);
                frameSizeLimit = 2048;
            } else {
                frameSize = new MySize(1024, 1024);
                frameSizeLimit = 1024;
            }
            frameSpec = new Dimensions(frameSize);
        }
    }

    // 无scheme的本地路径补上file://前缀
    public static String normalizeUri(String uri) {
        return ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.UNKNOWN && uri.contains("/")
                ? ImageDownloader.Scheme.FILE.wrap(uri) : uri;
    }

    public static MediaFrameCache getInstance() {
        return instance;
    }

    /** Frame rate and picture size of a video file. */
    public static class VideoInfo {
        public final float fps;
        public final MySize size;

        public VideoInfo(float fps, MySize size) {
            this.fps = fps;
            this.size = size;
        }
    }

    /** Reads frame rate and size from the file; null when it can't be opened as a video. */
    public VideoInfo getVideoInfo(String path) {
        VideoGrabber grabber = null;
        try {
            grabber = new VideoGrabber(path);
            return new VideoInfo(grabber.getFrameRate(), grabber.getVideoSize());
        } catch (Exception e) {
            AppLogger.error("MediaFrameCache", e);
            return null;
        } finally {
            if (grabber != null) {
                grabber.release();
            }
        }
    }

    public static String buildFrameKey(String resid, long idx) {
        return !resid.startsWith("gifframe_frame_resid_")
                ? String.format("%s%s%s%d", "gifframe_frame_resid_", normalizeUri(resid), "_index_", idx) : resid;
    }

    /**
     * 按指定尺寸加载图片
     *
     * @param str
     * @param x
     * @param y
     * @return
     */
    public Bitmap getScaledImage(String str, int x, int y) {
        // Memory is checked first, then the file is decoded with sampling, and the disk cache is
        // skipped.
        return loadImage(str, new Dimensions(x, y));
    }
    public Bitmap getLargeImage(String str) {
        return loadLarge(str, 0);
    }

    /**
     * 按指定尺寸加载第0帧
     *
     * @param resid
     * @param x
     * @param y
     * @return
     */
    public Bitmap getScaledFrame(String resid, int x, int y) {
        // Always frame 0; the spec is part of the key, so each distinct x and y gives a separate
        // cache entry.
        return loadFrame(resid, 0, new Dimensions(x, y));
    }

    public static MySize frameSize;
    public static Dimensions frameSpec;

    public static MySize getFrameSize() {
        return frameSize;
    }

    public static MySize getLargeSize()
    {
        return largeSize;
    }

    /**
     * Written by setLowMemoryMode and read by initFrameSize and getImageInfo as the bound for both
     * width and height.
     */
    public static int frameSizeLimit;

    /**
     * The bitmap is shrunk to fit within frameSizeLimit on each side, then each odd side is
     * rounded up by one; a fitted 1023x767 becomes 1024x768. frameSize and fitInside are the same
     * object, so the increments change frameSize before frameSpec is rebuilt.
     */
    public static void initFrameSize(MySize size) {
        MySize fitInside = BitmapUtils.fitInside(size, frameSizeLimit, frameSizeLimit);
        frameSize = fitInside;
        if (frameSize.width % 2 != 0) {
            fitInside.width++;
        }
        if (frameSize.height % 2 != 0) {
            fitInside.height++;
        }
        frameSpec = new Dimensions(frameSize);
    }

    public Bitmap loadImage(String resid, Dimensions spec) {
        try {
            // This is the same key loadFrame builds for frame 0 at the same spec, so either method
            // can return a bitmap the other cached.
            String key = CacheKeyFactory.generateKey(buildFrameKey(resid, 0), spec);
            Bitmap bitmap = null;
            if (!memoryDisabled) {
                bitmap = getMemoryCache().get(key);
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }

            // The resid goes to the decoder without normalizeUri, while the key above uses the
            // normalised form.
            bitmap = BitmapUtils.decodeFileSampled(resid, spec.getWidth(), spec.getHeight());
            if (bitmap != null) {
                if (!memoryDisabled) {
                    getMemoryCache().put(key, bitmap);
                }
            }
            return bitmap;
        } catch (Exception e) {
            AppLogger.error(TAG, "failed to load bitmap :%s", resid);
            AppLogger.error(TAG, e);
            return null;
        }
    }

    /**
     * The key passed in is already the full cache key. A missing, absent or unreadable file gives
     * null, which sends the caller on to decode the original source.
     */
    public Bitmap loadFromDisk(String key, Dimensions spec) {
        if (diskDisabled) {
            return null;
        }
        File diskImageFile = getDiskCache().get(key);
        if (diskImageFile == null || (!diskImageFile.exists()) || (!diskImageFile.canRead())) {
            return null;
        }
        String path = diskImageFile.getAbsolutePath();
        MediaItem source = null;
        try {
            // The cached file is opened as a media source and its first thumbnail is taken at the
            // spec size. Afterwards the source is returned to the factory under the file's path
            // rather than recycled.
            source = MediaCodecFactory.createSource(path);
            Bitmap bmp = source.getThumbnail(0, spec.toSize());
            return bmp;
        } catch (Exception e) {
            AppLogger.error(TAG, e);
            return null;
        } finally {
            if (source != null) {
                MediaCodecFactory.cacheSource(path, source);
            }
        }
    }

    /**
     * Serialises decoding of the same GIF; other sources go straight to loadInternal without a
     * lock.
     */
    public Bitmap loadFrameLocked( String resid, long idx, Dimensions spec ){
        if ( resid == null )
            return null;
        String normalized = normalizeUri(resid);
        String resid2 = FileUtils.stripAeExt(normalized);
        // regionMatches returns false for a negative offset, so a string shorter than four
        // characters counts as not a GIF instead of throwing.
        boolean isGif = resid2.regionMatches(true, resid2.length()-4, ".gif", 0, 4);
        if( isGif ){
            // 同一个gif的解码按资源分段加锁
            int hash = normalized.hashCode();
            // Folding the high bits into the low ones lets them affect the slot choice, since only
            // the low six bits are kept.
            hash ^= hash >>> 16;
            // Subtraction binds tighter than &, so this is hash & 63; a negative hash still yields
            // a slot from 0 to 63. Different GIFs can share a slot and then wait on each other.
            Object lock = locks[ hash & locks.length-1 ];
            synchronized (lock) {
                return loadInternal( resid, idx, spec );
            }
        }
        return loadInternal( resid, idx, spec );
    }
    
    /**
     * The length must stay a power of two for the mask in loadFrameLocked to cover every slot.
     */
    public final static Object[] locks = new Object[64];
    static {
    	for( int i=0; i<locks.length; i++ )
    		locks[i] = new Object();
    }
    /**
     * Follows the same path as loadFrame, with two differences: the slow-disk log threshold is 500
     * ms instead of 50, and every non-null decoded frame is cached in memory.
     */
    public final Bitmap loadInternal( String resid, long idx, Dimensions spec )
    {
        try {
            String key = CacheKeyFactory.generateKey(buildFrameKey(resid, idx), spec);
            Bitmap bitmap = null;
            if (!memoryDisabled) {
                bitmap = getMemoryCache().get(key);
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
            long start = System.currentTimeMillis();
            bitmap = loadFromDisk(key, spec);
            if (bitmap != null && !bitmap.isRecycled()) {
                if (!memoryDisabled) {
                    getMemoryCache().put(key, bitmap);
                }
                long end = System.currentTimeMillis();
                if (end - start > 500) {
                    AppLogger.error(TAG, "load image from disk,timeconsumed:%d", end - start);
                }
                return bitmap;
            }

            MediaItem source = MediaCodecFactory.createSource(resid);
            if (source != null) {
                try {
                    try {
                        // If decoding throws, the source is recycled instead of being returned to
                        // the factory, and the error is logged by the catch below, leaving bitmap
                        // null.
                        bitmap = source.getFrameAt(idx, spec.toSize());
                    } catch (Exception e) {
                        source.recycle();
                        throw e;
                    }
                    // restore back.
                    MediaCodecFactory.cacheSource(resid, source);

                    if (bitmap != null) {
                        if (!memoryDisabled) {
                            // The memory cache receives the result of Bitmap.createBitmap, while
                            // the caller receives the decoded bitmap itself.
                            getMemoryCache().put(key, Bitmap.createBitmap(bitmap));
                        }
                    }
                    long end = System.currentTimeMillis();
                    return bitmap;
                } catch (Exception e) {
                    AppLogger.error(TAG, e);
                }
            }
            return bitmap;
        } catch (Exception e) {
            // Any failure in key building or cache access, including a null resid in
            // buildFrameKey, ends in null without logging.
            return null;
        }
    }

    public Bitmap loadAdaptive(String uri, long idx) {
        try {
            if (TextUtils.isEmpty(uri)) {
                return null;
            }
            uri = normalizeUri(uri);
            // The source is opened only to read its dimensions and is then handed back to the
            // factory for reuse by the loadFrame call that follows. For example, 500x400 fits
            // within 600x600 and loads at largeSpec, while 800x400 loads at frameSpec.
            MediaItem s = MediaCodecFactory.createSource(uri);
            if (s != null) {
                int w = s.getWidth();
                int h = s.getHeight();
                MediaCodecFactory.cacheSource(uri, s);
                // Sources that fit within largeSize are loaded at largeSpec. Larger sources, or any
                // failure to open one, fall back to frameSpec.
                if (!(w > largeSize.width || h > largeSize.height)) {
                    return loadFrame(uri, idx, largeSpec);
                }
            }
        } catch (Exception e) {

        }
        return loadFrame(uri, idx, frameSpec);
    }

    /**
     * The key comes from the URI's encoded path at frame 0, so a content URI and a file path with
     * the same path string share memory entries.
     */
    public Bitmap loadFromUri(Uri uri, Dimensions spec) {
        String resid = uri.getEncodedPath();
        try {
            String key = CacheKeyFactory.generateKey(buildFrameKey(resid, 0), spec);
            Bitmap bitmap = null;
            if (!memoryDisabled) {
                bitmap = getMemoryCache().get(key);
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
            // The stream from the current activity's content resolver is closed by
            // try-with-resources once it has been decoded. Any exception, including a failure to
            // open the stream, is logged and gives null.
            try (InputStream resolver = MakerHub.getCurrentActivity().getContentResolver().openInputStream(uri)) {
                bitmap = BitmapUtils.decodeStreamSampled(resolver, spec.getWidth(), spec.getHeight());
            }
            if (bitmap != null) {
                if (!memoryDisabled) {
                    getMemoryCache().put(key, bitmap);
                }
            }
            return bitmap;
        } catch (Exception e) {
            AppLogger.error(TAG, e);
            return null;
        }
    }

    /**
     * Loads at the fixed 600x600 largeSpec on the worker pool, with no cancel token.
     */
    public void loadLargeAsync(String resid, long idx, BitmapCallback<Bitmap> callback) {
        loadAsync(resid, idx, largeSpec, callback, null );
    }

    /**
     * 按大尺寸加载,失败且不是路径时改为自适应加载
     *
     * @param resId
     * @return
     */
    public Bitmap loadLarge(String resId, long idx) {
        try {
            // loadFrame catches its own failures and returns null. A null resId then throws at
            // contains, and the catch below turns that into null.
            Bitmap bitmap = loadFrame(resId, idx, largeSpec);
            if (bitmap != null) {
                return bitmap;
            }
            // Only non-path ids retry adaptively. loadAdaptive does not call back into loadLarge.
            if (!resId.contains("/")) {
                bitmap = loadAdaptive(resId, idx);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 依次从内存缓存、磁盘缓存和源文件加载指定帧
     *
     * @return
     */
    public Bitmap loadFrame(String resid, long idx, Dimensions spec) {
        try {
            // The key combines the frame key with the spec, so one frame cached at thumb, large
            // and frame sizes takes three entries.
            String key = CacheKeyFactory.generateKey(buildFrameKey(resid, idx), spec);
            Bitmap bitmap = null;
            if (!memoryDisabled) {
                bitmap = getMemoryCache().get(key);
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
            long start = System.currentTimeMillis();
            bitmap = loadFromDisk(key, spec);
            if (bitmap != null && !bitmap.isRecycled()) {
                if (!memoryDisabled) {
                    getMemoryCache().put(key, bitmap);
                }
                long end = System.currentTimeMillis();
                // Only loads slower than 50 ms are logged, and they are logged at error level.
                if (end - start > 50) {
                    AppLogger.error(TAG, "load image from disk,timeconsumed:%d", end - start);
                }
                return bitmap;
            }

            MediaItem source = MediaCodecFactory.createSource(resid);
            if (source != null) {
                try {
                    // Only when getOrientation() is at most 10 does a frame decoded from the
                    // source go into the memory cache; otherwise each call decodes it again.
                    boolean animated = source.getOrientation() <= 10;
                    try {
                        bitmap = source.getFrameAt(idx, spec.toSize());
                    } catch (Exception e) {
                        source.recycle();
                        throw e;
                    }
                    // The source is returned to the factory only after a successful getFrameAt; a
                    // failed source was already recycled above.
                    MediaCodecFactory.cacheSource(resid, source);
                    if (animated) {
                        if (bitmap != null) {
                            if (!memoryDisabled) {
                                getMemoryCache().put(key, Bitmap.createBitmap(bitmap));
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error(TAG, e);
                }
            }

            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With disk false and mem true, the frame goes to memory only. With disk true, it goes to the
     * disk cache only, whatever mem says. With both false, it goes to memory and then to disk.
     * overwrite is not read.
     */
    public void putFrame(String resid, long idx, Bitmap bitmap, Dimensions spec, boolean mem, boolean disk, boolean overwrite) {
        // Both checks throw IllegalStateException, so an empty resid or a negative index fails
        // loudly, while a null or recycled bitmap is only logged.
        Preconditions.checkState(!TextUtils.isEmpty(resid), "resid is null");
        Preconditions.checkState(idx >= 0, "frameIndex < 0");
        if (bitmap == null || bitmap.isRecycled()) {
            AppLogger.error(TAG, "frame is recycled or null to save,url:%s,frameIdx:%d", resid, idx);
            return;
        }

        String key = CacheKeyFactory.generateKey(buildFrameKey(resid, idx), spec);
        if (!disk) {
            getMemoryCache().put(key, bitmap);
            if (mem) {
                return;
            }
        }

        try {
            // Disk write failures are logged and swallowed, so the caller cannot tell whether the
            // frame was persisted.
            getDiskCache().put(key, bitmap);
        } catch (Exception e) {
            AppLogger.error(TAG, e);
        }
    }

    public void putFrameDefault(String resid, long idx, Bitmap bitmap, boolean mem, boolean disk) {
        // The arguments go through in the order (mem, disk, false), so overwrite is always false.
        putFrame(resid, idx, bitmap, frameSpec, mem, disk, false);
    }

    /**
     * Used as the reserve directory for both kinds of disk cache built by createDiskCache.
     */
    public static File getCacheDirectory(Context context) {
        String userImageDir = FileUtils.getImagesDir(context);
        return new File(userImageDir);
    }

    /**
     * Removes only the entry at largeSpec; the same frame cached at thumb or frame size stays.
     */
    public void removeLargeFrame(String resid, long idx) {
        if (TextUtils.isEmpty(resid)) {
            return;
        }
        try {
            String realKey = buildFrameKey(resid, idx);
            String key = CacheKeyFactory.generateKey(realKey, largeSpec);
            getMemoryCache().remove(key);
            getDiskCache().remove(key);
        } catch (Exception e) {
            AppLogger.error(TAG, e);
        }
    }
    /**
     * Uses the current frameSpec, so after initFrameSize or setLowMemoryMode changes it, entries
     * stored under the earlier spec are not removed.
     */
    public void removeFrame(String resid, long idx) {
        if (TextUtils.isEmpty(resid)) {
            return;
        }
        try {
            String realKey = buildFrameKey(resid, idx);
            String key = CacheKeyFactory.generateKey(realKey, frameSpec);
            getMemoryCache().remove(key);
            getDiskCache().remove(key);
        } catch (Exception e) {
            AppLogger.error(TAG, e);
        }
	}

    public void showLargeFrame(String resid, long idx, ImageView view) {
        // The weak reference keeps a pending load from holding on to the view; if the view has
        // been collected by the time the result arrives, nothing is set.
        WeakReference<ImageView> viewRef = new WeakReference<>(view);
        loadLargeAsync(resid, idx, new BitmapCallback<Bitmap>() {
            @Override
            public void doAction(Bitmap bitmap) {
                // loadAsync already calls back on the main thread, so the image is set in a second
                // main-thread post.
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        ImageView target = viewRef.get();
                        if (target != null) {
                            target.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void showThumbnail(String resid, long idx, ImageView view) {
        WeakReference<ImageView> viewRef = new WeakReference<>(view);
        loadThumbAsync(resid, idx, new BitmapCallback<Bitmap>() {
            @Override
            public void doAction(Bitmap bitmap) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        ImageView target = viewRef.get();
                        if (target != null) {
                            target.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

	public static int getLargeMemoryClass(ActivityManager am)
	{
		return am.getLargeMemoryClass();
	}

	/**
	 * True when the manifest requests a large heap; initCaches then sizes the memory cache from
	 * getLargeMemoryClass.
	 */
	public static boolean isLargeHeapApp( Context ctx )
	{
		ApplicationInfo appinfo = ctx.getApplicationInfo();
		return ( appinfo.flags & ApplicationInfo.FLAG_LARGE_HEAP ) != 0 ;
	}

    public final DiskCache createDiskCache(Context context, FileNameGenerator generator, long maxImageCacheSize, int maxFileCount) {
        File reserveCacheDir = getCacheDirectory(context);
        // A positive size or file count selects the limited cache. If that constructor throws
        // IOException, the code falls through to an unlimited cache in the default directory.
        if (maxImageCacheSize > 0 || maxFileCount > 0) {
            File cacheDir = CacheDirs.getLimitedCacheDir(context);
            try {
                return new LimitedDiskCache(cacheDir, reserveCacheDir, generator, maxImageCacheSize, maxFileCount);
            } catch (IOException e) {
                AppLogger.error(e);
                // continue and create unlimited cache
            }
        }
        File cacheDir = CacheDirs.getDefaultCacheDir(context);
        return new UnlimitedDiskCache(cacheDir, reserveCacheDir, generator);
    }

    /**
     * The unlocked check lets the common case return at once. The null checks inside the lock stop
     * two threads from both creating a cache, and each cache is created independently, so one can
     * be retried if the other already exists.
     */
    public void initCaches(Context cxt) {
        // if has been called before.
        if (memoryCache != null && diskCache != null) {
            return;
        }

        synchronized (this) {

            if (memoryCache == null) {
                // A 20 MB fallback is used when reading the memory class throws.
                int maxAvailableMemory = 20 * 1024 * 1024;
                try {
                    ActivityManager activityManager = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
                    int memoryClass = activityManager.getMemoryClass();
                    if (isLargeHeapApp(cxt)) {
                        memoryClass = getLargeMemoryClass(activityManager);
                    }
                    // Use 1/10th of the available memory for this memory cache.
                    int cacheSize = memoryClass / 10;
                    // With a memory class of 256 MB the cache gets 25 MB; with 64 MB, 64/10 is 6,
                    // which is raised to the 10 MB floor.
                    if (cacheSize < 10) {
                        cacheSize = 10;
                    }
                    maxAvailableMemory = (cacheSize) * 1024 * 1024;
                    AppLogger.error(TAG, "memory cache size:%d M", cacheSize);
                } catch (Exception e) {
                    AppLogger.error(TAG, e);
                }

                memoryCache = new BitmapCache(maxAvailableMemory);
            }

            if (diskCache == null) {
                // 800 MB with a 10000-file cap, both positive, so createDiskCache tries the
                // limited cache first.
                long maxAvailableDisk = 800L * 1024 * 1024;
                diskCache = createDiskCache(cxt, NameGenerators.createDefault(), maxAvailableDisk, 10000);
            }
        }
    }

    /**
     * Runs on the five-thread pool. The token is checked before and after loading, and a load
     * cancelled after it finishes never calls the callback. The success callback runs on the main
     * thread, but the failure callback with null runs on the pool thread.
     */
    public void loadAsync(String resid, long idx, Dimensions spec, BitmapCallback<Bitmap> callback, CancelToken token) {
        ThreadPools.submitToFiveThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    if (token != null && token.isCancelled()) {
                        return;
                    }
                    final Bitmap bmp = loadFrame(resid, idx, spec);
                    if (token != null && token.isCancelled()) {
                        return;
                    }
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.doAction(bmp);
                            }
                        }
                    });
                } catch (Exception e) {
                    AppLogger.error(TAG, e);
                    if (callback != null)
                        callback.doAction(null);
                }
            }
        });
    }

    /**
     * No catch is present, so a null source, which fails at getWidth, or any reader error reaches
     * the caller. The source is returned to the factory in every case where it was created.
     */
    public FrameInfo getImageInfo(String resid) throws Exception {
        MediaItem source = null;
        try {
            FrameInfo info = new FrameInfo();
            source = MediaCodecFactory.createSource(resid);
            // The reported size is fitted inside frameSizeLimit on each side, not the source's
            // native size.
            MySize size = new MySize(source.getWidth(), source.getHeight());
            info.size = BitmapUtils.fitInside(size, frameSizeLimit, frameSizeLimit);
            info.duration = source.getDuration();
            info.frameRate = source.getScale();
            // Each field is copied from the source method on its right as written, and the field
            // names do not match those methods.
            info.frameCount = source.getOrientation();
            info.animated = source.isDownloaded();
            info.hasAlpha = source.isGif();
            info.video = source.isVideo();
            return info;
        } finally {
            if (source != null) {
                MediaCodecFactory.cacheSource(resid, source);
            }
        }
    }

    /**
     * initCaches is called on every access, but it returns at once once both caches exist.
     */
    public DiskCache getDiskCache() {
        initCaches(MakerHub.getApplication());
        return diskCache;
    }

    /**
     * Only a null memory cache triggers initCaches, which also creates the disk cache if that is
     * still missing.
     */
    public BitmapCache getMemoryCache() {
        if (memoryCache == null) {
            initCaches(MakerHub.getApplication());
        }

        return memoryCache;
    }

    /**
     * A non-static inner class, so each FrameInfo holds a reference to the MediaFrameCache that
     * created it.
     */
    public class FrameInfo {
        public MySize size;
        public int frameCount;
        public long duration;
        public float frameRate;
        public boolean animated = false;
        public boolean hasAlpha = false;
        public boolean video = false;
    }
}
