/*
 * Describes an image, GIF or video item with size, scale, orientation and download state, and
 * extracts frames and thumbnails at a given time in milliseconds.
 */
package analytics;

import android.graphics.Bitmap;

import com.elrirel.data.MySize;

import app.async.Disposable;

public interface MediaItem extends Disposable {
    float getScale();
    int getWidth();
    int getHeight();
    boolean isDownloaded();
    void recycle();

    /**
     * 视频相关
     */
    boolean isVideo();
    int getDuration();
    Bitmap getFrameAt(long timeMs, MySize targetSize) throws Exception;
    Bitmap getThumbnail(long timeMs, MySize targetSize) throws Exception;
    boolean isGif();
    int getOrientation();
}
