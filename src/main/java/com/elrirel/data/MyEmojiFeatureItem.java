/*
 * Emoji item with lists of large images and video preview images, plus flags telling whether each
 * kind exists.
 */
package com.elrirel.data;

import java.util.List;

public class MyEmojiFeatureItem extends MyEmojiItem {


    /**
     * 大图列表
     */
    public List<MyMediaInfoItem> mediaLargeList;

    /**
     * 预览图列表(视频专用)
     */
    public List<MyMediaInfoItem> mediaPreviewImageList;

    /**
     * 是否存在大图列表
     */
    public boolean hasMediaList;
    /**
     * 是否存在视频
     */
    public boolean hasVideo;

}
