/*
 * Flat search hit for a ZB template, with image URLs, pixel size, type, hot expression strings and
 * frames.
 */
package com.elrirel.data;

import java.util.ArrayList;
import java.util.List;

public class MyEmojiZBTemplateSearchItem extends MyBaseResourceSearchItem {
    public String imageUrl;//原始 gif 大图
    public String previewImageUrl;
    public int imageType;
    public int type;
    public int imageWidth;//原始 gif 大图
    public int imageHeight;//原始 gif 大图
    public ArrayList<String>  hotExpress;
    public List<MyFrame> frames;

    /**
     * Matches any MyBaseResourceSearchItem with the same non-null resId; any other object compares
     * false.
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
