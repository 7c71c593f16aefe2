/*
 * Models one emoji image with URLs, sizes and byte counts for several quality levels, webp
 * variants, comment data and local selection state. The static factories build items from URLs or
 * local files and derive resId from an MD5 of the content, or of the path string if hashing fails.
 * equals and hashCode both key on resId, so two items that the same factory builds from identical
 * bytes match in sets and maps whatever their paths.
 */
package com.elrirel.data;

import android.text.TextUtils;

import com.elrirel.gifmaker.MyGifMaker;
import com.elrirel.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import app.util2.AppLogger;
import app.util2.ImageTypeUtils;
import app.util2.Md5Utils;

import callback.ResourceHolder;
import callback.MultiSelectNumsInterface;

public class MyEmojiItem extends TYBaseResource {
    static final String TAG = "MyEmojiItem";
    public String mdImageUrl;
    public String hqImageUrl;//原始 gif 大图
    public String ldImageUrl;//小
    public eMyEmojiImageType imageType;
    public String fileExt;
    public MySize mqSize;
    public MySize lqSize;
    public MySize hqSize;

    public String webpUrl;//webp
    public String webpPreviewUrl;
    public MySize webpSize;
    public int webpFileSize;

    public int hqFileSizeInBytes;
    public int lqFileSizeInBytes;
    public int mqFileSizeInBytes;
    public int totalCommentCount;
    public ArrayList<MyCommentItem> hotComments;
    public ArrayList<String> backupInfos;
    public String shareLinkUrl;

    public List<MyMediaInfoItem> mediaLargeList;
    public List<MyMediaInfoItem> mediaPreviewImageList;

    private boolean longPictrue = false;
    public boolean isMake = false;
    /**
     * Sets both mdImageUrl and hqImageUrl to url. resId is the MD5 of the bytes
     * FileUtils.readFileRange returns for url; if that throws, the MD5 of the url string is used
     * and the error is logged. The extension comes from ImageTypeUtils.getImageExt, or from
     * FileUtils.getFileExt when that is empty; if both are empty, fileExt stays null.
     */
    public static MyEmojiItem Url2Emoji(String url){
        MyEmojiItem item = new MyEmojiItem();
        item.mdImageUrl = url;
        item.hqImageUrl = url;

        try {
            item.resId =Md5Utils.md5OfBytes(FileUtils.readFileRange(url,0,-1));
        } catch (Exception e) {
            item.resId = Md5Utils.md5OfString(url);
            AppLogger.error(TAG,e);
        }
        String ext = "" ;
        String tempUrl = ImageTypeUtils.getImageExt(url) ;
        if(TextUtils.isEmpty(tempUrl)){
            ext = FileUtils.getFileExt(url);
        } else{
            ext = ImageTypeUtils.getImageExt(url);
        }

        if(!TextUtils.isEmpty(ext)){
            item.fileExt = ext;
        }
        return item;
    }
    /**
     * Converts each url in order, giving one item per url, duplicates included; a null list throws
     * NullPointerException.
     */
    public static List<MyEmojiItem> Urls2Emojis(List<String> urls){
        List<MyEmojiItem> emojis = new ArrayList<MyEmojiItem>();
        for (String url:urls){
            emojis.add(Url2Emoji(url));
        }
        return emojis;
    }

    /**
     * Builds an item for a locally generated file: isMake is set, and size is used for both hqSize
     * and mqSize. resId is the file MD5 of the path, or the MD5 of the path string if that throws.
     */
    public static MyEmojiItem emojiFromFile(String gifFilePath,MyGifMaker.eGeneratePictureType pictureType,MySize size){
        MyEmojiItem item = new MyEmojiItem();
        item.mdImageUrl = gifFilePath;
        item.hqImageUrl = gifFilePath;
        // This default stays when pictureType matches none of the branches below, for example when
        // it is null.
        item.fileExt = "gif";
        item.hqSize = size;
        item.mqSize = size;
        item.isMake = true;
        try {
            item.resId = Md5Utils.fileMd5ForPath(gifFilePath,true);
        } catch (Exception e) {
            item.resId = Md5Utils.md5OfString(gifFilePath);
            e.printStackTrace();
        }
        if(pictureType == MyGifMaker.eGeneratePictureType.Gif){
            item.fileExt = "gif";
        }else if(pictureType == MyGifMaker.eGeneratePictureType.PNG){
            item.fileExt = "png";
        }else if(pictureType == MyGifMaker.eGeneratePictureType.Webp){
            item.fileExt = "webp";
        }
        return item;
    }

    /**
     * Matches only another MyEmojiItem whose resId is non-null and equal to this one; all other
     * fields are ignored, and an item with a null resId matches nothing.
     */
    @Override
    public boolean equals(Object o) {
        if(o!= null && o instanceof MyEmojiItem){
            MyEmojiItem other = (MyEmojiItem) o;
            if(other.resId != null && other.resId.equals(resId)){
                return true;
            }
        }
        return false;
    }

    public boolean isLongPictrue() {
        return longPictrue;
    }

    public void setLongPictrue(boolean longPictrue) {
        this.longPictrue = longPictrue;
    }

    /**
     * Hashes resId, or gives 0 when it is null, so items that are equal always share a hash code.
     */
    @Override
    public int hashCode() {
        return resId == null ? 0 : resId.hashCode() ;
    }

    /**
     * Local selection flag that starts false and plays no part in equality.
     */
    private boolean selected = false ;

    private MultiSelectNumsInterface multiSelectNumsInterface ;

    public void setMultiSelectNumsFunc(MultiSelectNumsInterface func) {

    }

    public MultiSelectNumsInterface getMultiSelectNumsInterface() {
        return null;
    }


    public ResourceHolder limitPictureNumsInterface ;

    public void setLimitPictureNumsFunc(ResourceHolder func) {
        this.limitPictureNumsInterface = func;
    }

    public ResourceHolder getLimitPictureNumsInterface() {
        return limitPictureNumsInterface;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

        public boolean hasMediaList ;
        public boolean hasVideo ;
}
