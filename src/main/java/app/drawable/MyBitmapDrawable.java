/*
 * Single-frame FrameSource for still images. It holds either a ready Bitmap or a source URI; when
 * drawing, it stretches that bitmap, or one loaded through MediaFrameCache, to fill the target
 * buffer. The size is computed lazily on the first getWidth or getHeight call: from the bitmap, or
 * by measuring the stream, capping it at the cache's frame size limit and replacing it with the
 * bounding box after rotation. The timing methods report zero durations and a single frame.
 */
package app.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.elrirel.data.MySize;
import com.elrirel.mode.MyImageManage;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.InputStream;

import analytics.MediaFrameCache;

import ae.melvinor.ResourceHolder;
import ae.melvinor.ResourceManager;

import app.util2.AppLogger;
import app.util2.BitmapUtils;

import gif.BaseGifDrawable;

import imagecore.ImageEngine;

import pl.droidsonroids.gif.FrameSource;

public class MyBitmapDrawable extends BaseGifDrawable implements FrameSource {
    /**
     * Shared by every instance; filtering, dithering and anti-aliasing smooth the stretched draw.
     */
    public static Paint paint = new Paint();
    public Bitmap bitmap;
    public String source;
    /**
     * A null value means not measured yet, so getWidth and getHeight call loadSize.
     */
    public MySize size;


    static {
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setAntiAlias(true);
    }

    public void scaleSize() {
        size = BitmapUtils.fitInside(size, MediaFrameCache.frameSizeLimit, MediaFrameCache.frameSizeLimit);
    }

    /**
     * Bitmap dimensions are used as is, without scaling or rotation. Otherwise a rotation is read
     * from the scheme-less path, the stream is measured and limited by scaleSize, and the result
     * is then rotated. If anything throws, size may stay null and the placeholder's dimensions are
     * used. If the placeholder is also null, size stays null and callers get 0.
     */
    public void loadSize() {
        try {
            if (bitmap != null) {
                size = new MySize(bitmap.getWidth(), bitmap.getHeight());
                return;
            }
            ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(source);
            int exif = MyImageManage.measureTextWidth(scheme.crop(source));
            ImageEngine.getInstance().ensureInitialized();
            try (InputStream inputStream = com.nostra13.universalimageloader.core.download.a_2.c(source, null)) {
                size = BitmapUtils.getStreamSize(inputStream);
                scaleSize();
            }
            // Example: a measured 400x300 with a rotation of 90 maps to a 300x400 box around the
            // centre; a rotation of 0 skips this step.
            if (exif != 0) {
                //apply the rotation angle to the measured size
                RectF rectf = new RectF(0f, 0f, size.width, size.height);
                Matrix matrix = new Matrix();
                matrix.preRotate(exif, rectf.width() / 2, rectf.height() / 2);
                matrix.mapRect(rectf);
                size = new MySize(rectf.width(), rectf.height());
            }
        } catch (Exception e1) {
            AppLogger.error("BitmapMyDrawable", e1);
        }
        if (size == null) {
            Bitmap bitmap = MyImageManage.getImageNotExistBitmap();
            if (bitmap != null) {
                size = new MySize(bitmap.getWidth(), bitmap.getHeight());
            }
        }
    }

    public MyBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public MyBitmapDrawable() {
        bitmap = null;
    }

    @Override
    public void c(String source, boolean cacheImage) throws Exception {
        this.source = ImageDownloader.Scheme.ofUri(source) == ImageDownloader.Scheme.UNKNOWN && source.contains("/") ?
                ImageDownloader.Scheme.FILE.wrap(source) : source;
    }

    @Override
    public String l() {
        return "BitmapMyDrawable";
    }

    @Override
    public int d(long[] frameSequenceDurations, Bitmap targetBitmap) {
        return 0;
    }

    @Override
    public long e() {
        return 0;
    }

    @Override
    public int[] f() {
        return new int[]{
                0
        };
    }

    @Override
    public void b() {
        // Releases only the cached large frame at index 0; a bitmap passed to the constructor is
        // left alone.
        MediaFrameCache.getInstance().removeLargeFrame(source, 0);
    }

    @Override
    public void g() {

    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int n() {
        return 0;
    }

    @Override
    public int k(int index) {
        return 0;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    public boolean m() {
        return false;
    }

    @Override
    public pl.droidsonroids.gif.FrameSource h() throws Exception {
        // Returns a fresh instance for the same source, not this one. The measured size and any
        // constructor bitmap are not carried over.
        MyBitmapDrawable drawable = new MyBitmapDrawable();
        drawable.c(source, false);
        return drawable;
    }

    @Override
    public void j(Bitmap bufferBitmap, long frameNumber) {
        // Uses loadAdaptive, whereas q uses loadLarge. frameNumber is not read because there is
        // only one frame. On failure it only logs, leaving bufferBitmap untouched.
        Bitmap original = bitmap;
        if (original == null) {
            original = MediaFrameCache.getInstance().loadAdaptive(source, 0);
        }
        if (original == null || original.isRecycled()) {
            AppLogger.error("BitmapMyDrawable", "failed to get bitmap for url:%s,renderFrameIntoBitmapForMaker", source);
        } else {
            new Canvas(bufferBitmap).drawBitmap(original, null,
                    new Rect(0, 0, bufferBitmap.getWidth(), bufferBitmap.getHeight()),
                    paint);
        }
    }

    @Override
    public long[] p() {
        return new long[]{};
    }

    @Override
    public int t(long timePoint, Bitmap targetBitmap) {
        // The time is not read; the single frame is drawn through q.
        q(targetBitmap);
        return 0;
    }

    @Override
    public int i() {
        return 1;
    }

    @Override
    public ResourceHolder r(ResourceManager manager) {
        // The resource key is the source with its scheme prefix cropped off.
        ResourceHolder holder = manager.getOrCreateResource(ImageDownloader.Scheme.ofUri(source).crop(source), true);
        return holder;
    }

    @Override
    public long q(Bitmap buffer) {
        // Draws stretched over the whole buffer. With no usable bitmap, the placeholder is centred
        // instead, and the return value is -1 either way.
        Bitmap original = bitmap;
        if (original == null) {
            original = MediaFrameCache.getInstance().loadLarge(source, 0);
        }
        if (original == null || original.isRecycled()) {
            Bitmap bitmap = MyImageManage.getImageNotExistBitmap();
            if (bitmap != null) {
                BitmapUtils.drawCenteredBitmap(bitmap, buffer);
            }
        } else {
            new Canvas(buffer).drawBitmap(original, null,
                    new Rect(0, 0, buffer.getWidth(), buffer.getHeight()),
                    paint);
        }
        return -1;
    }

    @Override
    public boolean reset() {
        return false;
    }

    @Override
    public int getWidth() {
        if (size != null) {
            return size.width;
        }
        // A failed measurement returns 0 here, and the measurement is retried on the next call
        // because size is still null.
        loadSize();
        return size != null ? size.width : 0;
    }

    @Override
    public int getHeight() {
        if (size != null) {
            return size.height;
        }
        loadSize();
        return size != null ? size.height : 0;
    }
}
