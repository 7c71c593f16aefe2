/*
 * Describes a run of evenly spaced frames in one media resource: a start position, a step per
 * frame, a frame count and a preload window, optionally backed by a VideoToGifItem. Factory
 * methods build it from a MediaItem, creating one when none is passed, or from an item, and
 * toVideoToGifItem builds and keeps an item on demand. Both synchronized bitmap getters map a
 * frame index to a position and pick the converted file when the item reports it readable,
 * otherwise the raw resource. For video they try a keyed cached MediaItem before falling back to
 * MediaFrameCache. The transient cache id and flag track which of the two files the last call
 * used.
 */
package com.elrirel.data.maker_entity;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.elrirel.utils.FileUtils;

import java.io.Serializable;

import analytics.MediaFrameCache;
import analytics.MediaCodecFactory;
import analytics.MediaItem;

import org.nustaq.serialization.annotations.Version;

import app.util2.AppLogger;
import app.util2.Md5Utils;

public class MakerFrames implements Serializable {
    static final String TAG = "MakerFrame";

    public long       resFrom; // 开始时刻
    public int        resIncrPosPerFrame;// 每帧间隔
    public int        resFrameCount;// 总帧数
    public String resid = null;

    public boolean isVideo = false;

    public long       preloadFrom;// 预加载开始时刻
    public long       preloadEnd;// 预加载结束时刻


    @Version(11)
    public VideoToGifItem videoToGifItem;

    /**
     * Key under which the video's MediaItem is cached and looked up through MediaCodecFactory. A
     * fresh value is generated whenever the source switches between the converted and the raw
     * file, so the key changes with the file. It is transient, so it is not written out with the
     * object.
     */
    transient String curCacheId = Md5Utils.generateUuidMd5();
    transient volatile boolean currentUseConvert = false; // 保存当前使用的是否为转换后的文件

    public MakerFrames() {
    }

    /**
     * 创建视频帧
     */
    public static MakerFrames createByVideo(String resid, MediaItem meta) {
        try {
            // When no metadata is passed, the source is created here and cached only after the
            // frames are built, so a failure before that point leaves nothing cached.
            boolean needCache = false;
            if (meta == null) {
                needCache = true;
                meta = MediaCodecFactory.createSource(resid);
            }
            int duration = meta.getDuration();
            // The frame rate is read from getScale(); posIncrPerFrame is 1000 / that value,
            // so a value of 0 throws ArithmeticException and the method returns null.
            int framerate = (int) meta.getScale();
            int posIncrPerFrame = 1000 / framerate;
            // The frame count is the duration divided by the step, and the preload end is set to
            // the duration.
            int frameCount = duration / posIncrPerFrame;
            // Frames start at position 0 and the preload window runs from 0 to the duration.
            // Example: a scale of 25 gives a step of 40, and a duration of 10000 then gives 250
            // frames; a scale of 29.97 is truncated to 29, giving a step of 34.
            MakerFrames f = new MakerFrames(0, posIncrPerFrame, frameCount, resid, true, 0, duration);
            if (needCache) {
                MediaCodecFactory.cacheSource(resid, meta);
            }
            return f;
        } catch (Exception e) {
            AppLogger.error(TAG, e);
            return null;
        }
    }

    /**
     * 静态图/gif图的帧信息
     */
    public static MakerFrames createGifOrBitmapFrames(String resid, MediaItem meta) {
        try {
            boolean needCache = false;
            if (meta == null) {
                needCache = true;
                meta = MediaCodecFactory.createSource(resid);
            }
            int duration = meta.getOrientation();
            // Each frame advances the position by 1, so frame index and position coincide, and the
            // preload window runs from 0 to the frame count.
            int posIncrPerFrame = 1;
            int frameCount = duration;
            MakerFrames f = new MakerFrames(0, posIncrPerFrame, frameCount, resid, false, 0, frameCount);
            if (needCache) {
                MediaCodecFactory.cacheSource(resid, meta);
            }
            return f;
        } catch (Exception e) {
            AppLogger.error(TAG, e);
            return null;
        }
    }

    /**
     * Delegates to the constructor that takes an item, which keeps the item only for video that
     * needs conversion.
     */
    public static MakerFrames createVideoToGifItemFrames(VideoToGifItem item) {
        return new MakerFrames(item);
    }

    /**
     * 如果是本机路径，转换为绝对路径
     */
    public void adjustPathIfNeed(String fileDir) {
        // With an item present, only the item's paths are resolved and resid stays as it is.
        // Otherwise resid is replaced, and the change is logged only when the resolved path
        // differs.
        if (videoToGifItem != null) {
            videoToGifItem.adjustPathIfNeed(fileDir);
        } else {
            String resolveResourcePath = FileUtils.resolveResourcePath(resid,  fileDir);
            if (!TextUtils.equals(resid,resolveResourcePath)) {
                AppLogger.error(TAG, "orignal url:%s, convert to url:%s", resid, resolveResourcePath);
                resid = resolveResourcePath;
            }
        }
    }

    /**
     * 加载用于编辑的bitmap
     */
    public synchronized Bitmap getBitmapForMaker(long index) {
        // 如果转换过的，则直接使用转换的文件；否则，还是使用原始文件
        String cvtVideoPath;
        long cvtBeginTime;
        // Picks the converted file and its begin time when the item reports that file readable,
        // otherwise the raw resid and resFrom. The check runs on every call, so a converted file
        // that appears or disappears between calls switches the source.
        if (videoToGifItem != null && videoToGifItem.isConvertFileAvailable()) {
            cvtVideoPath = videoToGifItem.cvtVideoPath;
            cvtBeginTime = videoToGifItem.cvtBeginTime;
            if (!currentUseConvert) {
                // 证明当前是使用原文件，切换了为新文件，需要修改cache id
                currentUseConvert = true;
                curCacheId = Md5Utils.generateUuidMd5();
            }
        } else {
            cvtVideoPath = resid;
            cvtBeginTime = resFrom;
            if (currentUseConvert) {
                // 证明当前是使用转换的文件，切换了为原文件，需要修改cache id
                currentUseConvert = false;
                curCacheId = Md5Utils.generateUuidMd5();
            }
        }

        // Indexes outside 0 to resFrameCount-1 return null. The position is the begin time plus
        // the step times the index, with the int step widened to long before multiplying. Example:
        // begin 1000, step 40 and index 3 give 1120.
        if (index >= 0 && index < resFrameCount) {
            long pos = cvtBeginTime + resIncrPosPerFrame * index;

            if (isVideo) {
                try {
                    // For video, a MediaItem cached under the current cache id is tried first. Its
                    // thumbnail at the position is returned after the item is cached under that id
                    // again, and a missing item or any exception falls through to MediaFrameCache.
                    MediaItem cachedMediaItem = MediaCodecFactory.getCachedWithKey(cvtVideoPath, curCacheId);
                    if (cachedMediaItem != null) {
                        Bitmap thumbnail = cachedMediaItem.getThumbnail(pos, MediaFrameCache.getFrameSize());
                        MediaCodecFactory.cacheSourceByKey(curCacheId, cachedMediaItem);
                        return thumbnail;
                    }
                } catch (Exception e) {
                    AppLogger.error(TAG, "exception on decode url:%s", cvtVideoPath);
                    AppLogger.error(TAG, e);
                }

            }
            // Non-video frames and every failed video lookup end here.
            return MediaFrameCache.getInstance().loadAdaptive(cvtVideoPath, pos);
        } else {
            return null;
        }
    }

    /**
     * 加载用于显示的bitmap
     *
     * @param index 帧索引
     */
    public synchronized Bitmap getBitmapForShow(long index) {
        // 如果转换过的，则直接使用转换的文件；否则，还是使用原始文件
        String cvtVideoPath;
        long cvtBeginTime;
        // Same source choice and cache-id switching as getBitmapForMaker. The two getters share
        // curCacheId, so a switch made by one also applies to the other.
        if (videoToGifItem != null && videoToGifItem.isConvertFileAvailable()) {
            cvtVideoPath = videoToGifItem.cvtVideoPath;
            cvtBeginTime = videoToGifItem.cvtBeginTime;
            if (!currentUseConvert) {
                // 证明当前是使用原文件，切换了为新文件，需要修改cache id
                currentUseConvert = true;
                curCacheId = Md5Utils.generateUuidMd5();
            }
        } else {
            cvtVideoPath = resid;
            cvtBeginTime = resFrom;
            if (currentUseConvert) {
                // 证明当前是使用转换的文件，切换了为原文件，需要修改cache id
                currentUseConvert = false;
                curCacheId = Md5Utils.generateUuidMd5();
            }
        }
        if (index >= 0 && index < resFrameCount) {
            long pos = cvtBeginTime + resIncrPosPerFrame * index;
            if (isVideo) {
                try {
                    MediaItem cachedMediaItem = MediaCodecFactory.getCachedWithKey(cvtVideoPath, curCacheId);
                    if (cachedMediaItem != null) {
                        Bitmap thumbnail = cachedMediaItem.getThumbnail(pos, MediaFrameCache.getFrameSize());
                        MediaCodecFactory.cacheSourceByKey(curCacheId, cachedMediaItem);
                        return thumbnail;
                    }
                } catch (Exception e) {
                    AppLogger.error(TAG, "exception on decode url:%s", cvtVideoPath);
                    AppLogger.error(TAG, e);
                }

            }
            // Differs from getBitmapForMaker only in this fallback, which calls loadLarge instead
            // of loadAdaptive.
            return MediaFrameCache.getInstance().loadLarge(cvtVideoPath, pos);
        } else {
            return null;
        }
    }

    /**
     * Length of the preload window; createByVideo sets this to the full duration.
     */
    public long getDurationMS() {
        return preloadEnd - preloadFrom;
    }

    public VideoToGifItem toVideoToGifItem() {
        // Returns the kept item if there is one. Otherwise it builds one from MediaFrameCache
        // frame info and stores it, so later calls and clone reuse it.
        if (videoToGifItem != null) {
            return videoToGifItem;
        }

        try {
            MediaFrameCache.FrameInfo frameInfo1 = MediaFrameCache.getInstance().getImageInfo(resid);
            // resFrom and resFrameCount are scaled by the per-frame duration here. Example: a
            // frame rate of 25 gives 40, so resFrom 10 and resFrameCount 50 give begin 400 and end
            // 2400. A frame rate of 0 or less makes both times 0.
            float fDurationPerFrame = frameInfo1.frameRate > 0 ? 1000.0f / frameInfo1.frameRate : 0;
            long endTime = (int) (fDurationPerFrame * (resFrom + resFrameCount));
            videoToGifItem = new VideoToGifItem(resid, //
                    isVideo ? VideoToGifItem.kVideo : VideoToGifItem.kImages, //
                    frameInfo1.duration,//
                    (int) (fDurationPerFrame * resFrom), //
                    endTime, frameInfo1.frameRate, //
                    frameInfo1.size.width, frameInfo1.size.height, //
                    frameInfo1.hasAlpha);
            return videoToGifItem;
        } catch (Exception e) {
            AppLogger.error(TAG, e);
            return null;
        }
    }

    @Override
    public MakerFrames clone() {
        // With an item, the copy is rebuilt from it through the item constructor. Otherwise the
        // fields are copied directly, and the copy gets its own fresh cache id.
        if (videoToGifItem != null) {
            return new MakerFrames(videoToGifItem);
        }
        MakerFrames m = new MakerFrames(resFrom, resIncrPosPerFrame, resFrameCount, resid, isVideo, preloadFrom, preloadEnd);
        return m;
    }

    /**
     * Takes the path, start, frame count, step and preload window from the item, truncating the
     * float per-frame duration to an int step, so 33.3 becomes 33. The item itself is kept only
     * when it is video and needConvert is true; any other item leaves the getters working on
     * resid.
     */
    public MakerFrames(VideoToGifItem item) {
        this.resid = item.getmVideoPath();
        this.resFrom = item.getStartTimeMs();
        this.resFrameCount = item.getFrameCount();
        this.resIncrPosPerFrame = (int) item.fDurationPerFrame;
        this.isVideo = item.isVideo();
        this.preloadFrom = item.getStartTimeMs();
        this.preloadEnd = item.getEndTimeMs();

        if (item.isVideo() && item.needConvert()) {
            videoToGifItem = item;
        }
    }

    /**
     * Plain field assignment with no checks; the transient cache id comes from its initializer.
     */
    public MakerFrames(long resFrom, int rawIncrPosPerFrame, int resFrameCount, String resid, boolean isVideo, long preloadFrom, long preloadEnd) {
        this.resFrom = resFrom;
        this.resFrameCount = resFrameCount;
        this.resIncrPosPerFrame = rawIncrPosPerFrame;
        this.resid = resid;
        this.isVideo = isVideo;
        this.preloadEnd = preloadEnd;
        this.preloadFrom = preloadFrom;
    }

}
