/*
 * Flat search hit for a template, with image and webp URLs, pixel sizes, a preferred text position
 * held as an int array, and hot expressions.
 */
package com.elrirel.data;

import java.util.ArrayList;

public class MyEmojiTemplateSearchItem  extends MyBaseResourceSearchItem{
    public String imageUrl;//原始 gif 大图
    public String webpUrl;//webp
    public String previewImageUrl;
    public String webpPreviewUrl;
    public int imageType;
    public int imageWidth;//原始 gif 大图
    public int imageHeight;//原始 gif 大图

    public int webpWidth;
    public int webpHeight;
    public int webpFileSize;

    public int[] preferTextPos;
    public ArrayList<String>  hotExpress;

    /**
     * Matches any MyBaseResourceSearchItem with the same non-null resId; any other object compares
     * false, consistent with the hash of resId from the base class.
     */
    @Override
    public boolean equals(Object o) {
        if(o!= null && o instanceof MyBaseResourceSearchItem){
            MyBaseResourceSearchItem other = (MyBaseResourceSearchItem) o;
            return other.resId != null && other.resId.equals(resId);
        }
        return this == o;
    }
}
