/*
 * Describes a still image for the MediaItem interface. The URI is normalized once in the
 * constructor. decodeSize reads width and height lazily and applies EXIF rotation. getThumbnail
 * decodes a fresh bitmap through the shared ImageEngine decoder on every call. The timing methods
 * describe one untimed frame, and recycle has nothing to release.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.elrirel.data.MySize;
import com.elrirel.utils.FileUtils;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.download.a_2;

import java.io.InputStream;

import analytics.MediaItem;

import app.util2.AppLogger;
import app.util2.BitmapUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import imagecore.ImageEngine;

import imaging.Dimensions;


import cacheutils.CacheKeyFactory;

public class ImageSource implements MediaItem {

    /**
     * Kept unnormalized for the memory-cache key and the decoding info, while uri holds the
     * normalized form used to open streams.
     */
    public String originalUri;
    public String uri;
    public MySize size;

    public ImageSource(String originaluri, String uri) {
        this.uri = uri;
        this.originalUri = originaluri;
        this.uri = normalizeUri(uri);
    }

    public  String normalizeUri(String uri) {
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

    /**
     * Exceptions are logged, not thrown. If the stream step fails, size stays null; if only the
     * rotation step fails, the unrotated size is kept.
     */
    public void decodeSize() {

        try {

            ImageEngine.getInstance().getDownloader();
            try (InputStream downloadStream = a_2.c(uri, null)){
                size = BitmapUtils.getStreamSize(downloadStream);
            }
            int exifRotation = BitmapUtils.getExifRotation(uri);
            // Rotates the rectangle about its centre and keeps the bounding box. A 4000 x 3000
            // image rotated 90 degrees reports 3000 x 4000; 180 degrees leaves the size unchanged.
            if(exifRotation!= 0){
                RectF r = new RectF(0, 0, this.size.width, this.size.height);   //待转换的矩形
                Matrix m = new Matrix();
                m.preRotate(exifRotation, r.width()/2, r.height()/2);
                m.mapRect(r);
                this.size = new MySize(r.width(), r.height());
            }
        } catch (Exception e) {
            AppLogger.error("BitmapMediaDecode", e);
        }
    }


    @Override
    public float getScale() {
        return 0;
    }

    @Override
    public void dispose() {
        recycle();
    }

    @Override
    public void recycle() {

    }

    @Override
    public int getHeight() {
        // Size is decoded on first use. While decoding keeps failing, every call retries it and
        // then returns 0.
        if(size!=null)
            return size.height;
        decodeSize();
        if(size!=null)
            return size.height;
        return 0;
    }

    @Override
    public int getWidth() {
        if(size!= null)
            return size.width;
        decodeSize();
        if(size!=null)
            return size.width;
        return 0;
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public int getOrientation() {
        // A constant single frame. With getDuration and getScale both 0, it gives the image the
        // same shape the GIF sources give a one-frame image.
        return 1;
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public Bitmap getFrameAt(long time, MySize size) throws Exception{

        // The time is ignored, and index 0 is passed to getThumbnail, which ignores its index too.
        return getThumbnail(0, size);
    }

    @Override
    public Bitmap getThumbnail(long index, MySize size) throws Exception {
        Dimensions dimens = new Dimensions(size.width, size.height);
        // The key combines the original URI with the requested dimensions, so each requested size
        // gets its own cache entry.
        String memoryCacheKey = CacheKeyFactory.createKey(this.originalUri, dimens);

        DisplayImageOptions option = ImageEngine.getInstance().getDefaultOptions();
        // Decodes from the normalized uri with the engine's default options, scaling the image to
        // fit inside the requested size.
        ImageDecodingInfo imgInfo = new ImageDecodingInfo(memoryCacheKey, this.uri, this.originalUri,
                new ImageSize(dimens.getWidth(), dimens.getHeight()),
                ViewScaleType.FIT_INSIDE, ImageEngine.getInstance().getDownloader(), option);
        return ImageEngine.getInstance().getDecoder().decode(imgInfo);
    }

    @Override
    public boolean isGif() {
        return false;
    }

}
