/*
 * Sticker with a featured time, a region and a sort order; featureTime is a java.sql.Time.
 */
package com.elrirel.data;

import java.sql.Time;

public class MyStickerFeautureItem  extends MyStickerItem{

    public Time featureTime;//上架时间
    public String region;//上下架
    public int order;

}
