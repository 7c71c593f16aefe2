/*
 * Template image resource with original and webp URLs, dimensions, file sizes, hot expression
 * texts and a preferred text rectangle.
 */
package com.elrirel.data;

import java.util.ArrayList;

public class MyEmojiTemplate extends TYBaseResource {
    public String imageUrl;//原始 gif 大图
    public MySize imageDimension;
    public String fileExt;

    public String webpUrl;//webp
    public String webpPreviewUrl;
    public MySize webpSize;
    public int webpFileSize;

    public eMyEmojiImageType imageType;
    public String previewUrl;
    public int imageFileSize;

    public ArrayList<MyHotExpressItem> hotExpress;
    public MyRectangle preferTextPos;




    /**
     * True for another template or a MyEmojiItem whose resId is non-null and equal to this one.
     * For example, a template and an emoji item that both have resId abc compare equal when the
     * template's equals is called. A null resId matches nothing.
     */
    @Override
    public boolean equals(Object o) {
        if(o!= null && o instanceof MyEmojiTemplate){
            MyEmojiTemplate other = (MyEmojiTemplate) o;
            if(other.resId != null && other.resId.equals(resId)){
                return true;
            }
        }else if(o!= null && o instanceof MyEmojiItem){
            MyEmojiItem other = (MyEmojiItem) o;
            if(other.resId != null && other.resId.equals(resId)){
                return true;
            }
        }
        return false;
    }
}
