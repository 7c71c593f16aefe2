/*
 * Maps one emoji between the app's MyEmojiItem objects and a row of the Emojis table. The
 * constructor that takes a MyEmojiItem turns its lists into arrays for storage, and toMyEmojiItem
 * turns those arrays back into ArrayLists. When the incoming item has no large media list,
 * updateMediaInfo builds both the large and the preview arrays from the item's single URL fields.
 * The static load and setLikeCount methods find rows by resId, and the favorite and use tables
 * look up cached emoji data through load.
 */
package com.elrirel.data.orm;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.elrirel.data.MyEmojiItem;
import com.elrirel.data.MyMediaInfoItem;
import com.elrirel.data.MyTag;
import com.elrirel.data.TYUserPublicInfo;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.ArrayList;
import java.util.Date;

@Table(name = "Emojis")
public class Emoji extends Model {
    /**
     * resId is the row's identity, and the REPLACE conflict action means saving an Emoji whose
     * resId already exists replaces that row rather than failing.
     */
    @Column(name = "resId", unique = true, notNull = true, index = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String resId;
    @Column(name = "createdTime")
    public Date createdTime;
    @Column(name = "resDescription")
    public String resDescription;
    @Column(name = "title")
    public String title;
    @Column(name = "userInfo")
    public TYUserPublicInfo userInfo;
    @Column(name = "catagories")
    public String[] catagories;
    @Column(name = "downloadCount")
    public int downloadCount;
    @Column(name = "likeCount")
    public int likeCount;
    @Column(name = "favoriteCount")
    public int favoriteCount;
    @Column(name = "isNeedUnlock")
    public boolean isNeedUnlock;
    @Column(name = "unlockAction")
    public String unlockAction;
    @Column(name = "isReady")
    public boolean isReady;
    @Column(name = "isFeature")
    public boolean isFeature;
    @Column(name = "tags")
    public MyTag[] tags;
    @Column(name = "modifiedTime")
    public Date modifiedTime;
    @Column(name = "useCount")
    public long useCount;
    @Column(name = "useUsers")
    public long useUsers;
    @Column(name = "hasMediaList")
    public boolean hasMediaList;
    @Column(name = "mediaLargeList")
    public MyMediaInfoItem[] mediaLargeList;
    @Column(name = "mediaPreviewImageList")
    public MyMediaInfoItem[] mediaPreviewImageList;
    @Column(name = "hasVideo")
    public boolean hasVideo;

    /**
     * Rows read back by Select queries, such as the one in load, are built through this empty
     * constructor, so it has to stay.
     */
    public Emoji() {
        super();
    }

    public static void deleteTable() {
        deleteTable("Emojis");
    }

    /**
     * Returns the first row whose resId matches, or null when there is none;
     * EmojiFavoriteItem.queryItems and EmojiUseItem.queryUseItems rely on this.
     */
    public static Emoji load(String resId) {
        return new Select().from(Emoji.class).where("resId=?", resId).executeSingle();
    }

    /**
     * Changes only the likeCount column of the matching row; if no row has this resId, nothing is
     * written and no row is created.
     */
    public static void setLikeCount(String resid, int likeCount) {
        new Update(Emoji.class).set("likeCount=?", likeCount).where("resId=?", resid).execute();
    }

    /**
     * Builds a new MyEmojiItem from the stored columns, so callers get list fields even for emojis
     * saved without them.
     */
    public MyEmojiItem toMyEmojiItem() {
        MyEmojiItem emojiItem = new MyEmojiItem();
        emojiItem.resId = this.resId;
        emojiItem.createdTime = this.createdTime;
        emojiItem.resDescription = this.resDescription;
        emojiItem.title = this.title;
        emojiItem.userInfo = this.userInfo;
        // A null stored array becomes an empty list, never null, so callers can iterate without
        // checking; the same holds for tags and both media lists below.
        emojiItem.catagories = new ArrayList();
        if (this.catagories != null) {
            for (String c : this.catagories) {
                emojiItem.catagories.add(c);
            }
        }

        emojiItem.downloadCount = this.downloadCount;
        emojiItem.likeCount = this.likeCount;
        emojiItem.favoriteCount = this.favoriteCount;
        emojiItem.isNeedUnlock = this.isNeedUnlock;
        emojiItem.unlockAction = this.unlockAction;
        emojiItem.isReady = this.isReady;
        emojiItem.isFeature = this.isFeature;
        emojiItem.tags = new ArrayList();
        if (this.tags != null) {
            for (MyTag t : this.tags) {
                emojiItem.tags.add(t);
            }
        }

        emojiItem.modifiedTime = this.modifiedTime;
        emojiItem.useCount = this.useCount;
        emojiItem.useUsers = this.useUsers;
        emojiItem.hasMediaList = this.hasMediaList;
        emojiItem.mediaPreviewImageList = new ArrayList();
        // Entries are copied in order as they are, including any slot that updateMediaInfo left
        // unfilled.
        if (this.mediaPreviewImageList != null && this.mediaPreviewImageList.length > 0) {
            for (MyMediaInfoItem m : this.mediaPreviewImageList) {
                emojiItem.mediaPreviewImageList.add(m);
            }
        }


        emojiItem.mediaLargeList = new ArrayList();
        if (this.mediaLargeList != null && this.mediaLargeList.length > 0) {
            for (MyMediaInfoItem m : this.mediaLargeList) {
                emojiItem.mediaLargeList.add(m);
            }
        }

        return emojiItem;

    }

    /**
     * Fills two fixed arrays of length 2, one for large media and one for previews; slots that no
     * URL fills stay null. Each list puts the webp entry first, ahead of the image at its other
     * quality.
     */
    private void updateMediaInfo(MyEmojiItem resourceEntity) {
        this.mediaLargeList = new MyMediaInfoItem[2];
        int index = 0;
        if (!TextUtils.isEmpty(resourceEntity.webpUrl)) {
            this.mediaLargeList[index] = new MyMediaInfoItem();
            this.mediaLargeList[index].resourcUrl = resourceEntity.webpUrl;
            this.mediaLargeList[index].resourcExt = "webp";
            this.mediaLargeList[index].resourceFileLength = resourceEntity.webpFileSize;
            if (resourceEntity.webpSize != null) {
                this.mediaLargeList[index].resourceWidth = resourceEntity.webpSize.width;
                this.mediaLargeList[index].resourcHeight = resourceEntity.webpSize.height;
            }
            index++;
        }
        // The high-quality image is added only when no webp entry was made or its URL differs from
        // the webp URL. For example, if webpUrl and hqImageUrl are both "a.webp", only slot 0 is
        // filled and slot 1 stays null.
        if (!TextUtils.isEmpty(resourceEntity.hqImageUrl) && (index == 0 || !(this.mediaLargeList[index - 1].resourcUrl.equals(resourceEntity.hqImageUrl)))) {
            this.mediaLargeList[index] = new MyMediaInfoItem();
            this.mediaLargeList[index].resourcUrl = resourceEntity.hqImageUrl;
            this.mediaLargeList[index].resourceFileLength = resourceEntity.hqFileSizeInBytes;
            this.mediaLargeList[index].resourcExt = resourceEntity.fileExt;
            if (resourceEntity.hqSize != null) {
                this.mediaLargeList[index].resourceWidth = resourceEntity.hqSize.width;
                this.mediaLargeList[index].resourcHeight = resourceEntity.hqSize.height;
            }
            index++;
        }

        // index is reset to 0 so the preview array is filled from its first slot, whatever the
        // large array used.
        this.mediaPreviewImageList = new MyMediaInfoItem[2];
        index = 0;
        if (!TextUtils.isEmpty(resourceEntity.webpPreviewUrl)) {
            this.mediaPreviewImageList[index] = new MyMediaInfoItem();
            this.mediaPreviewImageList[index].resourcUrl = resourceEntity.webpPreviewUrl;
            this.mediaPreviewImageList[index].resourcExt = "webp";
            // The preview webp entry takes webpFileSize, the same length as the large webp entry,
            // and gets no width or height.
            this.mediaPreviewImageList[index].resourceFileLength = resourceEntity.webpFileSize;
            index++;
        }
        // Unlike the large list, previews are not checked for a repeated URL, so both slots can
        // hold entries.
        if (!TextUtils.isEmpty(resourceEntity.ldImageUrl)) {
            this.mediaPreviewImageList[index] = new MyMediaInfoItem();
            this.mediaPreviewImageList[index].resourcUrl = resourceEntity.ldImageUrl;
            this.mediaPreviewImageList[index].resourcExt = resourceEntity.fileExt;
            this.mediaPreviewImageList[index].resourceFileLength = resourceEntity.lqFileSizeInBytes;
            if (resourceEntity.lqSize != null) {
                this.mediaPreviewImageList[index].resourceWidth = resourceEntity.lqSize.width;
                this.mediaPreviewImageList[index].resourcHeight = resourceEntity.lqSize.height;
            }
        }
    }

    /**
     * Copies a MyEmojiItem into storable columns. A null argument leaves every field at its Java
     * default, including a null resId.
     */
    public Emoji(MyEmojiItem resourceEntity) {
        super();
        if (resourceEntity != null) {
            this.resId = resourceEntity.resId;
            this.createdTime = resourceEntity.createdTime;
            this.resDescription = resourceEntity.resDescription;
            this.title = resourceEntity.title;
            this.userInfo = resourceEntity.userInfo;
            // An empty or null list leaves the array null instead of storing a zero-length array;
            // toMyEmojiItem turns that null back into an empty list.
            if (resourceEntity.catagories != null && resourceEntity.catagories.size() > 0) {
                this.catagories = new String[resourceEntity.catagories.size()];
                resourceEntity.catagories.toArray(this.catagories);
            }

            this.downloadCount = resourceEntity.downloadCount;
            this.likeCount = resourceEntity.likeCount;
            this.favoriteCount = resourceEntity.favoriteCount;
            this.isNeedUnlock = resourceEntity.isNeedUnlock;
            this.unlockAction = resourceEntity.unlockAction;
            this.isReady = resourceEntity.isReady;
            this.isFeature = resourceEntity.isFeature;
            if (resourceEntity.tags != null && resourceEntity.tags.size() > 0) {
                this.tags = new MyTag[resourceEntity.tags.size()];
                resourceEntity.tags.toArray(this.tags);
            }

            this.modifiedTime = resourceEntity.modifiedTime;
            this.useCount = resourceEntity.useCount;
            this.useUsers = resourceEntity.useUsers;
            this.hasMediaList = resourceEntity.hasMediaList;
            // The given preview list is copied only when a large list is also present. Without
            // one, updateMediaInfo overwrites both arrays from the URL fields and ignores any
            // preview list the item carried.
            if (resourceEntity.mediaLargeList != null && resourceEntity.mediaLargeList.size() > 0) {
                this.mediaLargeList = new MyMediaInfoItem[resourceEntity.mediaLargeList.size()];
                resourceEntity.mediaLargeList.toArray(this.mediaLargeList);

                if (resourceEntity.mediaPreviewImageList != null && resourceEntity.mediaPreviewImageList.size() > 0) {
                    this.mediaPreviewImageList = new MyMediaInfoItem[resourceEntity.mediaPreviewImageList.size()];
                    resourceEntity.mediaPreviewImageList.toArray(this.mediaPreviewImageList);
                }
            } else {
                // no media list given: build it from the single url fields
                updateMediaInfo(resourceEntity);
            }
        }
    }


}
