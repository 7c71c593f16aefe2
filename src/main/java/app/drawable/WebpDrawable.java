/*
 * Animated WebP FrameSource backed by a native decoder handle. Setup opens a local file directly,
 * or reads any other URI fully into memory, then records the frame size and picks a disk-cache
 * stride from the frame count. renderFrame keeps one working bitmap plus the index of the next
 * frame the decoder will produce, and seeks from the nearest cached or already decoded earlier
 * frame. Every cacheInterval-th frame is saved as a PNG in a per-source folder and kept in
 * MediaFrameCache's memory cache. b frees the handle and the working bitmap.
 */
package app.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;

import androidx.annotation.IntRange;

import com.facebook.common.internal.Preconditions;
import com.elrirel.data.MySize;
import com.elrirel.mode.CacheManager;
import com.elrirel.mode.MyImageManage;
import com.elrirel.natives.NativeMethods;
import com.elrirel.utils.FileUtils;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.InputStream;

import analytics.BitmapPool;
import analytics.MediaFrameCache;

import ae.melvinor.ResourceHolder;
import ae.melvinor.ResourceManager;

import gif.BaseGifDrawable;

import imagecore.ImageEngine;

import pl.droidsonroids.gif.GifIOException;
import pl.droidsonroids.gif.FrameSource;

import app.util2.AppLogger;
import app.util2.BitmapUtils;
import app.util2.Md5Utils;

public class WebpDrawable extends BaseGifDrawable implements FrameSource {
    /**
     * Zero means not opened or already freed; q and renderFrame then draw the placeholder.
     */
    public volatile long nativeHandle;
    public MySize size;
    public String source;
    /**
     * Working bitmap the decoder renders into. It is taken lazily from BitmapPool at the image
     * size and recycled by b.
     */
    public Bitmap currentFrame;
    /**
     * Filled from native on the first i() call and never refreshed, so that first call must happen
     * after the handle is open.
     */
    public Integer frameCount;
    /**
     * Index of the frame the native decoder produces next. resetFrameIndexIfEnd wraps it to 0, and
     * checkFrameIndex compares it with n().
     */
    public int nextFrameIndex = 0;
    /**
     * Stride of the on-disk frame cache: only frames whose index is a multiple of it are saved. It
     * is 5 above 200 frames, otherwise 3; for example, 250 frames caches 0, 5, 10 and so on.
     */
    public int cacheInterval = 3;
    /**
     * Per-source folder named by the MD5 of the scheme-less source, created on first use.
     */
    public String cacheDir;

    /**
     * Shared default options for decoding cached frame PNGs.
     */
    public static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * Example: with 10 frames, an index of 10 becomes 0.
     */
    public void resetFrameIndexIfEnd() {
        int count = i();
        if (nextFrameIndex >= count) {
            nextFrameIndex = 0;
        }
    }

    public WebpDrawable() {
    }

    @Override
    public void c(String inputSource, boolean isFromAssets) throws Exception {
        if (TextUtils.isEmpty(inputSource)) {
            throw new Exception("Null filepath for webp");
        }
        try {
            inputSource = ImageDownloader.Scheme.ofUri(inputSource) == ImageDownloader.Scheme.UNKNOWN && inputSource.contains("/") ?
                    ImageDownloader.Scheme.FILE.wrap(inputSource) : inputSource;
            this.source = inputSource;
            ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(inputSource);
            if (scheme == ImageDownloader.Scheme.FILE) {
                nativeHandle = NativeMethods.openWebpFile(scheme.crop(inputSource), isFromAssets);
                this.size = new MySize(getWidth(), getHeight());
                if (i() > 200) {
                    cacheInterval = 5;
                } else {
                    cacheInterval = 3;
                }
            } else {
                ImageEngine.getInstance().ensureInitialized();
                try (InputStream inputStream = com.nostra13.universalimageloader.core.download.a_2.c(source, null)) {
                    byte[] bytes = FileUtils.readStreamBytes(inputStream);
                    if (bytes != null && bytes.length > 0) {
                        openFromBytes(bytes, isFromAssets);
                    }
                }
            }
        } catch (Exception e1) {
            AppLogger.error("MyWebpHandle", e1);
        }
    }

    @Override
    public synchronized int d(long[] frameSequenceDurations, Bitmap targetBitmap) {
        return -1;
    }

    @Override
    public synchronized long e() {
        return NativeMethods.restoreRemainder(nativeHandle);
    }

    @Override
    public String l() {
        return "webp";
    }

    @Override
    public int[] f() {
        return NativeMethods.getFrameDurations(nativeHandle);
    }

    @Override
    public synchronized void finalize() throws Throwable {
        try {
            b();
        } finally {
            super.finalize();
        }
    }

    @Override
    public synchronized void b() {
        if (nativeHandle != 0) {
            NativeMethods.free(nativeHandle);
            nativeHandle = 0;
        }
        if (currentFrame != null) {
            currentFrame.recycle();
            currentFrame = null;
        }
    }

    @Override
    public synchronized void g() {
        NativeMethods.saveRemainder(nativeHandle);
    }

    @Override
    public synchronized int getDuration() {
        return NativeMethods.getDuration(nativeHandle);
    }

    @Override
    public synchronized int n() {
        return NativeMethods.getNextDrawFrameIndex(nativeHandle);
    }

    @Override
    public synchronized int k(@IntRange(from = 0) int index) {
        return NativeMethods.getFrameDuration(nativeHandle, index);
    }

    @Override
    public synchronized boolean isOpaque() {
        return NativeMethods.isOpaque(nativeHandle);
    }

    @Override
    public synchronized boolean m() {
        // True before opening, after a failed open and after b.
        return nativeHandle == 0;
    }

    @Override
    public pl.droidsonroids.gif.FrameSource h() throws GifIOException {
        // Returns this same instance, so the result shares the native handle, frame state and
        // cache folder.
        return this;
    }

    @Override
    public synchronized void j(Bitmap bufferBitmap, long frameNumber) {
        // frameNumber is cast to int and used as a frame index.
        renderFrame((int) frameNumber, bufferBitmap, false);
    }

    @Override
    public synchronized long[] p() {
        return new long[1];
    }

    @Override
    public synchronized int t(long timePoint, Bitmap targetBitmap) {
        // timePoint is used as a frame index, not a time, after an int cast.
        return renderFrame((int) timePoint, targetBitmap, true);
    }

    @Override
    public synchronized int i() {
        if (frameCount != null) {
            return frameCount;
        }
        frameCount = NativeMethods.getNumberOfFrames(nativeHandle);
        return frameCount;
    }

    @Override
    public ResourceHolder r(ResourceManager manager) {
        return manager.getOrCreateResource(ImageDownloader.Scheme.ofUri(source).crop(source), true);
    }

    /**
     * Renders the decoder's next frame into buffer.
     */
    @Override
    public synchronized long q(Bitmap buffer) {
        if (nativeHandle != 0) {
            // The native return value is passed through unchanged.
            return NativeMethods.renderFrame(nativeHandle, buffer);
        } else {
            Bitmap bitmap = MyImageManage.getImageNotExistBitmap();
            if (bitmap != null) {
                BitmapUtils.drawCenteredBitmap(bitmap, buffer);
            }
            return -1;
        }
    }

    @Override
    public synchronized boolean reset() {
        return NativeMethods.reset(nativeHandle);
    }

    @Override
    public synchronized int getWidth() {
        return NativeMethods.getWidth(nativeHandle);
    }

    @Override
    public synchronized int getHeight() {
        return NativeMethods.getHeight(nativeHandle);
    }

    /**
     * Runs the same steps after opening as the file route. Because i() memoises, this call fixes
     * frameCount for the life of the object.
     */
    public void openFromBytes(byte[] bytes, boolean isFromAssets) throws Exception {
        nativeHandle = NativeMethods.openByteArray(bytes, isFromAssets);
        this.size = new MySize(getWidth(), getHeight());
        if (i() > 200) {
            cacheInterval = 5;
        } else {
            cacheInterval = 3;
        }
    }

    /**
     * Checks that the tracked next frame index matches the native decoder's one.
     */
    public void checkFrameIndex() {
        // Preconditions.checkState throws IllegalStateException with both values in the message
        // when they differ.
        Preconditions.checkState(nextFrameIndex == n(), String.format("nextdr:%d,nativenext:%d", nextFrameIndex, n()));
    }

    /**
     * Draws frame position stretched into buffer and returns 0, or draws the placeholder and
     * returns -1 when there is no decoder or no size. Attempts run in this order: the single-frame
     * shortcut, the frame currentFrame already holds, an exact cached copy, then a native seek
     * into currentFrame. Only the seek path moves the decoder and may write to the cache.
     */
    public int renderFrame(int position, Bitmap buffer, boolean scrub) {

        if (nativeHandle == 0 || size == null) {
            Bitmap bitmap = MyImageManage.getImageNotExistBitmap();
            if (bitmap != null) {
                BitmapUtils.drawCenteredBitmap(bitmap, buffer);
            }
            return -1;
        }

        // A single-frame image redraws whatever was decoded before, without touching the decoder
        // or the cache.
        if (i() == 1 && currentFrame != null) {
            new Canvas(buffer).drawBitmap(currentFrame, null,
                    new Rect(0, 0, buffer.getWidth(), buffer.getHeight()),
                    BitmapUtils.defaultPaint);
            return 0;
        }

        // Clamps to the valid range; for example, 12 on a 10-frame image becomes 9, and -3 becomes
        // 0.
        if (position >= i()) {
            position = i() - 1;
        }
        if (position < 0) {
            position = 0;
        }

        if (currentFrame != null) {
            // currentFrame already holds the requested frame, so it is redrawn without decoding.
            if (nextFrameIndex > 0 && (nextFrameIndex - 1) == position) {
                //定位到了目标帧的位置
                checkFrameIndex();
                new Canvas(buffer).drawBitmap(currentFrame, null,
                        new Rect(0, 0, buffer.getWidth(), buffer.getHeight()),
                        BitmapUtils.defaultPaint);
                return 0;
            }
            if (nextFrameIndex == position + 1) {
                //直接拿到下一帧
                q(currentFrame);
                nextFrameIndex++;
                resetFrameIndexIfEnd();
                checkFrameIndex();
                new Canvas(buffer).drawBitmap(currentFrame, null,
                        new Rect(0, 0, buffer.getWidth(), buffer.getHeight()),
                        BitmapUtils.defaultPaint);
                return 0;
            }
        }

        // An exact cache hit is drawn directly, leaving currentFrame and nextFrameIndex as they
        // were, so the decoder state does not move.
        Bitmap cached = loadCachedFrame(position);
        if (cached != null) {
            new Canvas(buffer).drawBitmap(cached, null,
                    new Rect(0, 0, buffer.getWidth(), buffer.getHeight()),
                    BitmapUtils.defaultPaint);
            return 0;
        }

        // First decode: allocates the working bitmap, and frame 0 needs only one native render
        // from the start.
        if (currentFrame == null) {
            nextFrameIndex = 0;
            currentFrame = BitmapPool.obtainArgb8888(size.width, size.height);
            if (position == 0) {
                q(currentFrame);
                nextFrameIndex++;
                resetFrameIndexIfEnd();
                new Canvas(buffer).drawBitmap(currentFrame, null,
                        new Rect(0, 0, buffer.getWidth(), buffer.getHeight()),
                        BitmapUtils.defaultPaint);
                return 0;
            } else {
                // Paints the nearest cached frame at or below position into currentFrame and
                // returns its index, or -1 if none is cached.
                int index = findCachedFrameBefore(position, currentFrame);
                if (index == position) {
                    //已经拿到想要的帧,i值有效
                    nextFrameIndex = position + 1;
                    resetFrameIndexIfEnd();
                    new Canvas(buffer).drawBitmap(currentFrame, null,
                            new Rect(0, 0, buffer.getWidth(), buffer.getHeight()),
                            BitmapUtils.defaultPaint);
                    return 0;
                } else {
                    // Decodes forward from the given index (or from nothing when it is -1) up to
                    // position, leaving that frame in currentFrame.
                    NativeMethods.seekToFrame(nativeHandle, position, currentFrame, index);
                    nextFrameIndex = position + 1;
                    resetFrameIndexIfEnd();
                    checkFrameIndex();
                }
            }
        } else {
            // A cached frame is preferred. Failing that, the frame currentFrame already holds is a
            // valid start when it lies before position. For example, with nextFrameIndex 4,
            // position 7 and no cache, the seek starts from index 3.
            int index = findCachedFrameBefore(position, currentFrame);
            if (index < 0) {
                //优化,判断nextFrameIndex是否有效
                if (nextFrameIndex > 0 && nextFrameIndex <= position) {
                    index = nextFrameIndex - 1;
                }
            }
            if (index < 0) {
                //如果没有找到可用帧，需要将画布洗干净
                currentFrame.eraseColor(Color.TRANSPARENT);
            }
            NativeMethods.seekToFrame(nativeHandle, position, currentFrame, index);
            nextFrameIndex = position + 1;
            resetFrameIndexIfEnd();
            checkFrameIndex();
        }

        new Canvas(buffer).drawBitmap(currentFrame, null,
                new Rect(0, 0, buffer.getWidth(), buffer.getHeight()),
                BitmapUtils.defaultPaint);
        // Only multi-frame images are cached, and only at stride multiples; with cacheInterval 3,
        // frames 0, 3, 6 and so on are written.
        if (i() != 1 && position % cacheInterval == 0) {
            cacheFrame(position, currentFrame);
        }
        return 0;
    }

    /**
     * Walks down the stride multiples from the largest one not above position; for example,
     * position 7 with stride 3 tests 6, then 3, then 0. The first hit is drawn into the cleared
     * canvasBitmap and its index is returned. When nothing is cached it returns -1 and leaves
     * canvasBitmap unchanged.
     */
    public int findCachedFrameBefore(int position, Bitmap canvasBitmap) {
        int index = -1;
        int indexToTest = (position / cacheInterval) * cacheInterval;
        do {
            if (indexToTest < 0) {
                break;
            }
            Bitmap frameBitmap = loadCachedFrame(indexToTest);
            if (frameBitmap != null) {
                Canvas canvas = new Canvas(canvasBitmap);
                canvasBitmap.eraseColor(Color.TRANSPARENT);
                canvas.drawBitmap(frameBitmap, null,
                        new Rect(0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight()),
                        BitmapUtils.defaultPaint);
                index = indexToTest;
                break;
            }
            indexToTest -= cacheInterval;
        } while (true);
        return index;
    }

    public void ensureCacheDir() {
        if (cacheDir == null) {
            cacheDir = FileUtils.getOrCreateSubDir(CacheManager.getCacheDir(),
                    Md5Utils.md5OfString(ImageDownloader.Scheme.ofUri(source).crop(source)));
        }
    }

    /**
     * Checks MediaFrameCache's memory cache first, keyed by the file path, then decodes the PNG
     * from disk and stores it in memory. The returned bitmap comes from that shared cache and is
     * only drawn from within this class.
     */
    public Bitmap loadCachedFrame(int frameIndex) {
        ensureCacheDir();
        String filePath = FileUtils.joinFilePath(cacheDir, Integer.valueOf(frameIndex).toString());
        Bitmap cachedInMemory = MediaFrameCache.getInstance().getMemoryCache().get(filePath);
        if (cachedInMemory != null && !cachedInMemory.isRecycled()) {
            return cachedInMemory;
        } else {
            //disk
            if (FileUtils.isReadableFile(filePath)) {
                Bitmap bitmap = BitmapFactory.decodeFile(filePath, decodeOptions);
                if (bitmap != null && !bitmap.isRecycled()) {
                    MediaFrameCache.getInstance().getMemoryCache().put(filePath, bitmap);
                    return bitmap;
                }
            }
        }
        return null;
    }

    /**
     * Writes only when the file is missing, so the first rendering of a frame is the one kept. The
     * frame is not added to the memory cache here.
     */
    public void cacheFrame(int frameIndex, Bitmap frameImageBitmap) {
        ensureCacheDir();
        String filePath = FileUtils.joinFilePath(cacheDir, Integer.valueOf(frameIndex).toString());
        if (!FileUtils.isReadableFile(filePath)) {
            BitmapUtils.saveAsPng(filePath, frameImageBitmap);
        }
    }
}
