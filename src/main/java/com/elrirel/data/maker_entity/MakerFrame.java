/*
 * Describes one frame of a media resource by a position index and a resource id, with a video flag
 * and a preload window. adjustPathIfNeed rewrites the stored id through FileUtils. Both bitmap
 * getters pass the current id and index to the shared MediaFrameCache, so a rewritten path applies
 * to every later load.
 */
package com.elrirel.data.maker_entity;

import android.graphics.Bitmap;

import com.elrirel.utils.FileUtils;

import java.io.Serializable;

import analytics.MediaFrameCache;

public class MakerFrame implements Serializable {

    public long       index;
    public String resid;
    public boolean isVideo = false;

    public long       preloadFrom;// 预加载开始时刻
    public long       preloadEnd;// 预加载结束时刻


    public MakerFrame(long index,String resid){
        this.index=index;
        this.resid = resid;
    }


    public MakerFrame(long index, String resid,boolean isvideo,long _preloadFrom,long _preloadEnd){
        this.index=index;
        this.resid = resid;
        this.isVideo = isvideo;
        this.preloadEnd = _preloadEnd;
        this.preloadFrom = _preloadFrom;
    }

    /**
     * 如果是本机路径，转换为绝对路径
     */
    public void adjustPathIfNeed(String fileDir) {
        // Overwrites resid with whatever FileUtils returns, even when the value is unchanged.
        resid = FileUtils.resolveResourcePath(resid,fileDir);
    }

    /**
     * 加载用于编辑的bitmap
     */
    public Bitmap getBitmapForMaker() {
        return MediaFrameCache.getInstance().loadAdaptive(resid, index);
    }

    /**
     * 加载用于显示的bitmap
     */
    public Bitmap getBitmapForShow() {
        return MediaFrameCache.getInstance().loadLarge(resid, index);
    }

    @Override
    public MakerFrame clone() {
        MakerFrame m = new MakerFrame(index,resid);
        return m;
    }



}
