/*
 * ZB template with the time it was featured, a region and a sort order.
 */
package com.elrirel.data;

import java.util.Date;

public class MyEmojiZBTemplateFeautureReturn extends MyEmojiZBTemplate {
    public Date featureTime;//上架时间
    public String region;//上下架
    public int order;//排序
}
