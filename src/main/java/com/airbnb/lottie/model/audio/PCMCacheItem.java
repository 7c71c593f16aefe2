/*
 * Serializable record of one cache entry: a url, a local file path, an md5 string, a from–end
 * range and times. The two transient fields track caching in progress and are left out of JSON.
 */
package com.airbnb.lottie.model.audio;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class PCMCacheItem implements Serializable {
    public String url;
    public String pcmFullPath;
    public String md5;
    public long from;
    public long end;
    public long startTime;
    public Date modifiedDate;

    @JSONField(serialize = false)
    public transient volatile long cachedLen = 0;

    @JSONField(serialize = false)
    public transient AtomicBoolean duringCache = new AtomicBoolean(false);

    /**
     * True when this item's range encloses the other's, ends inclusive; for example, 0–100
     * contains 10–100.
     */
    public boolean contain(PCMCacheItem pcmCacheItem) {
        return this.from <= pcmCacheItem.from && this.end >= pcmCacheItem.end;
    }
}
