/*
 * Opens a local video file through VideoGrabber and serves frames as bitmaps. The constructor
 * strips any URI scheme and reads size, frame count, duration and frame rate once. If opening
 * fails, it records the path in StringRegistry. getThumbnail clamps times past the end and first
 * tries a pre-decoded frame file from PreloadCache. Otherwise it grabs the frame into a pooled
 * bitmap, posting a BadFrame notification on failure. recycle, dispose and finalization release
 * the decoder; isDownloaded, getThumbnail and isGif reopen it when needed.
 */
package app.media;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import com.elrirel.data.MySize;
import com.elrirel.utils.FileUtils;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import analytics.BitmapPool;
import analytics.MediaItem;
import analytics.NotificationCenter;
import analytics.PerfTracker;

import app.album.PreloadCache;
import app.album.StringRegistry;
import app.encode.VideoGrabber;
import app.util2.AppLogger;
import app.util2.BitmapUtils;
import app.util2.Md5Utils;

public class VideoSource implements MediaItem {

    /**
     * Null after recycle; the synchronized isDownloaded, getThumbnail and isGif recreate it from
     * uri before use.
     */
    public VideoGrabber decoder;
    public  String uri;
    public int duration;
    public int frameCount;
    public float frameDurationMs;
    public float frameRateValue;
    public List<Pair<Long, Long>> frameTimes=new ArrayList<>();
    /**
     * Computed by Md5Utils from the file path and passed to PreloadCache to find pre-decoded frame
     * files.
     */
    public String predecodePath;
    public MySize size;
    public PerfTracker predecodeQueue = new PerfTracker("video predecode");


    public VideoSource(String uri){
        super();
        try {
            ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(uri);
            // Any recognised scheme prefix is cropped, so the file check and the grabber get a
            // plain path; unknown schemes are kept as given.
            if(scheme != ImageDownloader.Scheme.UNKNOWN){
                uri = scheme.crop(uri);
            }
            this.uri = uri;
            if(!FileUtils.isReadableFile(this.uri)){
                throw new IllegalStateException("File not exist,"+this.uri);
            }
            this.predecodePath = Md5Utils.fileMd5ForPath(this.uri, true);
            decoder = new VideoGrabber(this.uri);
            size = decoder.getVideoSize();
            frameCount = decoder.getFrameCount();
            duration = (int) decoder.getTotalDuration();
            frameRateValue = decoder.getFrameRate();
            // Milliseconds per frame, for example 25 frames per second gives 40 ms; getThumbnail
            // uses it to step back from the end.
            frameDurationMs = 1000 / frameRateValue;
        }catch (Exception e){
            // Any failure except one whose message is "bad image file" adds the path to
            // StringRegistry, which GifSource checks before loading. The exception is then
            // rethrown.
            if(!TextUtils.equals("bad image file", e.getMessage()))
                StringRegistry.getInstance().addKey(this.uri);
            throw e;
        }
    }


    @Override
    public float getScale() {
        return frameRateValue;
    }

    @Override
    synchronized public void recycle() {
        if(decoder != null) {
            decoder.release();
            decoder = null;
        }
    }

    /**
     * Returns the pre-decoded frame for index, sampled to the target size, or null when no
     * readable file is found.
     */
    public Bitmap decodePredecoded(long index, MySize targetSize) {
        String localpath = PreloadCache.INSTANCE.getFramePath(this.predecodePath, index);
        if(localpath!= null && localpath.length()>0 && FileUtils.isReadableFile(localpath)){
            Bitmap bitmap = BitmapUtils.decodeFileSampled(localpath, targetSize.width, targetSize.height);
            // A file that exists but will not decode is deleted. Later calls for that index then
            // return null at once, and the caller falls back to the grabber.
            if(bitmap == null){
                AppLogger.errorf("VideoMediaDecode", "failed to decode predecod image:%s,delete it", localpath);
                FileUtils.deleteFile(localpath);
                return null;
            }
            return bitmap;
        }
        return null;
    }

    @Override
    public void dispose(){
        recycle();
    }

    @Override
    public synchronized void finalize() throws Throwable {
        super.finalize();
        this.recycle();
    }

    @Override
    public int getHeight(){
        if(this.size!=null)
            return this.size.height;
        return 0;
    }

    @Override
    public int getWidth(){
        if(this.size!= null)
            return this.size.width;
        return 0;
    }

    @Override
    synchronized public boolean isDownloaded() {
        if(this.decoder == null){
            this.decoder = new VideoGrabber(this.uri);
        }
        // True only when the grabber reports an audio track and no image stream.
        return decoder.hasAudio() && !decoder.hasImage();
    }

    @Override
    public int getOrientation(){
        //for video,orientation is same as frame numbers
        return this.frameCount;
    }

    @Override
    public boolean isVideo() {
        return true;
    }

    @Override
    public int getDuration(){
        return this.duration;
    }


    @Override
    public Bitmap getFrameAt(long time, MySize size) throws Exception{
        return this.getThumbnail(time, size);
    }
    @Override
    synchronized public Bitmap getThumbnail(long time, MySize size) throws Exception  {
        if(this.decoder == null){
            this.decoder = new VideoGrabber(this.uri);
        }
        if(this.size.width == 0 || this.size.height == 0) {
            AppLogger.errorf("VideoMediaDecode", "video size is 0");
            return null;
        }

        long decodeTime = time;
        // With a duration of 2000 ms at 40 ms per frame, any time of 2000 ms or more becomes
        // round(1960) = 1960 ms. A duration of 0 disables this clamp.
        if(this.duration >0 && time >= this.duration){
            //past the end: use the position of the last frame
            decodeTime = Math.round(this.duration - this.frameDurationMs);
            AppLogger.errorf("VideoMediaDecode","grab video at %d, totalduration:%d,so use newpos:%d", time, this.duration, decodeTime);
        }


        // Pre-decoded files are consulted only when the decoder reports no alpha, and the clamped
        // time serves as their index.
        if(!this.decoder.hasAlpha()){
            Bitmap bmp = this.decodePredecoded(decodeTime, size);
            if(bmp != null){
                return bmp;
            }
        }
        MySize targetSize = BitmapUtils.fitInside(this.size, size.width, size.height);
        // If fitting yields a zero dimension, the native video size is used instead.
        if(targetSize.width == 0 || targetSize.height == 0){
            targetSize.width = this.size.width;
            targetSize.height = this.size.height;
        }


        Bitmap frameBmp = BitmapPool.obtainArgb8888(targetSize.width, targetSize.height);
        // The frame is grabbed at the clamped time into the pooled bitmap; a result of 0 returns
        // that bitmap.
        int result = decoder.grabFrame(frameBmp, decodeTime, true);
        if(result == 0) {
            return frameBmp;
        }else{
            //recycle bitmap
            BitmapPool.returnToPool(frameBmp);

            Map<String, Object> userInfo = new HashMap<>();
            userInfo.put("url", this.uri);
            // The notification carries the requested time, not the clamped one.
            userInfo.put("frameindex",  time);
            // -1024 is the grabber's end-of-stream result
            userInfo.put("isEOF", result == -1024);
            NotificationCenter.postNotification("BadFrame", userInfo);
            return null;
        }
    }

    @Override
    synchronized public boolean isGif() {
        if(this.decoder == null){
            this.decoder = new VideoGrabber(this.uri);
        }
        return this.decoder.hasAudio();
    }

}
