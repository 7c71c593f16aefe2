/*
 * A message from a user, with an original item, message and original types, and optional media and
 * preview URLs with their sizes.
 */
package com.elrirel.data;

import java.util.Date;

public class MyMessageItem extends TYResourceIdentity {
    public TYUserPublicInfo authorInfo;
    public String original , messageType , originalType;//1 ,2
    public String messageText;//消息
    public String originalMediaUrl;//原件，和actionType 或者originalType相关联
    public MySize originalMediaSize;
    public String originalMediaPreviewUrl;//原件预览图
    public String messageMediaUrl;//消息附件
    public String messageMediaPreviewUrl;//消息预览图
    public MySize messageMediaSize;

    public MyMessageItem(){

    }

    /**
     * Fills in author, original and text, and sets createdTime to the current time; every other
     * field, message type included, stays null.
     */
    public MyMessageItem(TYUserPublicInfo authorInfo, String original, String text) {
        this.authorInfo = authorInfo;
        this.original = original;
        this.messageText = text;
        this.createdTime = new Date(System.currentTimeMillis());
    }
}
