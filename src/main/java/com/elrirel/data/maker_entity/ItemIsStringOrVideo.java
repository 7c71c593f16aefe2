/*
 * Represents one selected media entry, either as a bare url with a media type code or as a wrapped
 * VideoToGifItem. When a wrapper exists, it supplies the path, and it also supplies the type when
 * mediaType is 0. toImageVideoToGifItem builds that wrapper lazily from MediaFrameCache data and
 * stores it, so later calls reuse it. Equality and hashing use url, the wrapper and the deleted
 * flag, but not mediaType.
 */
package com.elrirel.data.maker_entity;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elrirel.data.album.PhonePhoto;
import com.elrirel.utils.FileUtils;

import java.io.Serializable;

import analytics.MediaFrameCache;

import app.util2.AppLogger;

public class ItemIsStringOrVideo implements Serializable {
    public String url;
    public VideoToGifItem videoToGifItem;
    /**
     * Volatile so that a flag set on one thread is seen by others; it also takes part in equals
     * and hashCode.
     */
    public volatile boolean isDelete = false;//资源已删除
    /**
     * 0 未设置
     * 1 video
     * 2 image
     */
    public int mediaType;

    public VideoToGifItem getVideoToGifItem() {
        return videoToGifItem;
    }

    public void setVideoToGifItem(VideoToGifItem videoToGifItem) {
        this.videoToGifItem = videoToGifItem;
    }

    public ItemIsStringOrVideo() {
    }

    /**
     * Excluded from fastjson serialization as a property.
     */
    @JSONField(serialize = false)
    public String getmUrl() {
        if (videoToGifItem != null) {
            return videoToGifItem.getmVideoPath();
        } else {
            return url;
        }
    }

    /**
     * Writes the url and, when a wrapper exists, the wrapper's raw video path too, keeping both in
     * step.
     */
    @JSONField(serialize = false)
    public void setmUrl(String mUrl) {
        this.url = mUrl;
        if (videoToGifItem != null) {
            videoToGifItem.mRawVideoPath = mUrl;
        }
    }

    public ItemIsStringOrVideo(String url, boolean isVideo) {
        this.url = url;
        this.mediaType = isVideo ? 1 : 2;
    }

    /**
     * mediaType stays 0 here, so isVideo and isImage defer to the wrapper.
     */
    public ItemIsStringOrVideo(String url, VideoToGifItem videoToGifItem) {
        this.url = url;
        this.videoToGifItem = videoToGifItem;
    }

    public ItemIsStringOrVideo(PhonePhoto photoPath) {
        this.url = photoPath.getPhotoUri();
        if (photoPath.isVideo()) {
            this.mediaType = 1;
        } else {
            this.mediaType = 2;
        }
    }

    /**
     * An explicit mediaType wins; with neither a type nor a wrapper, the entry is not a video.
     */
    public boolean isVideo() {
        if (mediaType != 0) {
            return mediaType == 1;
        }

        return videoToGifItem != null ? videoToGifItem.isVideo() : false;
    }

    /**
     * Mirrors isVideo, except that the default with no type and no wrapper is true, so an untyped
     * bare url counts as an image.
     */
    public boolean isImage() {
        if (mediaType != 0) {
            return mediaType == 2;
        }
        return videoToGifItem != null ? videoToGifItem.isImages() : true;
    }

    /**
     * 由url转换出的videoitem会被保存下来,之后不再重复创建
     */
    public VideoToGifItem toImageVideoToGifItem() {
        if (videoToGifItem != null) {
            return videoToGifItem;
        }
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Any exception, for example from MediaFrameCache, is logged and yields null without
        // storing anything, so the next call tries again.
        try {
            String ext = FileUtils.getFileExt(url);
            MediaFrameCache.FrameInfo frameInfo = MediaFrameCache.getInstance().getImageInfo(url);
            VideoToGifItem item = new VideoToGifItem();
            item.beginTime = 0;
            item.endTime = frameInfo.duration;
            item.mRawVideoPath = url;
            // A mediaType already set on this entry overrides what the cache detected.
            if (this.mediaType == 0) {
                item.mediaType = frameInfo.video ? 1 : 2;
            } else {
                item.mediaType = this.mediaType;
            }
            // Frame rate is copied only for media with a positive duration; a zero-duration still
            // image leaves the item's frame rate untouched.
            if (item.endTime > 0) {
                item.setDecodeFrameRate(item.frameRate = frameInfo.frameRate);
                item.endTime = frameInfo.duration;
                item.hasAudio = frameInfo.hasAlpha;
            }
            item.width = frameInfo.size.width;
            item.height = frameInfo.size.height;
            item.rawFileExt = ext;
            setVideoToGifItem(item);
            return item;
        } catch (Exception E) {
            AppLogger.error("videoitem", E);
            return null;
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemIsStringOrVideo)) return false;
        ItemIsStringOrVideo that = (ItemIsStringOrVideo) o;
        if (this.isDelete != that.isDelete) {
            return false;
        }
        if (videoToGifItem != null ? !videoToGifItem.equals(that.videoToGifItem) : that.videoToGifItem != null)
            return false;
        return url != null ? url.equals(that.url) : that.url == null;

    }

    @Override
    public int hashCode() {
        int result = videoToGifItem != null ? videoToGifItem.hashCode() : 0;
        result = 31 * result + (isDelete ? 1 : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }
}
