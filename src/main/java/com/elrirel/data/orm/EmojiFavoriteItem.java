/*
 * Stores the user's favorite emojis as one row per resid, with the time it was added and whether
 * the server has accepted it. addItemIntoDB writes favorite rows together with full Emoji rows in
 * one transaction. queryItems pages through favorites newest-first and turns each one into a
 * MyEmojiItem through Emoji.load. Server sync uses three steps: getNotSuccessLikeItems lists the
 * pending resids, setSuccessOnServer marks one as accepted, and clearAllLikeItemExceptNotSuccess
 * removes the accepted rows.
 */
package com.elrirel.data.orm;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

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

@Table(name = "EmojiFavoriteItems")
public class EmojiFavoriteItem extends Model {
    /**
     * Because of REPLACE, saving a favorite for a resid that is already stored replaces the old
     * row, and with it the old time and flag.
     */
    @Column(name = "resid", unique = true, index = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String resid;
    @Column(name = "time")
    public Date time;
    @Column(name = "successOnServer")
    public boolean successOnServer;

    public EmojiFavoriteItem() {
        super();
        time = new Date();
    }

    public static void deleteTable() {
        ActiveAndroid.execSQL("DROP TABLE EmojiFavoriteItems");
    }

    public static boolean isEmojiInDB(String eid) {
        return new Select().from(EmojiFavoriteItem.class).where("resid=?", eid).exists();
    }


    /**
     * A null list makes checkNotNull throw before the transaction starts. When addFavorite is
     * false, only the Emoji rows are written, which caches emoji data without marking anything as
     * a favorite.
     */
    @WorkerThread
    public static void addItemIntoDB(List<MyEmojiItem> items, boolean serverSuccess, boolean addFavorite) {
        Preconditions.checkNotNull(items, "emojis is null");
        ActiveAndroid.beginTransaction();
        try {
            for (MyEmojiItem emojiItem : items) {
                if (addFavorite){
                    EmojiFavoriteItem item = new EmojiFavoriteItem(emojiItem);
                    item.successOnServer = serverSuccess;
                    item.saveAll();
                }
                Emoji emoji = new Emoji((emojiItem));
                emoji.save();
            }
            // Only after every save succeeds is the transaction marked successful; if any save
            // throws, endTransaction in finally rolls back every row written in this call.
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public void saveAll() {
        save();
    }

    /**
     * limit and offset page over rows ordered by time, newest first, so limit 20 with offset 40
     * returns favorites 41 to 60. Re-adding an emoji builds a new row with a fresh time, which
     * moves it to the front.
     */
    public static ArrayList<MyEmojiItem> queryItems(int limit, int offset) {
        List<EmojiFavoriteItem> items = new Select().from(EmojiFavoriteItem.class).orderBy("time DESC").limit(limit).offset(offset).execute();
        if (items != null) {
            ArrayList<MyEmojiItem> result = new ArrayList<>();
            for (EmojiFavoriteItem item : items) {
                Preconditions.checkNotNull(item, "EmojiFavoriteItem of EmojiFavoriteItem is null");
                Emoji emoji = Emoji.load(item.resid);
                // A favorite whose Emoji row is missing makes checkNotNull throw here, which ends
                // the whole query.
                Preconditions.checkNotNull(emoji, "Emoji of EmojiFavoriteItem is null for resid:" + item.resid);
                if (emoji != null) {
                    result.add(emoji.toMyEmojiItem());
                }
            }
            return result;
        }
        return new ArrayList<MyEmojiItem>();
    }

    public EmojiFavoriteItem(MyEmojiItem item) {
        super();
        if (item != null) {
            this.resid = item.resId;
        }

        // time is taken at construction, not at save, so it orders favorites by when the object
        // was created.
        time = new Date();
    }

    public static void deleteItem(String resourceId) {
        new Delete().from(EmojiFavoriteItem.class).where("resid=?", resourceId).execute();
    }

    /**
     * Deletes only the rows the server has accepted; pending rows stay so they can be sent again.
     */
    public static void clearAllLikeItemExceptNotSuccess() {
        new Delete().from(EmojiFavoriteItem.class).where("successOnServer=?", true).execute();
    }

    /**
     * An empty or null resid makes checkArgument throw, so the update runs only with a real resid;
     * a resid with no row changes nothing.
     */
    public static void setSuccessOnServer(String resid) {
        Preconditions.checkArgument(!TextUtils.isEmpty(resid), "resid of EmojiLikeItem is null for setSuccessOnServer");
        if (!TextUtils.isEmpty(resid)) {
            ActiveAndroid.beginTransaction();
            try {
                new Update(EmojiFavoriteItem.class).set("successOnServer=?", true).where("resid=?", resid).execute();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Returns pending resids in no set order, with only the resid column read. If the query
     * throws, the table is dropped and the same exception is rethrown to the caller.
     */
    @NonNull
    public static ArrayList<String> getNotSuccessLikeItems(int limit, int offset) {
        try {
            List<EmojiFavoriteItem> items = new Select("resid").from(EmojiFavoriteItem.class).where("successOnServer=?", false).limit(limit).offset(offset).execute();
            ArrayList<String> resIdList = new ArrayList<>();
            if (items != null) {
                for (EmojiFavoriteItem item : items) {
                    resIdList.add(item.resid);
                }
            }
            return resIdList;
        } catch (Exception e) {
            deleteTable();
            throw e;
        }
    }
}
