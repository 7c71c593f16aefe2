/*
 * Stand-in for the native GIF encoder behind com.elrirel.gifmaker.MyGifMaker (its native methods are
 * in the app's native library, which is not in the tree). A Robolectric shadow, named by `shadows=`
 * in robolectric.properties: it hands the frames on to the app's own GIF writer, app.maker.GifFileMaker
 * (a palette per frame, LZW), with their delays, the loop count and the background colour.
 */
package com.elrirel.shadows;

import android.graphics.Bitmap;

import app.maker.GifFileMaker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.elrirel.gifmaker.MyGifMaker", isInAndroidSdk = false)
public class ShadowMyGifMaker {

    /** Opens outputPath for a GIF of width x height that repeats loop times (0: for ever). */
    @Implementation
    protected static long beginGifWithSize(int width, int height, int loop, long opaque, String outputPath, boolean loopback, int reventToLastFreme) {
        return MediaHandles.add(new GifFileMaker(width, height, loop, (int) opaque, outputPath, false, 0));
    }

    /** Adds the bitmap as the next frame, shown for delay ms. */
    @Implementation
    protected static void encodeGifFrame(long gif, Bitmap bitmap, int delay) {
        GifFileMaker maker = MediaHandles.get(gif, GifFileMaker.class);
        if (maker != null) maker.addFrame(bitmap, delay);
    }

    @Implementation
    protected static void finishEncodeGif(long gif) {
        GifFileMaker maker = MediaHandles.remove(gif, GifFileMaker.class);
        if (maker != null) maker.finish();
    }
}
