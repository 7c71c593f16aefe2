/*
 * Stand-in for the app's own native library (the native methods of com.elrirel.natives.NativeMethods),
 * which is not in the tree and can't be had. A Robolectric shadow, named by `shadows=` in
 * robolectric.properties: each member below does the work that its name, parameters and callers say,
 * in Java over the bitmaps' pixels and the files. Native methods that no member here implements answer
 * 0, false or null, as instrumentation makes them.
 */
package com.elrirel.shadows;

import android.graphics.Bitmap;

import com.elrirel.natives.NativeMethods;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import pl.droidsonroids.gif.GifIOException;

@Implements(NativeMethods.class)
public class ShadowNativeMethods {

    // ---- works' pages ----

    /** A page's bytes, as written by saveProjectData; null when the file can't be read. */
    @Implementation
    protected static byte[] readProjectData(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes a page's bytes to path as given; false when the file can't be written. */
    @Implementation
    protected static boolean saveProjectData(String path, byte[] content) {
        try {
            Files.write(new File(path).toPath(), content);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- masks, mattes and regions (BitmapPixels) ----

    /** Intersects two masks: each channel of imgz keeps the smaller of the two. */
    @Implementation
    protected static void imageOpAnd(Bitmap imgz, Bitmap imgz2) {
        BitmapPixels.combine(imgz, imgz2, true);
    }

    /** Unites two masks: each channel of imgz takes the larger of the two. */
    @Implementation
    protected static void imageOpOr(Bitmap imgz, Bitmap imgz2) {
        BitmapPixels.combine(imgz, imgz2, false);
    }

    /** The same union, as the matte tools name it. */
    @Implementation
    protected static void imageOrOp(Bitmap imgz, Bitmap imgz2) {
        BitmapPixels.combine(imgz, imgz2, false);
    }

    /** The image's alpha is multiplied by the (parent's) mask's. */
    @Implementation
    protected static void imageAlphaMask(Bitmap img, Bitmap mask) {
        BitmapPixels.alphaMask(img, mask);
    }

    /** Feathers the edges: a box blur of the given horizontal and vertical radii (BaseLayer's x, y). */
    @Implementation
    protected static void maskFeather(Bitmap bitmap, int radius, int deviation) {
        BitmapPixels.feather(bitmap, BitmapPixels.box(radius), BitmapPixels.box(deviation), false);
    }

    /** Feathers the edges with a Gaussian blur; reserveA lets no pixel grow more opaque. */
    @Implementation
    protected static void featherImage(Bitmap bitmap, int radius, int deviation, boolean reserveA) {
        float[] k = BitmapPixels.gaussian(radius, deviation);
        BitmapPixels.feather(bitmap, k, k, reserveA);
    }

    /** {left, top, right, bottom} of the pixels more opaque than the tolerance; null when none. */
    @Implementation
    protected static int[] nativegetNonTransparentRegionOfBitmap(Bitmap bitmap, int tolerance, boolean alpha) {
        return BitmapPixels.opaqueBounds(bitmap, tolerance);
    }

    /** The outer border of each drawn region, as flat x,y pairs. */
    @Implementation
    protected static int[][] getBorderPointsOfBitmap(Bitmap bitmap) {
        return BitmapPixels.borders(bitmap);
    }

    /**
     * The smart selection's flood fill, with its caller's arguments (BitmapUtils.traceBorder): the
     * colour tolerances below and above the seed, the seed, and the colour marked in the mask (one
     * pixel larger on each side). 0 on success.
     */
    @Implementation
    protected static int nativeBorderTrace(Bitmap bmp, Bitmap mask, int y, int x, int reserved, int limitSides,
                                           boolean reserveA, int maxDeep) {
        return BitmapPixels.floodFill(bmp, mask, y, x, reserved, limitSides, maxDeep);
    }

    /** img's pixels where mask is drawn (or clear, when inverse) take the colour. */
    @Implementation
    protected static void setColorByMask(Bitmap img, int color, Bitmap mask, boolean isInverse) {
        BitmapPixels.colorByMask(img, color, mask, isInverse);
    }

    /** Copies src into the second bitmap where the third (the mask) is drawn, as its callers pass them. */
    @Implementation
    protected static void copyImageWithMask(Bitmap src, Bitmap mask, Bitmap dst) {
        BitmapPixels.copyWithMask(src, mask, dst);
    }

    /** img1 takes img2's drawn pixels. */
    @Implementation
    protected static void drawImageOverOrignal(Bitmap img1, Bitmap img2) {
        BitmapPixels.drawOver(img1, img2);
    }

    /** Every drawn pixel takes the colour. */
    @Implementation
    protected static void replaceNonTransparentColor(Bitmap bitmap, int replacementColor) {
        BitmapPixels.replaceDrawn(bitmap, replacementColor);
    }

    /**
     * Keys a colour out of src into mat, with its caller's arguments (GreenScreenCutter): the key
     * colour, the hue, saturation and brightness limits, whether the edge is softened, and by how much.
     */
    @Implementation
    protected static void greenScreenCut(Bitmap src, Bitmap dst, Bitmap mat, int redTarget, int greenTarget,
                                         int blueTarget, int alphaValue, boolean needReverseMask, int mode) {
        BitmapPixels.greenScreen(src, dst, mat, redTarget, greenTarget, blueTarget, alphaValue,
                needReverseMask, mode, false);
    }

    // ---- path geometry ----

    /** The signed angle, in radians, that turns (x2, y2) onto (x, y). */
    @Implementation
    protected static float vectorCrossDegree(float x, float y, float x2, float y2) {
        return (float) Math.atan2(x * y2 - y * x2, x * x2 + y * y2);
    }

    /** a reflected through target, its distance scaled by the factor (1: the mirror point). */
    @Implementation
    protected static float[] lineSymmetryPoint(float[] a, float[] target, float lifetime) {
        return new float[]{target[0] + (target[0] - a[0]) * lifetime, target[1] + (target[1] - a[1]) * lifetime};
    }

    /** The point beyond target, on the line from a through it, at the given distance from target. */
    @Implementation
    protected static float[] lineSymmetryPointWithDistance(float[] a, float[] target, float offsetTarget) {
        double dx = target[0] - a[0], dy = target[1] - a[1];
        double len = Math.hypot(dx, dy);
        if (len == 0) {
            return new float[]{target[0], target[1]};
        }
        return new float[]{(float) (target[0] + dx / len * offsetTarget), (float) (target[1] + dy / len * offsetTarget)};
    }

    // ---- WebP (WebpFiles) ----

    @Implementation
    protected static boolean saveToStaticwebp(Bitmap bitmap, String path) {
        return WebpFiles.saveStill(bitmap, path);
    }

    @Implementation
    protected static long webp_create(int width, int height, String fileName) {
        return WebpFiles.create(width, height, fileName);
    }

    /** delay: the time since the frame before, which it ends (WebpEncoder's timestamps). */
    @Implementation
    protected static void webp_addFrame(long webpimageWR, Bitmap bitmap, int delay) {
        WebpFiles.addFrame(webpimageWR, bitmap, delay);
    }

    /** Writes the file; its callers pass the last frame's duration. */
    @Implementation
    protected static void webp_finish(long webpimageWR, int compress) {
        WebpFiles.finish(webpimageWR, compress);
    }

    @Implementation
    protected static long openWebpFile(String path, boolean onlyLast) throws GifIOException {
        long handle = WebpFiles.openFile(path);
        if (handle == 0) {
            throw new GifIOException(101, "not a WebP file: " + path);
        }
        return handle;
    }

    @Implementation
    protected static long openByteArray(byte[] bytes, boolean isAssets) throws GifIOException {
        long handle = WebpFiles.open(bytes);
        if (handle == 0) {
            throw new GifIOException(101, "not WebP data");
        }
        return handle;
    }

    @Implementation
    protected static int getNumberOfFrames(long addr) {
        return WebpFiles.frameCount(addr);
    }

    @Implementation
    protected static int getWidth(long addr) {
        return WebpFiles.width(addr);
    }

    @Implementation
    protected static int getHeight(long addr) {
        return WebpFiles.height(addr);
    }

    @Implementation
    protected static int getDuration(long addr) {
        return WebpFiles.duration(addr);
    }

    @Implementation
    protected static int getFrameDuration(long addr, int index) {
        return WebpFiles.frameDuration(addr, index);
    }

    @Implementation
    protected static int[] getFrameDurations(long addr) {
        return WebpFiles.frameDurations(addr);
    }

    @Implementation
    protected static boolean isOpaque(long addr) {
        return WebpFiles.opaque(addr);
    }

    @Implementation
    protected static int getNextDrawFrameIndex(long native_info) {
        return WebpFiles.nextIndex(native_info);
    }

    /** Draws the next frame into the bitmap; answers its duration. */
    @Implementation
    protected static long renderFrame(long frameAddr, Bitmap bitmap) {
        return WebpFiles.renderNext(frameAddr, bitmap);
    }

    /** Brings the bitmap, which holds frame `method` (none when negative), to the frame. */
    @Implementation
    protected static void seekToFrame(long frameAddr, int frameNumber, Bitmap bitmap, int method) {
        WebpFiles.seek(frameAddr, frameNumber, bitmap, method);
    }

    @Implementation
    protected static void free(long addr) {
        WebpFiles.free(addr);
    }

    // ---- video and audio ----

    @Implementation
    protected static long beginGraber(String src) {
        return MediaHandles.add(Mp4VideoGrabber.open(src));
    }

    @Implementation
    protected static int[] getVideoSize(long handle) {
        Mp4VideoGrabber g = MediaHandles.get(handle, Mp4VideoGrabber.class);
        return g == null ? null : new int[]{g.width, g.height};
    }

    @Implementation
    protected static float getFrameRate(long handle) {
        Mp4VideoGrabber g = MediaHandles.get(handle, Mp4VideoGrabber.class);
        return g == null ? 0 : g.frameRate();
    }

    @Implementation
    protected static float getTotalDuration(long handle) {
        Mp4VideoGrabber g = MediaHandles.get(handle, Mp4VideoGrabber.class);
        return g == null ? 0 : g.durationMs;
    }

    @Implementation
    protected static int getFrameCount(long handle) {
        Mp4VideoGrabber g = MediaHandles.get(handle, Mp4VideoGrabber.class);
        return g == null ? 0 : g.frameCount;
    }

    @Implementation
    protected static long getVideoStartTime(long handle) {
        return 0;
    }

    @Implementation
    protected static boolean graber_hasAlpha(long handle) {
        return false;
    }

    @Implementation
    protected static boolean graber_hasAudio(long handle) {
        Mp4VideoGrabber g = MediaHandles.get(handle, Mp4VideoGrabber.class);
        return g != null && g.audio;
    }

    @Implementation
    protected static boolean graber_hasImage(long handle) {
        return MediaHandles.get(handle, Mp4VideoGrabber.class) != null;
    }

    @Implementation
    protected static int grabFrame(long handle, android.graphics.Bitmap bitmap, long time, boolean exact) {
        Mp4VideoGrabber g = MediaHandles.get(handle, Mp4VideoGrabber.class);
        return g == null || bitmap == null ? -1 : g.grabFrame(bitmap, time);
    }

    @Implementation
    protected static void stopGraber(long handle) {
        Mp4VideoGrabber g = MediaHandles.remove(handle, Mp4VideoGrabber.class);
        if (g != null) g.close();
    }

    @Implementation
    protected static long audioDecode_open(String path) {
        return MediaHandles.add(PcmAudioDecoder.open(path));
    }

    @Implementation
    protected static long audioDecode_getStartTime(long handle) {
        return 0;
    }

    @Implementation
    protected static long audioDecode_getTotalTime(long handle) {
        PcmAudioDecoder d = MediaHandles.get(handle, PcmAudioDecoder.class);
        return d == null ? 0 : d.totalMs();
    }

    @Implementation
    protected static long audioDecode_getBitrate(long handle) {
        PcmAudioDecoder d = MediaHandles.get(handle, PcmAudioDecoder.class);
        return d == null ? 0 : d.bitrate;
    }

    @Implementation
    protected static byte[] audioDecode_grabSample(long handle, long needTime) {
        PcmAudioDecoder d = MediaHandles.get(handle, PcmAudioDecoder.class);
        return d == null ? null : d.grab(needTime);
    }

    @Implementation
    protected static long audioDecode_getNextPos(long handle) {
        PcmAudioDecoder d = MediaHandles.get(handle, PcmAudioDecoder.class);
        return d == null ? 0 : d.nextPos();
    }

    @Implementation
    protected static int audioDecode_seek(long handle, long seekTime) {
        PcmAudioDecoder d = MediaHandles.get(handle, PcmAudioDecoder.class);
        return d == null ? -1 : d.seek(seekTime);
    }

    @Implementation
    protected static void audioDecode_close(long handle) {
        MediaHandles.remove(handle, PcmAudioDecoder.class);
    }

    @Implementation
    protected static long audioEncode_begin(String path, long bitrate) {
        return path == null ? 0 : MediaHandles.add(new PcmAudioEncoder(path));
    }

    @Implementation
    protected static int audioEncode_writePCM(long handle, byte[] pcm) {
        PcmAudioEncoder e = MediaHandles.get(handle, PcmAudioEncoder.class);
        return e == null ? -1 : e.write(pcm);
    }

    @Implementation
    protected static int audioEncode_finish(long handle) {
        PcmAudioEncoder e = MediaHandles.remove(handle, PcmAudioEncoder.class);
        return e == null ? -1 : e.finish();
    }

    @Implementation
    protected static long video_extractVideo(String srcPath, long beginMs, long endMs, String destPath) {
        Mp4VideoCutter cut = new Mp4VideoCutter(srcPath, beginMs, endMs, destPath);
        new Thread(cut, "video cut").start();
        return MediaHandles.add(cut);
    }

    @Implementation
    protected static int video_getExtractProgress(long handle) {
        Mp4VideoCutter cut = MediaHandles.get(handle, Mp4VideoCutter.class);
        return cut == null ? 100 : cut.progress();
    }

    @Implementation
    protected static int video_getExtractStatus(long handle) {
        Mp4VideoCutter cut = MediaHandles.get(handle, Mp4VideoCutter.class);
        return cut == null ? 0 : cut.status();
    }

    @Implementation
    protected static long video_finishExtractVideo(long handle) {
        Mp4VideoCutter cut = MediaHandles.remove(handle, Mp4VideoCutter.class);
        return cut == null ? 0 : cut.startMs();
    }

    @Implementation
    protected static void video_cancelExtract(long handle) {
        Mp4VideoCutter cut = MediaHandles.get(handle, Mp4VideoCutter.class);
        if (cut != null) cut.cancel();
    }
}
