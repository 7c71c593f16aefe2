/*
 * Adapts a native GIF decoder, held as the long nativePtr, into a FrameSource that paints any
 * requested frame into a caller's bitmap. c opens the decoder from a file path, or from a stream
 * fetched through the image loader, and records the frame size and a caching interval. j then
 * draws frames: it reuses the last decoded bitmap for a repeat or for the next frame, otherwise
 * tries a memory/disk frame cache and finally seeks natively. Most native calls go through
 * synchronized wrappers that share nativePtr; b frees it, and caching stays off unless
 * cacheEnabled is set.
 */
package layout.mydrawbles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import androidx.annotation.IntRange;

import app.util2.AppLogger;
import app.util2.BitmapUtils;
import app.util2.Md5Utils;

import com.elrirel.data.MySize;
import com.elrirel.mode.CacheManager;
import com.elrirel.mode.MyImageManage;
import com.elrirel.utils.FileUtils;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import imagecore.ImageEngine;

import java.io.InputStream;

import drawables.MyDrawableBase;

import analytics.BitmapPool;
import analytics.MediaFrameCache;

import ae.melvinor.ResourceHolder;
import ae.melvinor.ResourceManager;

import pl.droidsonroids.gif.GifIOException;
import pl.droidsonroids.gif.FrameSource;

public final class GifInfoHandle extends MyDrawableBase implements FrameSource {
    /**
     * Shared options for decoding cached frame PNGs; the static initializer creates them with
     * every field left at its default.
     */
    public static final BitmapFactory.Options decodeOptions;
    public final String TAG = "GifInfoHandle";

    public String uri;

    public MySize size;

    /**
     * Index of the frame currently held in frameBitmap; -1 means nothing has been decoded yet,
     * which keeps j off its next-frame fast path.
     */
    public int lastFrameIndex = -1;
    /**
     * Spacing of cached frames: cacheFrame stores only multiples of it, and findReusableFrame
     * searches only those. It becomes 5 for GIFs with more than 200 frames, otherwise 3.
     */
    public int frameInterval = 3;

    /**
     * While false, getCachedFrame returns null, cacheFrame does nothing and findReusableFrame
     * returns -1.
     */
    public boolean cacheEnabled = false;

    public String cachePath;

    /**
     * Working bitmap the decoder renders into, taken at full GIF size from BitmapPool and handed
     * back in b.
     */
    public Bitmap frameBitmap;

    /**
     * Zero means no open decoder: m then reports true and j draws the placeholder image.
     */
    public volatile long nativePtr;

    public GifInfoHandle() {
    }

    private static native void free(long nativePtr);

    private static native int getCurrentFrameIndex(long nativePtr);

    private static native int getDuration(long nativePtr);

    private static native int getFrameDuration(long nativePtr, int index);

    private static native int[] getFrameDurations(long nativePtr);

    private static native int getHeight(long nativePtr);

    private static native int getNumberOfFrames(long nativePtr);

    private static native long[] getSavedState(long nativePtr);

    private static native int getWidth(long nativePtr);

    private static native boolean isOpaque(long nativePtr);

    public static native long openFile(String filePath, boolean isVertical) throws GifIOException;

    public static native long openStream(InputStream stream, boolean isVertical) throws GifIOException;

    private static native long renderFrame(long nativePtr, Bitmap frameBuffer);

    private static native boolean reset(long nativePtr);

    private static native long restoreRemainder(long nativePtr);

    private static native int restoreSavedState(long nativePtr, long[] savedState, Bitmap frameBuffer);

    private static native void saveRemainder(long nativePtr);

    private static native void seekToFrame(long nativePtr, int frameNumber, Bitmap frameBuffer, int toCache);

    @Override
    public synchronized void b() {
        // The native decoder is released first, then the pooled bitmap; nativePtr is zeroed last
        // so that m and j see the handle as closed.
        free(this.nativePtr);
        if (frameBitmap != null) {
            BitmapPool.returnToPool(frameBitmap);
            frameBitmap = null;
        }
        this.nativePtr = 0L;
    }

    @Override
    public void c(String uri, boolean isVertical) throws Exception {
        try {
            ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(uri);
            if (scheme == ImageDownloader.Scheme.UNKNOWN) {
                if (uri.contains("/")) {
                    uri = ImageDownloader.Scheme.FILE.wrap(uri);
                }
                scheme = ImageDownloader.Scheme.ofUri(uri);
            }
            this.uri = uri;
            if (scheme == ImageDownloader.Scheme.FILE) {
                uri = scheme.crop(this.uri);
                nativePtr = openFile(uri, isVertical);
                // i() memoizes the frame count, so this first call also fills frameCount.
                if (i() > 200) {
                    this.frameInterval = 5;
                }
                else {
                    frameInterval = 3;
                }
                size = new MySize(getWidth(), getHeight());
            }
            else {
                ImageEngine.getInstance().ensureInitialized();
                InputStream imageStream = com.nostra13.universalimageloader.core.download.a_2.c(uri, null);
                try {
                    loadStream(imageStream, isVertical);
                } catch (Exception e) {
                    AppLogger.error(TAG, e);
                    // The stream is closed here only on failure; the rethrown exception is then
                    // logged and swallowed by the outer catch.
                    imageStream.close();
                    throw e;
                }
            }
        } catch (Exception e) {
            AppLogger.logFormat(TAG, "filepaht:%s", uri);
            AppLogger.error(TAG, e);
        }
    }

    @Override
    public synchronized int d(long[] savedState, Bitmap frameBuffer) {
        // Restores decoder state previously captured by p() and renders it into frameBuffer.
        return restoreSavedState(this.nativePtr, savedState, frameBuffer);
    }

    @Override
    public synchronized long e() {
        return restoreRemainder(this.nativePtr);
    }

    @Override
    public int[] f() {
        return getFrameDurations(this.nativePtr);
    }

    @Override
    public void finalize() throws Throwable {
        try {
            // Runs b so that a handle never closed explicitly still frees its native decoder and
            // pooled bitmap.
            this.b();
        } finally {
            super.finalize();
        }
    }

    @Override
    public synchronized void g() {
        saveRemainder(this.nativePtr);
    }

    @Override
    public synchronized int getDuration() {
        return getDuration(this.nativePtr);
    }

    @Override
    public synchronized int getHeight() {
        return getHeight(this.nativePtr);
    }

    @Override
    public synchronized int getWidth() {
        return getWidth(this.nativePtr);
    }

    @Override
    public FrameSource h() throws Exception {
        // The copy opens its own native decoder on the same uri, always with the vertical flag
        // false. Its cacheEnabled starts at false regardless of this handle.
        GifInfoHandle handle = new GifInfoHandle();
        handle.c(this.uri, false);
        return handle;
    }

    /**
     * Memoized frame count filled by i(); it is never cleared, so it stays readable after b.
     */
    public Integer frameCount = null;

    @Override
    public synchronized int i() {
        if (frameCount != null) {
            return frameCount;
        }
        return frameCount = getNumberOfFrames(this.nativePtr);
    }

    @Override
    public synchronized boolean isOpaque() {
        return isOpaque(this.nativePtr);
    }

    @Override
    public synchronized void j(Bitmap frameBuffer, long frameNumber) {
        // No decoder (closed, or the open failed) or no known size: center the "image not exist"
        // bitmap instead of decoding.
        if (nativePtr == 0 || size == null) {
            Bitmap nofit = MyImageManage.getImageNotExistBitmap();
            if (nofit != null) {
                BitmapUtils.drawCenteredBitmap(nofit, frameBuffer);
            }
            return;
        }
        // Same frame as last time: redraw frameBitmap scaled to frameBuffer without decoding.
        if (frameBitmap != null && lastFrameIndex == frameNumber) {
            Canvas canvas = new Canvas(frameBuffer);
            canvas.drawBitmap(frameBitmap, null, new Rect(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight()), BitmapUtils.defaultPaint);
            return;
        } else if (frameBitmap != null && lastFrameIndex >= 0 && lastFrameIndex + 1 == frameNumber) {
            q(frameBitmap);
            ++lastFrameIndex;
            Canvas canvas = new Canvas(frameBuffer);
            canvas.drawBitmap(frameBitmap, null, new Rect(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight()), BitmapUtils.defaultPaint);
            return;
        } else {
            // Any other jump: draw a cached copy if one exists, otherwise seek the decoder.
            int toIndex = (int) frameNumber;
            Bitmap cache = getCachedFrame(toIndex);
            if (cache != null && !cache.isRecycled()) {
                Canvas canvas = new Canvas(frameBuffer);
                canvas.drawBitmap(cache, null, new Rect(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight()), BitmapUtils.defaultPaint);
                return;
            } else {
                if (frameBitmap == null) {
                    // On the first decode no earlier frame exists; if no cached frame can seed the
                    // buffer, the decoder seeks to frame 0 first and then on to the target.
                    this.frameBitmap = BitmapPool.obtainArgb8888(size.width, size.height);
                    int reusePosition = findReusableFrame(toIndex, this.frameBitmap);
                    if (reusePosition < 0) {
                        seekToFrame(nativePtr, 0, frameBitmap, reusePosition);
                        if (toIndex > 0) {
                            seekToFrame(nativePtr, toIndex, frameBitmap, reusePosition);
                        }
                    } else {
                        seekToFrame(nativePtr, toIndex, frameBitmap, reusePosition);
                    }
                } else {
                    // Later jumps start from the cached frame when findReusableFrame drew one into
                    // frameBitmap; otherwise -1 is passed.
                    int reusePosition = findReusableFrame(toIndex, frameBitmap);
                    seekToFrame(nativePtr, toIndex, frameBitmap, reusePosition);
                }
                lastFrameIndex = toIndex;

                Canvas canvas = new Canvas(frameBuffer);
                canvas.drawBitmap(frameBitmap, null, new Rect(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight()), BitmapUtils.defaultPaint);

                // A single-frame image is downscaled to fit 1024x1024 after it has been drawn, and
                // is not cached to disk. Later repeats hit the same-frame path and are scaled back
                // up to frameBuffer.
                if (i() == 1) {
                    MySize drawSize = BitmapUtils.fitInside(new MySize(frameBitmap.getWidth(), frameBitmap.getHeight()), 1024, 1024);
                    if (drawSize.width != frameBitmap.getWidth() || drawSize.height != frameBitmap.getHeight()) {
                        Bitmap old = frameBitmap;
                        frameBitmap = Bitmap.createScaledBitmap(frameBitmap, drawSize.width, drawSize.height, true);
                        BitmapPool.returnToPool(old);
                    }
                } else if (toIndex % frameInterval == 0) {
                    cacheFrame(toIndex, frameBitmap);
                }
            }
        }
    }

    // 返回可复用的已缓存帧序号并将其画入 frameBuffer，找不到时返回 -1
    public int findReusableFrame(int frame, Bitmap frameBuffer) {
        if (!cacheEnabled) {
            return -1;
        }
        int currentFrameIndex = n();
        // The search runs only for targets above 3 when the decoder is past the target or more
        // than 3 frames behind it. For example, with current frame 10, target 20 and interval 3,
        // it tries 18, 15, 12 and so on down to 0, and returns the first hit.
        if ((currentFrameIndex > frame || currentFrameIndex + 3 < frame) && frame > 3) {
            int cacheFrameIndex = (frame / frameInterval) * frameInterval;
            do {
                Bitmap frameBitmap = getCachedFrame(cacheFrameIndex);
                if (frameBitmap != null && !frameBitmap.isRecycled()) {
                    Canvas canvas = new Canvas(frameBuffer);
                    // The buffer is cleared before copying, so transparent pixels in the cached
                    // frame do not keep old content.
                    frameBuffer.eraseColor(Color.TRANSPARENT);
                    canvas.drawBitmap(frameBitmap, null, new Rect(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight()), BitmapUtils.defaultPaint);
                    BitmapPool.returnToPool(frameBitmap);
                    return cacheFrameIndex;
                }
            } while ((cacheFrameIndex -= frameInterval) >= 0);

            return -1;
        } else {
            return -1;
        }
    }

    public void ensureCachePath() {
        if (cachePath == null) {
            // Each source gets its own cache subdirectory, named by the MD5 of its path with the
            // scheme stripped; frames are stored inside it as files named by index, such as "12".
            cachePath = FileUtils.getOrCreateSubDir(CacheManager.getCacheDir(), Md5Utils.md5OfString(ImageDownloader.Scheme.ofUri(uri).crop(uri)));
        }
    }

    public Bitmap getCachedFrame(int frame) {
        if (!cacheEnabled) {
            return null;
        }
        ensureCachePath();
        String path = FileUtils.joinFilePath(cachePath, Integer.valueOf(frame).toString());
        // The memory cache is tried first; on a miss the PNG on disk is decoded and put into the
        // memory cache.
        Bitmap bitmap = MediaFrameCache.getInstance().getMemoryCache().get(path);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        if (FileUtils.isReadableFile(path)) {
            bitmap = BitmapFactory.decodeFile(path, decodeOptions);
            if (bitmap != null && !bitmap.isRecycled()) {
                MediaFrameCache.getInstance().getMemoryCache().put(path, bitmap);
                return bitmap;
            }
        }
        return null;
    }

    public void cacheFrame(int frame, Bitmap bitmap) {
        if (!cacheEnabled) {
            return;
        }
        ensureCachePath();
        String path = FileUtils.joinFilePath(cachePath, Integer.valueOf(frame).toString());
        // An existing file is never overwritten, so the first saved copy of a frame is kept.
        if (!FileUtils.isReadableFile(path)) {
            BitmapUtils.saveAsPng(path, bitmap);
        }
    }

    @Override
    public int k(@IntRange(from = 0L) int index) {
        synchronized (this) {
            synchronized (this) {
                // Returns 0 on a closed handle; an index outside 0 to frameCount-1 raises
                // IndexOutOfBoundsException.
                if (this.nativePtr == 0L) {
                    return 0;
                } else if (index >= 0 && index < getNumberOfFrames(this.nativePtr)) {
                    return getFrameDuration(this.nativePtr, index);
                } else {
                    throw new IndexOutOfBoundsException("Frame index is out of bounds");
                }
            }
        }
    }

    @Override
    public String l() {
        return "gif";
    }

    @Override
    public synchronized boolean m() {
        return this.nativePtr == 0L;
    }

    @Override
    public synchronized int n() {
        return getCurrentFrameIndex(this.nativePtr);
    }

    @Override
    public Bitmap.Config o() {
        // Opaque GIFs use RGB_565 at 2 bytes per pixel; others keep the parent's config.
        return this.isOpaque() ? Bitmap.Config.RGB_565 : super.o();
    }

    @Override
    public synchronized long[] p() {
        return getSavedState(this.nativePtr);
    }

    @Override
    public synchronized long q(Bitmap frameBuffer) {
        return renderFrame(this.nativePtr, frameBuffer);
    }

    @Override
    public ResourceHolder r(ResourceManager resourceProvider) {
        // The resource is keyed by the uri with its scheme stripped, the same string that names
        // the cache directory.
        return resourceProvider.getOrCreateResource(ImageDownloader.Scheme.ofUri(uri).crop(uri), true);
    }

    @Override
    public synchronized boolean reset() {
        return reset(this.nativePtr);
    }

    @Override
    public int t(long frameNumber, Bitmap frameBuffer) {
        // Always reports 0; the frame is drawn through j.
        j(frameBuffer, frameNumber);
        return 0;
    }

    public void loadStream(InputStream in, boolean isVertical) throws GifIOException {
        // A stream that cannot mark is rejected before the native open, so nativePtr is left
        // unchanged.
        if (!in.markSupported()) {
            throw new IllegalArgumentException("InputStream does not support marking");
        } else {
            this.nativePtr = openStream(in, isVertical);
            // Uses the same interval rule as the file path in c.
            if (i() > 200) {
                frameInterval = 5;
            }
            else {
                frameInterval = 3;
            }
            this.size = new MySize(this.getWidth(), this.getHeight());
        }
    }

    static {
        decodeOptions = new BitmapFactory.Options();
    }
}
