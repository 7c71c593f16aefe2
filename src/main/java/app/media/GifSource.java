/*
 * Loads an animated image into a GifInfoHandle and exposes it as a MediaItem. The constructor
 * normalizes the URI and loads either from the file or from a downloaded stream. getScale and
 * getDuration derive timing from the first frame's duration and from the frame count that
 * getOrientation reports. frameIndexAt turns a time in milliseconds into a clamped frame index,
 * and getThumbnail renders that index into a pooled bitmap. After recycle or dispose the handle is
 * null, so every accessor that uses it throws NullPointerException.
 */
package app.media;

import android.graphics.Bitmap;

import com.elrirel.data.MySize;
import com.elrirel.utils.FileUtils;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.download.a_2;

import java.io.InputStream;

import analytics.BitmapPool;
import analytics.MediaItem;

import app.album.StringRegistry;
import app.util2.BitmapUtils;

import imagecore.ImageEngine;

import layout.mydrawbles.GifInfoHandle;

public class GifSource implements MediaItem{

    public GifInfoHandle gifHandle;
    public Object lock = new Object();
    public String uri;
    public ImageDownloader.Scheme scheme;
    /**
     * Negative means the rate has not been computed yet; getScale stores its first result here,
     * including 0 for single-frame or untimed images.
     */
    public float frameRate = -1;
    public volatile boolean closed = false;

    public GifSource(String uri) throws Exception {
        this.scheme = ImageDownloader.Scheme.ofUri(uri);
        // A URI with no recognised scheme is treated as a bare path and wrapped as a file URI, so
        // the recomputed scheme becomes FILE.
        if (scheme == ImageDownloader.Scheme.UNKNOWN) {
            this.uri = ImageDownloader.Scheme.FILE.wrap(uri);
            scheme = ImageDownloader.Scheme.ofUri(this.uri);
        }else {
            this.uri = uri;
        }
        this.uri = normalizeUri(this.uri);
        // Refuses any URI already recorded in StringRegistry; VideoSource's constructor adds
        // entries there when its own opening fails.
        if(StringRegistry.getInstance().hasKey(this.uri))
            throw new Exception("bad image file");
        gifHandle = new GifInfoHandle();
        if (scheme == ImageDownloader.Scheme.FILE) {
            gifHandle.c(this.uri, false);
        }else {
            ImageEngine.getInstance().getDownloader();
            // Try-with-resources closes the stream once the handle has loaded from it, even when
            // loading throws.
            try(InputStream downloadStream = a_2.c(uri, null)) {
                gifHandle.loadStream(downloadStream, false);
            }
        }
    }

    @Override
    public float getScale() {
        if(frameRate >= 0)
            return frameRate;
        int framecount = getOrientation();
        if(framecount <= 1) {
            frameRate = 0;
            return frameRate;
        }
        // With a positive first-frame duration the rate is its inverse, for example 80 ms gives
        // 1000 / 80 = 12.5 frames per second; later frames are not examined.
        int firstdur = getFrameDuration(0);
        if(firstdur > 0) {
            frameRate = 1000.0f / firstdur;
            return frameRate;
        }
        int dur = getDuration();
        if(dur == 0) {
            frameRate = 0;
            return frameRate;
        }

        // Frames divided by seconds: 20 frames over 2000 ms gives 20 / 2.0 = 10 frames per second.
        frameRate = 1.0f*getOrientation()/((dur*1.0f)/1000);
        return frameRate;
    }


    @Override
    public void recycle() {
        if(gifHandle!=null){
            gifHandle.b();
            gifHandle = null;
        }
    }

    /**
     * A readable absolute path gets the file scheme, and an existing file URI is cropped and
     * wrapped again. Anything else comes back unchanged, including null or an unreadable absolute
     * path.
     */
    public String normalizeUri(String uri) {
        if (uri != null) {
            if (uri.startsWith("/")) {
                if (FileUtils.isReadableFile(uri)) {
                    uri = ImageDownloader.Scheme.FILE.wrap(uri);
                }
            } else {
                ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(uri);
                if (scheme == ImageDownloader.Scheme.FILE) {
                    String fileuri = scheme.crop(uri);
                    uri = scheme.wrap(fileuri);
                }
            }
        }
        return uri;
    }

    public int getFrameDuration(int frame) {
        return gifHandle.k(frame);
    }

    @Override
    public void dispose() {
        recycle();
    }

    public long frameIndexAt(long time) {
        float speed = this.getScale();
        if(speed <= 0 )
            return 0;
        int duration = this.getDuration();
        if(duration <= 0)
            return 0;
        // Rounds to the nearest frame and clamps to the last one. At 10 frames per second, 250 ms
        // gives round(2.5) = 3; 5000 ms over 20 frames gives 50, clamped to 19.
        float perframemsec = 1000 / speed;
        long framecount = Math.round(time / (perframemsec));
        int framenum = getOrientation();
        return framecount>=framenum?framenum-1:framecount;
    }


    @Override
    public int getHeight() {
        return gifHandle.getHeight();
    }

    @Override
    public int getWidth() {
        return gifHandle.getWidth();
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public int getOrientation() {
        return gifHandle.i();
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public int getDuration() {
        int framecount = this.getOrientation();
        if(framecount <= 1)
            return 0;
        // Assumes every frame lasts as long as the first, so 15 frames of 40 ms give 600 ms; a
        // single frame gives 0.
        return getFrameDuration(0)*framecount;
    }

    @Override
    public Bitmap getFrameAt(long time, MySize size) throws Exception{

        return getThumbnail(this.frameIndexAt(time), size);
    }

    @Override
    public boolean isGif() {
        return false;
    }

    @Override
    public synchronized Bitmap getThumbnail(long time, MySize size) {
        if(getWidth() <= 0 || getHeight() <= 0)
            return null;

        // The output size is the source size fitted inside the requested width and height, and a
        // null pooled bitmap returns null.
        MySize targetSize = new MySize(getWidth(), getHeight());
        targetSize = BitmapUtils.fitInside(targetSize, size.width, size.height);
        Bitmap bmp = BitmapPool.obtainArgb8888(targetSize.width, targetSize.height);
        if(bmp == null)
            return null;
        gifHandle.j(bmp, time);
        return bmp;
    }
}
