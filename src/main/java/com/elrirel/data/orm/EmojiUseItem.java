/*
 * Records which emojis the user has used, one row per resid with a time and a flag for whether the
 * server has been told. addEmojiUseIntoDB saves use rows and full Emoji rows in one transaction.
 * queryUseItems returns recently used emojis newest-first by joining each row to Emoji.load. Sync
 * follows the same pattern as likes and favorites: list the pending resids, mark each one as
 * accepted, then delete the accepted rows.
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

@Table(name = "EmojiUseItems")
public class EmojiUseItem extends Model {
    /**
     * With REPLACE, using an already stored emoji again replaces its row, so the new time moves it
     * to the top of queryUseItems.
     */
    @Column(name = "resid", unique = true, index = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String resid;
    @Column(name = "time")
    public Date time;
    @Column(name = "successOnServer")
    public boolean successOnServer;

    public EmojiUseItem() {
        super();
        time = new Date();
    }

    public static void deleteTable() {
        ActiveAndroid.execSQL("DROP TABLE EmojiUseItems");
    }

    public static void deleteUseItem(String resourceId) {
        new Delete().from(EmojiUseItem.class).where("resid= ?", resourceId).execute();
    }

    public static boolean isEmojiInUseDB(String eid) {
        return new Select().from(EmojiUseItem.class).where("resid=?", eid).exists();
    }

    /**
     * Every save happens inside one transaction, so a failure for any item rolls back all of them.
     * With addUse false, only the Emoji cache rows are written. A null list throws before the
     * transaction begins.
     */
    @WorkerThread
    public static void addEmojiUseIntoDB(List<MyEmojiItem> items, boolean serverSuccess, boolean addUse) {
        Preconditions.checkNotNull(items, "emojis is null");
        ActiveAndroid.beginTransaction();
        try {
            for (MyEmojiItem emojiItem : items) {
                if (addUse){
                    EmojiUseItem item = new EmojiUseItem(emojiItem);
                    item.successOnServer = serverSuccess;
                    item.saveAll();
                }

                Emoji emoji = new Emoji((emojiItem));
                emoji.save();
            }
            // Marking success must come after the loop; endTransaction without it discards every
            // write.
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public void saveAll() {
        save();
    }

    /**
     * Returns at most limit emojis, skipping the newest offset rows; for example, limit 10 with
     * offset 0 gives the ten most recently used.
     */
    public static ArrayList<MyEmojiItem> queryUseItems(int limit, int offset) {
        List<EmojiUseItem> items = new Select().from(EmojiUseItem.class).orderBy("time DESC").limit(limit).offset(offset).execute();
        if (items != null) {
            ArrayList<MyEmojiItem> result = new ArrayList<>();
            for (EmojiUseItem item : items) {
                Preconditions.checkNotNull(item, "EmojiLikeItem of EmojiLikeItem is null");
                Emoji emoji = Emoji.load(item.resid);
                // If a use row has no matching Emoji row, checkNotNull throws and the whole page
                // fails instead of skipping that entry.
                Preconditions.checkNotNull(emoji, "Emoji of EmojiLikeItem is null for resid:" + item.resid);
                if (emoji != null) {
                    result.add(emoji.toMyEmojiItem());
                }
            }
            return result;
        }
        return new ArrayList<MyEmojiItem>();
    }

    /**
     * A null item leaves resid null, but time is still set to the moment of construction.
     */
    public EmojiUseItem(MyEmojiItem item) {
        super();
        if (item != null) {
            this.resid = item.resId;
        }

        time = new Date();
    }

    /**
     * Deletes use rows already accepted by the server; rows still pending remain for the next
     * sync.
     */
    public static void clearAllLikeItemExceptNotSuccess() {
        new Delete().from(EmojiUseItem.class).where("successOnServer=?", true).execute();
    }

    /**
     * Sets the flag for one resid inside a transaction; an empty resid is rejected by
     * checkArgument and nothing is written.
     */
    public static void setSuccessOnServer(String resid) {
        Preconditions.checkArgument(!TextUtils.isEmpty(resid), "resid of EmojiLikeItem is null for setSuccessOnServer");
        if (!TextUtils.isEmpty(resid)) {
            ActiveAndroid.beginTransaction();
            try {
                new Update(EmojiUseItem.class).set("successOnServer=?", true).where("resid=?", resid).execute();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Returns resids of use rows not yet accepted by the server, paged by limit and offset in no
     * defined order.
     */
    @NonNull
    public static ArrayList<String> getNotSuccessLikeItems(int limit, int offset) {
        List<EmojiUseItem> items = new Select("resid").from(EmojiUseItem.class).where("successOnServer=?", false).limit(limit).offset(offset).execute();
        ArrayList<String> resIdList = new ArrayList<>();
        if (items != null) {
            for (EmojiUseItem item : items) {
                resIdList.add(item.resid);
            }
        }
        return resIdList;
    }
}
