/*
 * Sticker image resource with its URL, extension, size, image type and byte count, identified by
 * resId.
 */
package com.elrirel.data;

import com.elrirel.utils.FileUtils;

public class MyStickerItem extends TYBaseResource {
    public String imageUrl;//原始 gif 大图
    public String fileExt;
    public MySize hqSize;
    public eMyEmojiImageType imageType;
    public int fileSizeInBytes;

    /**
     * Uses the url itself as resId, so stickers made from the same url are equal. fileExt is
     * whatever FileUtils.getMimeTypeOrExt returns for that url.
     */
    public static MyStickerItem fromUrl(String url){
        MyStickerItem item = new MyStickerItem();
        item.resId = url;
        item.imageUrl = url;
        item.fileExt =  FileUtils.getMimeTypeOrExt(url);
        return item;
    }

    /**
     * Matches only another MyStickerItem whose resId is non-null and equal to this one.
     */
    @Override
    public boolean equals(Object o) {
        if(o!= null && o instanceof MyStickerItem){
            MyStickerItem other = (MyStickerItem) o;
            if(other.resId != null && other.resId.equals(resId)){
                return true;
            }
        }
        return false;
    }
}
