/*
 * Describes one media resource by its URL, extension, pixel size, file length, duration and play
 * counts; MyEmojiItem and MyEmojiFeatureItem keep lists of these.
 */
package com.elrirel.data;

public class MyMediaInfoItem {
    /**
     * 标题
     */
    public String title;
    /**
     * 资源扩展名
     */
    public String resourcExt;
    /**
     * 宽
     */
    public int resourceWidth;
    /**
     * 高
     */
    public int resourcHeight;

    /**
     * 资源大小
     */
    public int resourceFileLength;

    /**
     * 播放时长
     */
    public int duration;
    /**
     * 完整播放次数
     */
    public int playcount;
    /**
     * 播放次数
     */
    public int playfcount;

    /**
     * 资源地址
     */
    public String resourcUrl;
}
