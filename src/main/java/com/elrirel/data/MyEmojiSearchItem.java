/*
 * Flat search hit for an emoji, with image URLs for several qualities, pixel sizes and animated
 * webp details.
 */
package com.elrirel.data;

public class MyEmojiSearchItem extends MyBaseResourceSearchItem{
    public String mdImageUrl;
    public String hqImageUrl;//原始 gif 大图,固定尺寸webp图
    public String ldImageUrl;//小,固定尺寸webp图
    public int imageType;
    public MySize mqSize;
    public MySize lqSize;
    public MySize hqSize;
    public int mdImageWidth;
    public int mdImageHeight;

    //动态webp信息
    //webp动态图的时候，webp的高宽
    public String webpUrl;
    public String webpPreviewUrl;
    public int webpFileSize;
    public int webpWidth;//webp动态图的时候，webp的高
    public int webpHeight;

    public int hdImageWidth;
    public int hdImageHeight;

    /**
     * Matches any MyBaseResourceSearchItem with the same non-null resId, including template and
     * sticker hits; any other object compares false. The inherited hashCode also uses resId, so it
     * agrees with this method.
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
