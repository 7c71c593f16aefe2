/*
 * Describes a clip to be turned into frames: a raw media path, a begin and end time, a decode
 * frame rate and, optionally, a converted file with its own time range. doInit derives the
 * per-frame duration from the decode rate and the frame count from the clip length. The two full
 * constructors and the setters of rate and raw times call it. Begin is rounded down and end up to
 * multiples of 10 by those constructors, setBeginAndEndTime and getFramePositions.
 * replaceRawByConvertInfoIfNeed promotes a readable converted file to be the raw source, and
 * equality and hashing use only the raw path and the two times.
 */
package com.elrirel.data.maker_entity;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elrirel.utils.FileUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import analytics.MediaFrameCache;

import org.nustaq.serialization.annotations.Version;

import app.util2.AppLogger;
import app.util2.ListUtils;

public class VideoToGifItem implements Serializable {

    public static final int kVideo = 1;//
    public static final int kImages = 2;//

    /**
     * Both full constructors cap the frame rate at this value; setDecodeFrameRate does not.
     */
    public static final int kMaxFrameRate = 30;

    public String     mRawVideoPath; // 原始视频文件路径
    public int        mediaType;  // see kVideo & kImages

    public float      frameRate; // 原始帧率
    public float      decode_framerate; // 解码帧率
    @Version(15)
    public float      fDurationPerFrame;
    public long       rawTotalDuration; // 视频原始总时长


    /**
     * Cached count. Zero or less means it has not been computed, and getFrameCount recomputes it
     * in that case.
     */
    private int       totalExtractFrameCount; // 总共提取帧数量
    public long       beginTime;
    public long       endTime;
    public boolean    hasAudio = false;
    public int        width;
    public int        height;


    public int         durationPerFrame; // 每帧间隔的时间


    ////////////////////////////////////////////
    // 通过 -> gif转换类转换的文件信息
    ////////////////////////////////////////////
    public String     cvtVideoPath;// 转换后，缓存的文件路径
    public long       cvtBeginTime; // 转换后，截取的开始时间
    public long       cvtEndTime; // 转换后，截取的结束时间
    public long       cvtTotalDuration; // 转换后，视频的总时长

    @Version(15)
    public String     rawFileExt;// 原始文件扩展名

    public VideoToGifItem() {
    }

    private void doInit() {
        // Example: a decode rate of 25 gives 40, and a rate of 30 gives about 33.33. A rate of 0
        // gives infinity through float division, not an exception.
        fDurationPerFrame = (1000f / decode_framerate);

        // 初始化的时候直接计算
        calTotalFrameCount();
    }

    public static long roundTo10(long value) {
        // Rounds non-negative values up to a multiple of 10: 123 gives 130, and 120 stays 120.
        return (value + 9) / 10 * 10;
    }

    public void adjustPathIfNeed(String fileDir) {
        // 修正本地路径
        if (!TextUtils.isEmpty(mRawVideoPath)) {
            mRawVideoPath = FileUtils.resolveResourcePath(mRawVideoPath, fileDir);
        }
        if (!TextUtils.isEmpty(cvtVideoPath)) {
            cvtVideoPath = FileUtils.resolveResourcePath(cvtVideoPath, fileDir);
        }
    }

    public void calTotalFrameCount() {
        // Counts the frames that fit into the clip at the decode rate, truncated: 2000 at 25 gives
        // 50, and 1010 at 30 gives 30.
        totalExtractFrameCount = (int) (getDurationInMs() * decode_framerate / (1000f));
    }


    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof VideoToGifItem) {
            VideoToGifItem g = (VideoToGifItem) o;
            // Equality uses only the raw path and the begin and end times, as hashCode does.
            return (g.mRawVideoPath != null && g.mRawVideoPath.equals(mRawVideoPath) || mRawVideoPath == null && g.mRawVideoPath == null) && (g.beginTime == beginTime) && (g.endTime == endTime);
        } else {
            return false;
        }
    }
    @JSONField(serialize = false)
    public int getCvtFrameCount(){
        // Converted range divided by the per-frame duration, truncated: a range of 1000 with a
        // step of 40 gives 25.
        return (int)((cvtEndTime-cvtBeginTime)/ fDurationPerFrame);
    }

    /**
     * 获取持续时间
     */
    @JSONField(serialize = false)
    public long getDurationInMs() {
        return getEndTimeMs() - getStartTimeMs();
    }

    @JSONField(serialize = false)
    public long getEndTimeMs() {
        return endTime;
    }

    @JSONField(serialize = false)
    public int getFrameCount() {
        // A computed count of zero is recomputed on every call.
        if (totalExtractFrameCount > 0) {
            return totalExtractFrameCount;
        } else {
            calTotalFrameCount();
            return totalExtractFrameCount;
        }
    }

    @JSONField(serialize = false)
    public long[] getFrameDurations() {
        long[] frameDurations = new long[getFrameCount()];
        for (int i = 0; i < frameDurations.length; i++) {
            // Every entry is the same truncated step, for example 33 at 30 frames per second.
            frameDurations[i] = (int) fDurationPerFrame;
        }

        return frameDurations;
    }

    @JSONField(serialize = false)
    public List<Long> getFramePositions() {
        // A rate of zero or less returns ListUtils.getScratchList() without touching the times.
        if (decode_framerate <= 0) {
            return ListUtils.getScratchList();
        }
        // An uncomputed count triggers rounding of begin and end and a recount, so this getter can
        // change beginTime and endTime.
        if (totalExtractFrameCount == 0) {
            fDurationPerFrame = (1000f / decode_framerate);
            roundBeginAndEndTime(); // 丢弃多余时间
            calTotalFrameCount();
        }

        List<Long> framePositions = new ArrayList<Long>(totalExtractFrameCount);
        long m = beginTime;
        for (int i = 0; i < totalExtractFrameCount; i++) {
            framePositions.add(m);
            // The compound assignment truncates back to long after each add. With a step of 33.33
            // from 0, the positions are 0, 33, 66, 99 rather than following the exact step.
            m += fDurationPerFrame;
        }
        return framePositions;
    }

    // 获取原始视频路径
    public String getRawVideoPath() {
        return mRawVideoPath;
    }


    @JSONField(serialize = false)
    public long getStartTimeMs() {
        return beginTime;
    }

    @JSONField(serialize = false)
    public long getVideoTimeByFrame(int frameIndex) {
        // Multiplies before truncating, so frame 3 at 30 per second gives beginTime plus 99.
        return (int) (frameIndex * fDurationPerFrame) + beginTime;
    }

    @JSONField(serialize = false)
    public String getmVideoPath() {
        return mRawVideoPath;
    }

    @Override
    public int hashCode() {
        int result = mRawVideoPath != null ? mRawVideoPath.hashCode() : 0;
        // Folds each 64-bit time into 32 bits by xoring its halves, matching the fields that
        // equals compares.
        result = 31 * result + (int) (beginTime ^ (beginTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        return result;
    }

    public boolean isConvertFileAvailable() {
        // Only the converted path is checked, and the result is taken fresh on each call.
        if(FileUtils.isReadableFile(cvtVideoPath)){
            return true;
        }
        return false;
    }

    @JSONField(serialize = false)
    public boolean isImages() {
        return mediaType == kImages;
    }

    public boolean isPureAudio() {
        try {
            String path;
            // Looks at the converted file when it is readable, else the raw path. An unreadable
            // path, missing frame info or any other exception is logged and yields false.
            if (isConvertFileAvailable()) {
                path = cvtVideoPath;
            } else {
                path = mRawVideoPath;
            }
            if (!FileUtils.isReadableFile(path)) {
                throw new IllegalArgumentException("url not exists," + path);
            }
            MediaFrameCache.FrameInfo frameInfo = MediaFrameCache.getInstance().getImageInfo(path);
            if (frameInfo == null) {
                throw new Exception("failed to get media info");
            }

            return frameInfo.animated;
        } catch (Exception e) {
            AppLogger.error("videoitem -> pureaudio", e);
        }

        return false;
    }

    @JSONField(serialize = false)
    public boolean isVideo() {
        return mediaType == kVideo;
    }

    public boolean needConvert() {
        if (TextUtils.isEmpty(cvtVideoPath)) {
            return false;
        }
        String linkExt = FileUtils.getFileExt(cvtVideoPath);
        // True only for a non-empty converted path whose extension is not webm in any letter case.
        // For example, clip.mp4 gives true, clip.WEBM gives false, and a path with no extension
        // gives true.
        return linkExt == null || !TextUtils.equals(linkExt.toLowerCase(), "webm");
    }

    /**
     * 如果转换后的文件可用，则使用该文件替换原始文件信息
     */
    public void replaceRawByConvertInfoIfNeed() {
        if (isConvertFileAvailable()) {
            // The converted path, times and total duration become the raw ones, and the extension
            // is derived again. The converted fields are then cleared except cvtTotalDuration, and
            // doInit recomputes step and count for the new range.
            mRawVideoPath = cvtVideoPath;
            beginTime = cvtBeginTime;
            endTime = cvtEndTime;
            rawTotalDuration = cvtTotalDuration;
            rawFileExt = FileUtils.getMimeTypeOrExt(mRawVideoPath);
            cvtVideoPath = null;
            cvtBeginTime = 0;
            cvtEndTime = 0;
            doInit();
        }
    }

    public void roundBeginAndEndTime() {
        // Begin rounds down and end rounds up, so the range only grows: 123 to 4567 becomes 120 to
        // 4570.
        beginTime = beginTime / 10 * 10;
        endTime = roundTo10(endTime);
    }

    public void setBeginAndEndTime(long begin,long end){
        this.beginTime = begin;
        this.endTime = end;
        // Rounding comes before doInit, so the frame count is taken from the rounded range.
        roundBeginAndEndTime();
        doInit();
    }
    public void setConvertInfo(String cvtVideoPath, long cvtBeginTime, long cvtEndTime, long cvtTotalDuration) {
        this.cvtVideoPath = cvtVideoPath;
        this.cvtBeginTime = cvtBeginTime;
        this.cvtEndTime = cvtEndTime;
        this.cvtTotalDuration = cvtTotalDuration;
    }

    public void setDecodeFrameRate(float frameRate) {
        // Sets the rate as given, without the cap the constructors apply.
        decode_framerate = frameRate;
        doInit();
    }

    public void setEndTime(long endTime) {
        // No rounding happens here, and the count is recomputed only when the value changes.
        if (this.endTime != endTime) {
            this.endTime = endTime;
            doInit();
        }
    }

    public VideoToGifItem(String mRawVideoPath, MediaFrameCache.FrameInfo info, String rawExt, boolean hasAudio, boolean isRaw) {
        this.mRawVideoPath = mRawVideoPath;
        this.hasAudio = hasAudio;
        mediaType = kVideo;
        frameRate = info.frameRate;
        rawFileExt = rawExt;
        // Example: a 60 frames per second source is capped to 30, giving a step of about 33.33. A
        // duration of 10005 ends at 10010 after rounding and yields 300 frames.
        if (frameRate > kMaxFrameRate) {
            frameRate = kMaxFrameRate;
        }
        decode_framerate = frameRate;
        this.rawTotalDuration = info.duration;
        beginTime = 0;
        endTime = rawTotalDuration;
        roundBeginAndEndTime();

        width = info.size.width;
        height = info.size.height;
        doInit();
    }

    public VideoToGifItem(String rawVideoPath, int type, long duration, long from, long end, float frameRate, int vidoeWidth, int videoHeight, boolean hasAudio) {
        this.mRawVideoPath = rawVideoPath;
        this.hasAudio = hasAudio;
        this.mediaType = type;
        this.frameRate = frameRate;
        // Unlike the other constructor, this one reads the extension from the path rather than
        // taking it as an argument. The clip range is the given from and end, rounded.
        rawFileExt = FileUtils.getFileExt(rawVideoPath);
        if (this.frameRate > kMaxFrameRate) {
            this.frameRate = kMaxFrameRate;
        }
        decode_framerate = this.frameRate;
        rawTotalDuration = duration;
        beginTime = from;
        endTime = end;
        roundBeginAndEndTime();

        width = vidoeWidth;
        height = videoHeight;
        doInit();
    }

}
