/*
 * Pairs a masked bitmap's cache key with a MyRectangle; the constructor does not set bgFrameIndex,
 * which stays 0 until a caller assigns it.
 */
package com.elrirel.data.compositor_entity;

import com.elrirel.data.MyRectangle;

public class BitmapRectfItem {
    public String maskedBitmapCacheKey;
    public MyRectangle mRectangle;
    public int bgFrameIndex;//视频的帧号

    public BitmapRectfItem(String maskedBitmapCacheKey, MyRectangle MyRectangle) {
        this.maskedBitmapCacheKey = maskedBitmapCacheKey;
        this.mRectangle = MyRectangle;
    }

}
