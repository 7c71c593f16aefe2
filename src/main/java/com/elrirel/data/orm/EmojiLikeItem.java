/*
 * Keeps the emojis the user has liked as one row per resid, with a creation time and a flag for
 * whether the server has accepted the like. Rows are saved by the caller through saveAll.
 * getNotSuccessLikeItems lists the pending resids, either setSuccessOnServer marks a row as
 * accepted, and clearAllLikeItemExceptNotSuccess deletes the accepted rows.
 */
package com.elrirel.data.orm;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.facebook.common.internal.Preconditions;
import com.elrirel.data.MyEmojiItem;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "EmojiLikeItems")
public class EmojiLikeItem extends Model {
    @Column(name = "resid", unique = true, index = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String resid;
    @Column(name = "time")
    public Date time;

    @Column(name = "successOnServer")
    public boolean successOnServer;

    /**
     * Unlike the constructor that takes a MyEmojiItem, this one leaves time null.
     */
    public EmojiLikeItem() {
        super();
    }

    public static void deleteTable() {
        ActiveAndroid.execSQL("DROP TABLE EmojiLikeItems");
    }

    public void saveAll() {
        save();
    }

    /**
     * Removes the likes the server has accepted and keeps the pending ones.
     */
    public static void clearAllLikeItemExceptNotSuccess() {
        new Delete().from(EmojiLikeItem.class).where("successOnServer=?", true).execute();
    }

    public EmojiLikeItem(MyEmojiItem item) {
        super();
        if (item != null) {
            this.resid = item.resId;
        }

        time = new Date();
    }

    /**
     * Uses the row Id when this object has been saved or loaded, and otherwise falls back to
     * matching resid. With no Id and an empty resid, nothing is updated and checkArgument throws
     * instead.
     */
    public void setSuccessOnServer() {
        if (this.getId() != null) {
            new Update(EmojiLikeItem.class).set("successOnServer=?", true).where("Id=?", this.getId()).execute();
        } else {
            if (!TextUtils.isEmpty(resid)) {
                new Update(EmojiLikeItem.class).set("successOnServer=?", true).where("resid = ?", resid).execute();
            } else {
                Preconditions.checkArgument(!TextUtils.isEmpty(resid), "resid of EmojiLikeItem is null for setSuccessOnServer");
            }
        }
    }

    /**
     * Marks the row by resid inside its own transaction. An empty resid makes checkArgument throw
     * before any write.
     */
    public static void setSuccessOnServer(String resid) {
        Preconditions.checkArgument(!TextUtils.isEmpty(resid), "resid of EmojiLikeItem is null for setSuccessOnServer");
        if (!TextUtils.isEmpty(resid)) {
            ActiveAndroid.beginTransaction();
            try {
                new Update(EmojiLikeItem.class).set("successOnServer=?", true).where("resid=?", resid).execute();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Pages over pending likes with limit and offset; the query has no ordering, and only resid is
     * filled on the returned items.
     */
    @NonNull
    public static ArrayList<String> getNotSuccessLikeItems(int limit, int offset) {
        List<EmojiLikeItem> items = new Select("resid").from(EmojiLikeItem.class).where("successOnServer=?", false).limit(limit).offset(offset).execute();
        ArrayList<String> resIdList = new ArrayList<>();
        if (items != null) {
            for (EmojiLikeItem item : items) {
                resIdList.add(item.resid);
            }
        }
        return resIdList;
    }

}
