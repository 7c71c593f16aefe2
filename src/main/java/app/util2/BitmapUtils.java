/*
 * Static helpers that decode, size, crop, mask, tile, convert and save Android bitmaps. Decoding
 * reads the bounds first, picks a power-of-two sample with calculateInSampleSize, then decodes,
 * and decodeFileSampled finishes with scaleDown. Several bitmap helpers build on the size
 * calculators fitSize, fitInside, fitOutside and fitSizeInside, which keep the aspect ratio and
 * turn a computed zero side into 1 when the source is non-empty. Pixel-level work such as content
 * bounds, masking, border tracing and erasing goes to NativeMethods. The Paint and Matrix fields
 * are shared static state set up once in the static block, so changing one affects every caller.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.common.internal.Preconditions;
import com.sellelix.math.Matrix4;
import com.elrirel.data.MySize;
import com.elrirel.utils.FileUtils;
import com.elrirel.mode.CacheManager;
import com.elrirel.natives.NativeMethods;

import analytics.BitmapPool;
import analytics.MediaFrameCache;
import app.geometry2.PathMeshUtils;
import pl.droidsonroids.gif.GifDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BitmapUtils {
    private static final String TAG = "MyTmag";
    /**
     * CLEAR transfer mode: whatever this paint draws erases the destination to fully transparent.
     */
    public static final Paint clearPaint = new Paint();
    public static final Paint antiAliasPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filtering, anti-aliasing and dithering are all turned off in the static block, so scaled
     * draws with this paint sample nearest pixels and keep hard edges.
     */
    public static final Paint noFilterPaint = new Paint();
    /**
     * Shared mutable Matrix: a caller that sets it changes it for every other user, so it has to
     * be set completely before each use.
     */
    public static final Matrix matrix = new Matrix();
    public static final Matrix4 matrix4 = new Matrix4();
    /**
     * SRC mode replaces destination pixels, alpha included, instead of blending over them.
     */
    public static final Paint srcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Not final. It gets anti-aliasing and filtering only in legacy mode, and fitCenterWithColor
     * draws with it.
     */
    public static Paint defaultPaint = new Paint();
    public static Paint srcAntiAliasPaint;
    /**
     * DST_IN keeps the destination only where the drawn source has alpha; overlayBitmap masks with
     * it.
     */
    public static Paint dstInPaint;
    public static Paint filterPaint;
    public static int[] presetSizes;

    static {
        // Runs once at class load, so CacheManager.isLegacyMode is read only then; a later change
        // of mode does not reconfigure defaultPaint.
        if (CacheManager.isLegacyMode()) {
            defaultPaint.setAntiAlias(true);
            defaultPaint.setFilterBitmap(true);
        }
        antiAliasPaint.setAntiAlias(true);
        antiAliasPaint.setFilterBitmap(true);
        noFilterPaint.setFilterBitmap(false);
        noFilterPaint.setAntiAlias(false);
        noFilterPaint.setDither(false);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        srcAntiAliasPaint = new Paint();
        srcAntiAliasPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        srcAntiAliasPaint.setAntiAlias(true);
        srcAntiAliasPaint.setFilterBitmap(true);
        dstInPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dstInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        filterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        filterPaint.setFilterBitmap(true);
        filterPaint.setAntiAlias(true);
        presetSizes = new int[]{100, 233, 444, 555};
    }


/**
 * Copies widthPixels and heightPixels from the application context's display metrics into a new
 * MySize.
 */
public static MySize getScreenSize(Context context) {
    MySize rect = new MySize();
    DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
    int width = metrics.widthPixels;
    int height = metrics.heightPixels;
    rect.width = width;
    rect.height = height;
    return rect;
}

    /**
     * True only when the native content bounds have positive width and height; a fully transparent
     * bitmap yields an empty Rect and so false.
     */
    public static boolean hasVisibleRegion(Bitmap bmp) {
        if (bmp == null) return false;
        Rect rect = getNonTransparentRect(bmp);
        return rect.width() > 0 && rect.height() > 0;
    }

    /**
     * A null bitmap counts as having no transparent pixel; otherwise the native scan decides.
     */
    public static boolean hasAnyTransparentPixel(Bitmap bmp) {
        if (bmp == null) return false;
        return NativeMethods.nativehasAnyTransparentPixelInBitmap(bmp);
    }

    public static boolean containsPixel(Bitmap mBitmap) {
        if (mBitmap == null) return false;
        return NativeMethods.nativeIsImageContainPixel(mBitmap, 0, 0, 0, 0);
    }

    /**
     * Decodes bounds only, so no pixel memory is allocated, but the stream is read and left
     * consumed.
     */
    public static MySize getStreamSize(InputStream stream) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        return new MySize(options.outWidth, options.outHeight);
    }

    // Decode source image from a resource ID
    public static Bitmap decodeResourceSampled(int resID, Context context, int reqWidth, int reqHeight) {
        // Two-pass decode: the bounds pass fills outWidth and outHeight, which
        // calculateInSampleSize turns into a power-of-two sample. The result can still be larger
        // than reqWidth by reqHeight, because no exact scaling follows.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resID, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(context.getResources(), resID, options);
        } catch (Exception e) {
            Log.e(TAG, "loadLargeBitmap failed");
            return null;
        }
    }

    public static Bitmap decodeStreamSampled(InputStream stream, int reqWidth, int reqHeight) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // The bounds pass consumed the stream, so it must support reset back to the start of the
        // image for the second decode to see the data.
        stream.reset();
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(stream, null, options);
    }

    /**
     * Samples by a power of two while staying at or above the request, then scaleDown finishes the
     * job so that neither side exceeds the request. Example: 4000x2000 with 1500x1500 keeps sample
     * 1 because half the height is under 1500, decodes at 4000x2000, and scaleDown brings it to
     * 1500x750.
     */
    public static Bitmap decodeFileSampled(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeFile(path, options);
        // decodeFile gives null for a missing or undecodable file; that is logged and passed on as
        // null.
        if (b == null) {
            AppLogger.error(TAG, "failed to decode bitmap from path:%s", path);
            return null;
        }
        Bitmap result = b;
        if (result.getWidth() > reqWidth || result.getHeight() > reqHeight) {
            result = scaleDown(result, reqWidth, reqHeight);
            // The sampled decode is recycled only when a scaled bitmap replaced it; the caller
            // owns whichever bitmap is returned.
            b.recycle();
        }
        return result;
    }

    /**
     * Works on an ARGB_8888 copy of bitmap. The mask is scaled to fit inside the bitmap at its own
     * ratio and centred as rect, and the native call applies it within rect, with invert passed
     * through. On success only the rect region is returned; on a nonzero native status the
     * unmasked full-size copy comes back instead.
     */
    public static Bitmap maskBitmap(Bitmap bitmap, Bitmap mMask, boolean invert) {
        Preconditions.checkNotNull(bitmap, "bitmap src is null");
        Preconditions.checkNotNull(mMask, "mask is null");
        int w1 = bitmap.getWidth(), h1 = bitmap.getHeight();
        Rect rect = new Rect(0, 0, w1, h1);
        // Rebinds the parameter to a scaled bitmap; the mask object the caller passed is not
        // changed.
        mMask = scaleToFitSize(mMask, w1, h1);
        int diffW, diffH;
        Preconditions.checkNotNull(bitmap, "result src bitmap is null");
        // Centres the scaled mask's box, and an odd difference puts the extra pixel on the right
        // or bottom. Example: bitmap 100x80 and mask 200x100 scale the mask to 100x50, so diffH is
        // 30 and rect becomes 0,15 to 100,65. With a diffW of 5, left moves by 2 and right by 3.
        if ((diffW = rect.width() - mMask.getWidth()) > 0) {
            rect.left += diffW / 2;
            rect.right -= (diffW - diffW / 2);
        }
        if ((diffH = rect.height() - mMask.getHeight()) > 0) {
            rect.top += diffH / 2;
            rect.bottom -= (diffH - diffH / 2);
        }
        // The native call then edits this fresh mutable ARGB_8888 copy, never the caller's bitmap.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, null, r, paint);
        int result2 = NativeMethods.nativeMaskBitmap(result, mMask, rect.left, rect.top, rect.right, rect.bottom, invert, 0);
        if (result2 != 0) {
            AppLogger.error("Failed to mask bitmap");
            return result;
        } else {
            // Cropping to rect drops the bands outside the mask's box, so the result has the
            // mask's scaled size.
            return Bitmap.createBitmap(result, rect.left, rect.top, rect.width(), rect.height());
        }
    }

    /**
     * Maps the EXIF orientation tag to degrees. The result is 0 for a missing file, a type
     * FileUtils rejects, an IOException, normal orientation and the mirrored orientations, which
     * have no case here.
     */
    public static int getExifRotation(String path) {
        try {
            File sourceFile = new File(path);
            if (!sourceFile.exists()) return 0;
            if (!FileUtils.isExifSupported(path)) return 0;
            ExifInterface exif = new ExifInterface(path);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException ignored) {
        }
        return 0;
    }

    /**
     * Only shrinks. A non-positive target or a bitmap that already fits returns the result of
     * createBitmap on the input; otherwise the input is scaled with filtering to fitSize's box.
     */
    public static Bitmap scaleFitInside(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.isRecycled())
            return null;
        if (height <= 0 || width <= 0)
            return Bitmap.createBitmap(bitmap);
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        if (srcHeight <= height && srcWidth <= width)
            return Bitmap.createBitmap(bitmap);
        MySize size = fitSize(new MySize(srcWidth, srcHeight), width, height);
        int destWidth = size.width;
        int destHeight = size.height;

        Bitmap result = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
        // createScaledBitmap can hand back its input when the size is unchanged; that case goes
        // through createBitmap, like the early returns.
        if (bitmap == result)
            result = Bitmap.createBitmap(result);
        return result;
    }

    /**
     * Scales sizeSrc up or down to the largest box of the same ratio that fits in width by height,
     * truncating to ints. Example: 400x200 into 100x100 has ratio 2 and candidate height 50,
     * giving 100x50; 200x400 gives candidate width 50 and so 50x100. A non-positive target returns
     * sizeSrc itself.
     */
    public static MySize fitSize(MySize sizeSrc, int width, int height) {
        if (height <= 0 || width <= 0) return sizeSrc;
        float ratio = (float) sizeSrc.width / sizeSrc.height;
        // A ratio above 1 takes the wide branch, which fits the width first; square and tall
        // sources fit the height first.
        if (ratio > 1) {
            int candidateHeight = (int) (width / ratio);
            if (candidateHeight > height) {
                width = (int) (height * ratio);
            } else
                height = candidateHeight;
        } else {
            int candidateWidth = (int) (height * ratio);
            if (candidateWidth > width) {
                height = (int) (width / ratio);
            } else {
                width = candidateWidth;
            }
        }
        MySize result = new MySize();
        result.height = height;
        result.width = width;
        // Very thin sources can truncate a side to 0, and for a non-empty source that side becomes
        // 1. Example: 1000x1 into 100x100 computes a height of (int) 0.1, which is 0 and is stored
        // as 1.
        if (sizeSrc.width > 0 && sizeSrc.height > 0) {
            if (width == 0)
                result.width = 1;
            if (height == 0)
                result.height = 1;
        }
        return result;
    }


    /**
     * Returns the input itself when it already has the target size. Otherwise it letterboxes the
     * input, centred, into a new ARGB_8888 bitmap, with bgColor behind it or transparency when
     * bgColor is null. Example: 400x200 into 100x100 is drawn at 0,25 to 100,75.
     */
    public static Bitmap fitCenterWithColor(Bitmap bitmap, int width, int height, Integer bgColor) {
        if (bitmap.getWidth() == width && height == bitmap.getHeight())
            return bitmap;
        MySize size = fitSize(new MySize(bitmap.getWidth(), bitmap.getHeight()), width, height);
        int startX = (width - size.width) / 2;
        int startY = (height - size.height) / 2;
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bgColor != null)
            resultBitmap.eraseColor(bgColor);
        Canvas c = new Canvas(resultBitmap);
        c.drawBitmap(bitmap, null, new Rect(startX, startY, startX + size.width, startY + size.height), defaultPaint);
        return resultBitmap;
    }

    /**
     * Mode numbers: 0 repeat tile, 1 mirror tile, 2 centre unscaled, 3 centre crop, 4 fit centre
     * transparent, 5 fit top-left, 6 fit bottom-right, 7 stretch. Any other value returns the
     * input unchanged.
     */
    public static Bitmap applyScaleMode(Bitmap bitmap, int scaleMode, int width, int height) {
        if (bitmap == null || bitmap.isRecycled())
            return null;
        if (0 == scaleMode) {
            return tileRepeat(bitmap, width, height);
        } else if (1 == scaleMode) {
            return tileMirror(bitmap, width, height);
        } else if (2 == scaleMode) {
            return centerBitmap(bitmap, width, height);
        } else if (3 == scaleMode) {
            return centerCrop(bitmap, width, height);
        } else if (4 == scaleMode) {
            return fitCenterTransparent(bitmap, width, height);
        } else if (5 == scaleMode) {
            return scaleFitTopLeft(bitmap, width, height);
        } else if (6 == scaleMode) {
            return fitBottomRight(bitmap, width, height);
        } else if (7 == scaleMode) {
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    /**
     * Draws at natural size, centred, so a larger source is clipped evenly on both sides. Example:
     * 300 wide into 200 starts at x -50.
     */
    public static Bitmap centerBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.isRecycled())
            return null;
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, getConfigOrDefault(bitmap));
        Canvas c = new Canvas(resultBitmap);
        int startX = (width - bitmap.getWidth()) / 2;
        int startY = (height - bitmap.getHeight()) / 2;
        c.drawBitmap(bitmap, null, new Rect(startX, startY, startX + bitmap.getWidth(), startY + bitmap.getHeight()), antiAliasPaint);
        return resultBitmap;
    }

    /**
     * Scales by the larger ratio so the target is covered, centres the image and lets the canvas
     * clip the overflow. Example: 400x200 into 100x100 uses scale max(0.25, 0.5) = 0.5 and draws
     * 200x100 at x -50, y 0. A matching size returns the input itself, and a non-positive target
     * gives null.
     */
    public static Bitmap centerCrop(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.isRecycled())
            return null;
        if (width <= 0 || height <= 0)
            return null;
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        if (srcWidth == width && srcHeight == height)
            return bitmap;
        float scaleWidth = (float) srcWidth;
        float scaleHeight = (float) srcHeight;
        float scale = Math.max(width / scaleWidth, height / scaleHeight);
        int scaleDstWidth = Math.round(scale * scaleWidth);
        int scaleDstHeight = Math.round(scale * scaleHeight);
        int startX = (width - scaleDstWidth) / 2;
        int startY = (height - scaleDstHeight) / 2;
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, getConfigOrDefault(bitmap));
        Canvas c = new Canvas(resultBitmap);
        c.drawBitmap(bitmap, null, new Rect(startX, startY, startX + scaleDstWidth, startY + scaleDstHeight), antiAliasPaint);
        return resultBitmap;
    }

    public static Bitmap fitCenterTransparent(Bitmap bitmap, int width, int height) {
        return fitCenterWithColor(bitmap, width, height, null);
    }

    /**
     * Scales by the smaller ratio so the whole image fits, and anchors it to the bottom-right
     * corner. Example: 400x200 into 100x100 uses 0.25 and draws into 0,50 to 100,100, leaving the
     * top band blank.
     */
    public static Bitmap fitBottomRight(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.isRecycled())
            return null;
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        if (srcWidth == width && srcHeight == height)
            return bitmap;
        float scaleWidth = (float) srcWidth;
        float scaleHeight = (float) srcHeight;
        float scale = Math.min(width / scaleWidth, height / scaleHeight);
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, getConfigOrDefault(bitmap));
        Canvas c = new Canvas(resultBitmap);
        int scaleDstWidth = Math.round(scale * scaleWidth);
        int scaleDstHeight = Math.round(scale * scaleHeight);
        int startX = width - scaleDstWidth;
        int startY = height - scaleDstHeight;
        c.drawBitmap(bitmap, null, new Rect(startX, startY, width, height), antiAliasPaint);
        return resultBitmap;
    }

    /**
     * Same fit as fitBottomRight, anchored at the origin by scaling the canvas instead of
     * computing a destination rect. The size check runs before targets under 1 are raised to 1.
     */
    public static Bitmap scaleFitTopLeft(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.isRecycled())
            return null;
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        if (srcWidth == width && srcHeight == height)
            return bitmap;
        if (width < 1) width = 1;
        if (height < 1) height = 1;
        float scale = Math.min((float) width / srcWidth, (float) height / srcHeight);
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, getConfigOrDefault(bitmap));
        Canvas c = new Canvas(resultBitmap);
        c.scale(scale, scale);
        c.drawBitmap(bitmap, 0, 0, antiAliasPaint);
        return resultBitmap;
    }

    /**
     * Goes through fitInside, so a bitmap smaller than the target on both sides keeps its size.
     */
    public static Bitmap scaleDown(Bitmap bitmap, int width, int height) {
        return scaleToSize(bitmap, width, height, true);
    }

    public static Bitmap scaleToSize(Bitmap bitmap, int width, int height, boolean fitInside) {
        if (bitmap == null || bitmap.isRecycled())
            return null;
        MySize src = new MySize(bitmap.getWidth(), bitmap.getHeight());
        MySize dst = fitInside(src, width, height);
        // createScaledBitmap may return the input itself when fitInside leaves the size unchanged.
        return Bitmap.createScaledBitmap(bitmap, dst.width, dst.height, true);
    }

    /**
     * When the target is strictly larger than the source on both sides, sizeSrc is returned
     * unchanged, so small sizes are not enlarged. Otherwise the same ratio fit as in fitSize is
     * computed.
     */
    public static MySize fitInside(MySize sizeSrc, int width, int height) {
        if (width > sizeSrc.width && height > sizeSrc.height) return sizeSrc;
        float ratio = (float) (sizeSrc.width) / sizeSrc.height;
        if (ratio > 1) {
            int candidateHeight = (int) (width / ratio);
            if (candidateHeight > height) {
                width = (int) (height * ratio);
            } else
                height = candidateHeight;
        } else {
            int candidateWidth = (int) (height * ratio);
            if (candidateWidth > width) {
                height = (int) (width / ratio);
            } else {
                width = candidateWidth;
            }
        }
        MySize result = new MySize();
        result.height = height;
        result.width = width;
        if (sizeSrc.width > 0 && sizeSrc.height > 0) {
            if (height == 0)
                result.height = 1;
            if (width == 0)
                result.width = 1;
        }
        return result;
    }

    /**
     * Returns the smallest box of the source's ratio that covers width by height; a zero source
     * side is replaced by the target side. A source larger than the target on both sides is
     * returned as is. Example: 100x50 for 200x200 has ratio 2; the candidate height of 100 falls
     * short of 200, so the width becomes 400 and the result is 400x200.
     */
    public static MySize fitOutside(MySize sizeSrc, int width, int height) {
        if (width < sizeSrc.width && height < sizeSrc.height) return sizeSrc;

        float cw = sizeSrc.width == 0 ? width : sizeSrc.width;
        float ch = sizeSrc.height == 0 ? height : sizeSrc.height;
        float ratio = cw / ch;
        int candidateHeight = (int) (width / ratio);
        if (candidateHeight < height) {
            width = (int) (height * ratio);
        } else
            height = candidateHeight;
        MySize result = new MySize();
        result.height = height;
        result.width = width;
        if (sizeSrc.width > 0 && sizeSrc.height > 0) {
            if (height == 0)
                result.height = 1;
            if (width == 0)
                result.width = 1;
        }
        return result;
    }

    /**
     * The shader tiles from the canvas origin, so the top-left tile is whole and partial tiles
     * fall on the right and bottom edges.
     */
    public static Bitmap tileRepeat(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.isRecycled())
            return null;
        // getConfigOrDefault supplies ARGB_8888 when the source reports no config, so createBitmap
        // always gets a config.
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, getConfigOrDefault(bitmap));
        Canvas c = new Canvas(resultBitmap);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setShader(shader);
        c.drawRect(0, 0, width, height, paint);
        return resultBitmap;
    }

    /**
     * Same as tileRepeat except that every other tile is flipped, so neighbouring tiles meet edge
     * to mirrored edge.
     */
    public static Bitmap tileMirror(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.isRecycled())
            return null;
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, getConfigOrDefault(bitmap));
        Canvas c = new Canvas(resultBitmap);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setShader(shader);
        c.drawRect(0, 0, width, height, paint);
        return resultBitmap;
    }

    /**
     * Unlike scaleFitInside this also enlarges, since fitSize scales to the target box in either
     * direction. Example: 50x50 into 200x100 becomes 100x100.
     */
    public static Bitmap scaleToFitSize(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.isRecycled())
            return null;
        if (height <= 0 || width <= 0)
            return Bitmap.createBitmap(bitmap);
        MySize sizeSrc = fitSize(new MySize(bitmap.getWidth(), bitmap.getHeight()), width, height);
        width = sizeSrc.width;
        height = sizeSrc.height;

        Bitmap result = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (bitmap == result)
            return Bitmap.createBitmap(result);
        return result;

    }

    /**
     * When rect is given, the content bounds are copied into it before cropping. Returns null and
     * leaves rect untouched when no pixel is visible.
     */
    public static Bitmap cropToContent(Bitmap bitmap, Rect rect) {
        Rect r = getNonTransparentRect(bitmap);
        if (r.width() < 1 || r.height() < 1) return null;
        if (rect != null) {
            rect.left = r.left;
            rect.top = r.top;
            rect.right = r.right;
            rect.bottom = r.bottom;
        }
        // 把 content crop 出来
        return cropRect(bitmap, r.left, r.top, r.width(), r.height());
    }

    /**
     * Cover-scales through fitOutside without cropping, so the result can be larger than the
     * target. A source larger than the target on both sides keeps its size.
     */
    public static Bitmap scaleCover(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.isRecycled())
            return null;
        if (height <= 0 || width <= 0)
            return Bitmap.createBitmap(bitmap);
        MySize sizeSrc = fitOutside(new MySize(bitmap.getWidth(), bitmap.getHeight()), width, height);
        width = sizeSrc.width;
        height = sizeSrc.height;

        Bitmap result = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (bitmap == result)
            return Bitmap.createBitmap(result);
        return result;
    }

    /**
     * Nudges the blue channel of the bottom-right pixel by 0 to 4: down when blue is above 0, up
     * when it is 0. setPixel needs a mutable bitmap.
     */
    public static void jitterCornerPixel(Bitmap bitmap) {
        // 利用时间作为种子。
        Random r = new Random(System.nanoTime());

        int rightX = bitmap.getWidth() - 1;
        int bottomY = bitmap.getHeight() - 1;
        int color = bitmap.getPixel(rightX, bottomY);
        int cr = Color.red(color);
        int cg = Color.green(color);
        int cb = Color.blue(color);
        int ca = Color.alpha(color);
        int shapChange = r.nextInt(5);
        int newBlue = cb > 0 ? (cb - shapChange) : (cb + shapChange);
        // Example: blue 2 with a change of 4 gives -2, which is stored as 0.
        newBlue = newBlue < 0 ? 0 : newBlue;
        bitmap.setPixel(rightX, bottomY, Color.argb(ca, cr, cg, newBlue));
    }

    /**
     * Fits inside like fitInside, but returns sizeSrc when the target is non-positive or when the
     * source already fits with equal sides allowed, as with 100x100 into 100x100.
     */
    public static MySize fitSizeInside(MySize sizeSrc, int width, int height) {
        if (height <= 0 || width <= 0)
            return sizeSrc;
        int sw = sizeSrc.width;
        int sh = sizeSrc.height;
        if (sh <= height && sw <= width)
            return sizeSrc;
        float ratio = (float) sw / sh;
        if (ratio > 1) {
            int candidateHeight = (int) (width / ratio);
            if (candidateHeight > height) {
                width = (int) (height * ratio);
            } else
                height = candidateHeight;
        } else {
            int candidateWidth = (int) (height * ratio);
            if (candidateWidth > width) {
                height = (int) (width / ratio);
            } else {
                width = candidateWidth;
            }
        }
        MySize result = new MySize();
        result.height = height;
        result.width = width;
        if (sizeSrc.width > 0 && sizeSrc.height > 0) {
            if (height == 0)
                result.height = 1;
            if (width == 0)
                result.width = 1;
        }
        return result;

    }

    // Apply matrix to bitmap; the source is returned unchanged for a null or identity matrix


    public static Bitmap transformBitmap(final Bitmap src, int width, int height, final Matrix matrix) {
        // Otherwise the output is a width by height bitmap from BitmapPool, drawn with a plain
        // Paint that has no filtering flag set, so the caller chooses the output size
        // independently of the source.
        if (matrix == null || matrix.isIdentity()) {
            return src;
        }
        final Bitmap bmp = BitmapPool.obtainArgb8888(width, height);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(src, matrix, new Paint());
        return bmp;
    }


    /**
     * Failures are logged instead of thrown. A recycled bitmap is skipped, which leaves the
     * freshly opened file empty.
     */
    public static void saveAsPng(final String path, Bitmap outBitmap) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(path);
            if (!outBitmap.isRecycled())
                outBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (Exception e) {
            AppLogger.error(TAG, e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The bitmap is recycled only after compress has read its pixels, so passing bRecycle true
     * hands the bitmap over to this call.
     */
    public static byte[] toPngBytes(Bitmap outBitmap, boolean bRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        outBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (bRecycle)
            outBitmap.recycle();
        byte[] buffer = output.toByteArray();
        try {
            output.close();

        } catch (Exception e) {
            e.printStackTrace();

        }
        return buffer;
    }

    /**
     * The native WebP writer does the encoding, and its false return becomes a checked Exception.
     */
    public static void saveAsWebp(final String path, Bitmap outBitmap) throws Exception {
        if (!NativeMethods.saveToStaticwebp(outBitmap, path)) {
            throw new Exception("failed to save to webp");
        }

    }

    /**
     * Re-encodes at quality 90, 80 and so on down to 20 while the output exceeds 32768 bytes,
     * which is at most nine passes after the first encoding. The last encoding is returned even if
     * it is still over the limit.
     */
    public static byte[] toCompressedPngBytes(Bitmap outBitmap, boolean bRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        outBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        Log.e(TAG, "length1:" + output.toByteArray().length);
        int q = 100;
        while (output.toByteArray().length > 32768 && q != 10) {
            output.reset();
            outBitmap.compress(Bitmap.CompressFormat.PNG, q, output);
            q -= 10;
        }

        if (bRecycle)
            outBitmap.recycle();
        Log.e(TAG, "length2:" + output.toByteArray().length);
        byte[] buffer = output.toByteArray();
        try {
            output.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    // Calculate sample size
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Stays 1 when the image is less than twice the request on either side, so such images
        // decode at full size.
        int inSampleSize = 1;

        // The sample size doubles while the next doubling still meets the request in both
        // dimensions. For example, 4000x3000 with a request of 1000x750 goes 1, 2, 4 and decodes
        // at 1000x750.
        if (height / 2 >= reqHeight && width / 2 >= reqWidth) {
            while ((height / 2 / inSampleSize) >= reqHeight && (width / 2 / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    /**
     * MULTIPLY with transparent black multiplies every channel, alpha included, by zero, so
     * everything inside the canvas clip becomes fully transparent.
     */
    public static void fillCanvasMultiply(Canvas canvas) {
        canvas.drawColor(0, PorterDuff.Mode.MULTIPLY);
    }


    /**
     * Draws src unchanged, then draws the mask at the origin with DST_IN, so each pixel the mask
     * covers keeps src scaled by the mask's alpha. Where the mask does not reach, src stays as it
     * is.
     */
    public static Bitmap overlayBitmap(Bitmap src_bmp, Bitmap mask_bmp) {
        // under
        Bitmap result_bmp =
                Bitmap.createBitmap(src_bmp.getWidth(), src_bmp.getHeight(), src_bmp.getConfig());
        Canvas mCanvas = new Canvas(result_bmp);
        mCanvas.drawBitmap(src_bmp, 0, 0, null);
        //over
        mCanvas.drawBitmap(mask_bmp, 0, 0, dstInPaint);

        return result_bmp;
    }

    /**
     * Scale float with normalized value [0.0 - 1.0]
     */
    public static RectF scaledRect(int width, int heigh, float left, float right, float top, float bottom) {
        // Example: width 200, height 100, left 0.25 and top 0.5 give a left of 50 and a top of 50.
        return new RectF(left * width, top * heigh, right * width, bottom * heigh);
    }

    /**
     * Redraws into a new ARGB_8888 bitmap with filterPaint, so the result is mutable and 32-bit
     * whatever the input's config.
     */
    public static Bitmap copyWithFilter(Bitmap bmp) {
        Bitmap dst = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(bmp, null, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), filterPaint);
        return dst;
    }

    /**
     * Produces RGB_565: an RGB_565 input is returned as is, and anything else is redrawn into a
     * pooled RGB_565 bitmap, which drops alpha.
     */
    public static Bitmap copyAsArgb(Bitmap bmp) {
        if (bmp.getConfig() == Bitmap.Config.RGB_565) return bmp;
        Bitmap dst = BitmapPool.obtainRgb565(bmp.getWidth(), bmp.getHeight());
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(bmp, null, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), filterPaint);
        return dst;
    }

    public static Bitmap cropRect(Bitmap bitmap, int x, int y, int width, int height) {
        return cropBitmap(bitmap, new Rect(x, y, x + width, y + height));
    }

    /**
     * Clamps a negative left or top to 0 and trims right and bottom to the source. Returns null
     * when the rect starts beyond the source or ends up empty. Example: a 100x100 source with rect
     * -10,20 to 150,90 crops 100x70 from 0,20.
     */
    public static Bitmap cropBitmap(Bitmap src, Rect rect) {
        int x = 0, y = 0;
        if (rect.left < 0)
            x = 0;
        else if (rect.left >= src.getWidth()) {
            return null;
        } else x = rect.left;
        if (rect.top < 0)
            y = 0;
        else if (rect.top >= src.getHeight()) {
            return null;
        } else y = rect.top;
        // The width is measured from the clamped x, so a negative left does not shrink the crop.
        int cropWidth = rect.right - x;
        int cropHeight = rect.bottom - y;
        if (cropWidth <= 0 || cropHeight <= 0)
            return null;
        if (cropWidth + x > src.getWidth())
            cropWidth = src.getWidth() - x;
        if (cropHeight + y > src.getHeight())
            cropHeight = src.getHeight() - y;
        if (cropWidth <= 0 || cropHeight <= 0)
            return null;
        return Bitmap.createBitmap(src, x, y, cropWidth, cropHeight);
    }

    /**
     * The casts truncate toward zero, so 10.9 becomes 10 and -0.5 becomes 0.
     */
    public static Bitmap cropByRectF(Bitmap bitmap, RectF rectf) {
        return cropBitmap(bitmap, new Rect((int) rectf.left, (int) rectf.top, (int) rectf.right, (int) rectf.bottom));
    }

    /**
     * Reads only the header. Try-with-resources closes the stream, and a missing file throws from
     * FileInputStream.
     */
    public static MySize getImageSize(String path) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (final FileInputStream stream = new FileInputStream(path)) {
            BitmapFactory.decodeStream(stream, null, options);
            return new MySize(options.outWidth, options.outHeight);
        }
    }

    /**
     * Null rects stand for the whole source and the whole destination, so passing both as null
     * stretches src over dstBitmap with source-over blending. dstBitmap must be mutable for the
     * Canvas.
     */
    public static void drawBitmapScaled(Bitmap src, Rect srcRect, Bitmap dstBitmap, Rect dstRect) {
        if (srcRect == null) {
            srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
        }
        if (dstRect == null) {
            dstRect = new Rect(0, 0, dstBitmap.getWidth(), dstBitmap.getHeight());
        }
        Canvas c = new Canvas(dstBitmap);
        c.drawBitmap(src, srcRect, dstRect, antiAliasPaint);
    }

    /**
     * Same as drawBitmapScaled but in SRC mode, so inside dstRect the destination is replaced,
     * transparent source pixels included, instead of blended.
     */
    public static void drawBitmapWithMode(Bitmap src, Rect srcRect, Bitmap dstBitmap, Rect dstRect) {
        if (srcRect == null) {
            srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
        }
        if (dstRect == null) {
            dstRect = new Rect(0, 0, dstBitmap.getWidth(), dstBitmap.getHeight());
        }
        Canvas c = new Canvas(dstBitmap);
        c.drawBitmap(src, srcRect, dstRect, srcAntiAliasPaint);
    }

    /**
     * Centres bitmap on canvas without scaling when it fits. When it is larger on a side, the
     * destination starts at 0 and is clamped to the canvas, so the whole source is squeezed into
     * it. Example: 300x100 onto 200x200 draws into 0,50 to 200,150.
     */
    public static void drawCenteredBitmap(Bitmap bitmap, Bitmap canvas) {
        Canvas c = new Canvas(canvas);
        Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        int x = (canvas.getWidth() - srcRect.width()) / 2;
        int y = (canvas.getHeight() - srcRect.height()) / 2;
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        int width = Math.min(canvas.getWidth(), srcRect.width());
        int height = Math.min(canvas.getHeight(), srcRect.height());
        Rect dstRect = new Rect(x, y, x + width, y + height);
        c.drawBitmap(bitmap, srcRect, dstRect, antiAliasPaint);
    }

    /**
     * Bitmap and GIF drawables give a createBitmap of their bitmap or current frame. Other
     * drawables are rendered onto a transparent ARGB_8888 bitmap of their intrinsic size, or 1x1
     * when they report none.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null)//如果获取不存在则返回空
            return null;
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {//通过抽象得到位图的操作类
            BitmapDrawable drawable1 = (BitmapDrawable) drawable;
            if (drawable1.getBitmap() != null)
                return Bitmap.createBitmap(drawable1.getBitmap());
        }
        if (drawable instanceof GifDrawable) {
            Bitmap bitmap1 = ((GifDrawable) drawable).getCurrentFrame();
            if (bitmap1 != null)
                return Bitmap.createBitmap(bitmap1);
        }
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        else
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0);
        Canvas canvas = new Canvas(bitmap);//通过使用Canvas来将Drawable在Canvas上绘制的内容输出到bitmap中
        // setBounds changes the drawable's own bounds, and they stay changed after this call.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    /**
     * The region goes to the native call as left, top, width and height, not as right and bottom.
     */
    public static void eraseTransparent(Bitmap dst, Rect region) {
        NativeMethods.nativeEraseBitmapToTransparentColor(dst, region.left, region.top, region.width(), region.height());
    }

    /**
     * The native tracer writes into a buffer padded by one pixel on every side. A nonzero status
     * gives null; otherwise the padding is cropped off and the buffer recycled, so the result has
     * the input's size.
     */
    public static Bitmap traceBorder(Bitmap input, int startX, int startY, int endX, int endY, boolean invert, int axis) {
        Bitmap tmpBuffer = Bitmap.createBitmap(input.getWidth() + 2, input.getHeight() + 2, Bitmap.Config.ARGB_8888);
        tmpBuffer.eraseColor(0);
        if (NativeMethods.nativeBorderTrace(input, tmpBuffer, endX, endY, startX, startY, invert, axis) != 0) {
            return null;
        }
        // The crop must come before recycle. A createBitmap of an inner region is a new bitmap, so
        // recycling the buffer leaves it intact.
        Bitmap result = Bitmap.createBitmap(tmpBuffer, 1, 1, tmpBuffer.getWidth() - 2, tmpBuffer.getHeight() - 2);
        tmpBuffer.recycle();
        return result;
    }

    /**
     * Returns null on any IOException or when the response is not a decodable image; the download
     * is decoded in full with no sampling.
     */
    public static Bitmap downloadBitmap(String url) {
        Bitmap bmp = null;
        try {
            HttpURLConnection opt = (HttpURLConnection) new URL(url).openConnection();
            opt.setDoInput(true);
            opt.connect();
            InputStream i = opt.getInputStream();
            bmp = BitmapFactory.decodeStream(i);
            i.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * The native result holds one int array per border, laid out as x0, y0, x1, y1 and so on. Each
     * border is simplified, dropped if fewer than two points remain, and loses a last point that
     * repeats the first. Example: 0,0,5,0,5,5,0,0 gives (0,0),(5,0),(5,5),(0,0), and the closing
     * (0,0) is removed if simplification keeps it.
     */
    public static List<List<PointF>> getBorderPoints(Bitmap bmp) {
        int[][] arr = NativeMethods.getBorderPointsOfBitmap(bmp);
        if (arr == null || arr.length < 1) {
            AppLogger.error(TAG, "failed to get border points of borders");
            return null;
        }
        List<List<PointF>> result = new ArrayList<>(arr.length);
        for (int i = 0; i < arr.length; i++) {
            int[] borderEntity = arr[i];
            List<PointF> borderPoints = new ArrayList<>(borderEntity.length / 2);
            for (int j = 0; j < borderEntity.length; j += 2) {
                borderPoints.add(new PointF((float) borderEntity[j], (float) borderEntity[j + 1]));
            }
            borderPoints = PathMeshUtils.INSTANCE.simplifyCurve(borderPoints);
            if (borderPoints.size() < 2) continue;
            if (borderPoints.get(0).equals(borderPoints.get(borderPoints.size() - 1))) {
                borderPoints.remove(borderPoints.size() - 1);
            }
            result.add(borderPoints);
        }
        return result;
    }


    /**
     * getConfig returns null for bitmaps whose internal format has no public Config; new bitmaps
     * then fall back to ARGB_8888.
     */
    public static Bitmap.Config getConfigOrDefault(Bitmap b) {
        Bitmap.Config config = b.getConfig();
        return config == null ? Bitmap.Config.ARGB_8888 : config;
    }

    /**
     * The native call returns left, top, right and bottom. Anything other than four values yields
     * an empty Rect, which the callers read as no visible content.
     */
    public static Rect getNonTransparentRect(Bitmap bmp) {
        int[] vertices = NativeMethods.nativegetNonTransparentRegionOfBitmap(bmp, 0, false);
        if (vertices == null || vertices.length != 4) return new Rect();
        return new Rect(vertices[0], vertices[1], vertices[2], vertices[3]);
    }

    /**
     * Loads the bitmap from cache.
     *
     * @param filePath The path of the bitmap.
     * @return The bitmap on success, null otherwise.
     */
    public static Bitmap loadFromCache(String filePath, int width, int height) {
        // Only the thumbnail cache is consulted, keyed by filePath. A null path, a cache miss or
        // an exception each give null.
        Bitmap bmp = null;
        if (filePath != null) {
            try {
                bmp = MediaFrameCache.getInstance().getThumbnail(filePath);
                if (bmp != null) return bmp;
            } catch (Exception e) {
                AppLogger.error(TAG, e);
            }
        }
        return bmp;
    }

    // ---- The names that callers use for the helpers above ----

    public static final Matrix identityMatrix = new Matrix();
    /**
     * FILTER_BITMAP_FLAG smooths scaled bitmap draws; unlike defaultPaint, it does not depend on
     * legacy mode.
     */
    public static final Paint DEFAULT_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
    public static final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public static final Paint copyPaint = new Paint();

    /**
     * Stretches the bitmap to exactly width by height.
     */
    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        // Ignores the aspect ratio. createScaledBitmap returns the input itself when it already
        // has that size.
        if (bitmap == null || bitmap.isRecycled())
            return null;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap resizeMax(Bitmap bitmap, int width, int height) {
        return scaleDown(bitmap, width, height);
    }

    /**
     * Size-only counterpart of resizeMax(Bitmap). It follows fitSizeInside's rules, so a
     * non-positive target returns size as is.
     */
    public static MySize resizeMax(MySize size, int width, int height) {
        return fitSizeInside(size, width, height);
    }

    public static Bitmap resizeFitCenter(Bitmap bitmap, int width, int height) {
        return fitCenterTransparent(bitmap, width, height);
    }

    public static Bitmap resizeCenterCrop(Bitmap bitmap, int width, int height) {
        return centerCrop(bitmap, width, height);
    }

    public static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
        return scaleFitInside(bitmap, width, height);
    }

    public static Bitmap crop(Bitmap bitmap, Rect rect) {
        return cropBitmap(bitmap, rect);
    }

    public static Bitmap cropToRect(Bitmap bitmap, RectF rect) {
        return cropByRectF(bitmap, rect);
    }

    public static void drawBitmap(Bitmap src, Rect srcRect, Bitmap dst, Rect dstRect) {
        drawBitmapScaled(src, srcRect, dst, dstRect);
    }

    public static void savePng(String path, Bitmap bitmap) {
        saveAsPng(path, bitmap);
    }

    public static void saveWebp(String path, Bitmap bitmap) throws Exception {
        saveAsWebp(path, bitmap);
    }

    public static int getExifRotationCompat(String path) {
        return getExifRotation(path);
    }

    /**
     * The bounds of the non-transparent pixels; an empty rect when there are none.
     */
    public static Rect getContentBounds(Bitmap bitmap) {
        return getNonTransparentRect(bitmap);
    }

    /**
     * Writes the bounds of the non-transparent pixels into out; null when there are none.
     */
    public static Rect getContentBounds(Bitmap bitmap, Rect out) {
        // out is written only when content exists, so on a null return it keeps its previous
        // value.
        Rect rect = getNonTransparentRect(bitmap);
        if (rect.isEmpty())
            return null;
        out.set(rect);
        return out;
    }

    /**
     * Throws when the bitmap was not made or is recycled.
     */
    public static void checkBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled())
            throw new IllegalStateException("bitmap is not available");
    }

    public static Bitmap toRgb565(Bitmap bitmap) {
        // copy with isMutable false gives an immutable RGB_565 copy that drops alpha; an RGB_565
        // input comes back itself.
        return bitmap.getConfig() == Bitmap.Config.RGB_565 ? bitmap : bitmap.copy(Bitmap.Config.RGB_565, false);
    }

    public static Bitmap toArgb8888(Bitmap bitmap) {
        // A non-ARGB_8888 input gets a mutable copy. An ARGB_8888 input is returned as is, whether
        // it is mutable or not.
        return bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
