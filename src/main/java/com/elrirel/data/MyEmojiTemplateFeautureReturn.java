/*
 * Template with the time it was featured, a region and a sort order.
 */
package com.elrirel.data;

import java.util.Date;

public class MyEmojiTemplateFeautureReturn extends MyEmojiTemplate {
    public Date featureTime;//上架时间
    public String region;//上下架
    public int order;
}
