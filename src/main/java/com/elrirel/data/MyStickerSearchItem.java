/*
 * Flat search hit for a sticker, with its image URL, type and pixel size.
 */
package com.elrirel.data;

public class MyStickerSearchItem extends MyBaseResourceSearchItem {
    public String imageUrl;//原始 gif 大图
    public int imageType;
    public int imageWidth;//原始 gif 大图
    public int imageHeight;//原始 gif 大图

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
