/*
 * Pairs a bitmap cache key, taken from the path argument, with a video frame index.
 */
package com.elrirel.data.compositor_entity;

public class BitmapIsFrame {
    public String BitmapCacheKey;
    public int bgFrameIndex;//视频的帧号

    public BitmapIsFrame(String path, int bgFrameIndex) {
        this.BitmapCacheKey = path;
        this.bgFrameIndex = bgFrameIndex;
    }
}
