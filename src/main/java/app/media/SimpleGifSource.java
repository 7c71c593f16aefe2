/*
 * Wraps a WebpDrawable as a MediaItem using GifSource's frame-rate, frame-index and rendering
 * logic. Unlike GifSource, it always loads from the normalized URI and skips the StringRegistry
 * check. It also derives the frame count as total duration divided by the first frame's duration.
 * Duration and frame count are cached on first successful computation. After recycle the drawable
 * is null, and accessors throw NullPointerException.
 */
package app.media;

import android.graphics.Bitmap;

import com.elrirel.data.MySize;
import com.elrirel.utils.FileUtils;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import analytics.BitmapPool;
import analytics.MediaItem;

import app.drawable.WebpDrawable;
import app.util2.BitmapUtils;

public class SimpleGifSource implements MediaItem{

    public WebpDrawable gifHandle;
    public Object lock = new Object();
    public String uri;
    public ImageDownloader.Scheme scheme;
    public float frameRate = -1;
    public volatile boolean closed = false;
    /**
     * 0 means not computed yet. A computed count of 0 is never cached, so it is recomputed on
     * every call.
     */
    public int frameCountCache = 0;
    /**
     * Negative means not yet read from the drawable; any value of 0 or more, including 0, is kept.
     */
    public int durationCache = -1;

    public SimpleGifSource(String uri) throws Exception {
        this.scheme = ImageDownloader.Scheme.ofUri(uri);
        if (scheme == ImageDownloader.Scheme.UNKNOWN) {
            this.uri = ImageDownloader.Scheme.FILE.wrap(uri);
            scheme = ImageDownloader.Scheme.ofUri(this.uri);
        }else {
            this.uri = uri;
        }
        this.uri = normalizeUri(this.uri);
        gifHandle = new WebpDrawable();
        // The same call handles every scheme; no stream is opened here.
        gifHandle.c(this.uri, false);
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
        // Reached only when the derived count exceeds 1. A positive first duration such as 100 ms
        // gives 10 frames per second.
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
        float perframemsec = 1000 / speed;
        // Same rounding and clamping as GifSource, but held in an int. At 12.5 frames per second,
        // 200 ms / 80 ms gives round(2.5) = 3.
        int framecount = Math.round(time / (perframemsec));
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
        if(frameCountCache >0)
            return frameCountCache;
        int firstdur = getFrameDuration(0);
        // A zero first-frame duration reports one frame, uncached, which makes getScale return 0.
        if (firstdur == 0)
            return 1;
        // Integer division assumes equal frames: 1200 ms with a 100 ms first frame gives 12. 1250
        // ms also gives 12, since the remainder is dropped.
        return frameCountCache =  getDuration() / firstdur;
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public int getDuration() {
        if(durationCache >= 0)
            return durationCache;
        // The drawable's own duration is read once and kept.
        return durationCache =  gifHandle.getDuration();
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
    synchronized public Bitmap getThumbnail(long time, MySize size) {
        // There is no zero-dimension check before sizing. A null pooled bitmap returns null;
        // otherwise the same bitmap is filled and returned.
        MySize targetSize = new MySize(getWidth(), getHeight());
        targetSize = BitmapUtils.fitInside(targetSize, size.width, size.height);
        Bitmap bmp = BitmapPool.obtainArgb8888(targetSize.width, targetSize.height);
        if(bmp == null)
            return null;
        gifHandle.j(bmp, time);
        return bmp;
    }
}
