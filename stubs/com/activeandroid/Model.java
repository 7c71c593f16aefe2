// Stand-in for ActiveAndroid (com.activeandroid), the SQLite ORM: not served by Maven Central
// (com.michaelpardo:activeandroid is refused). A row of a model's table: saving inserts it (or updates it once it has an id), deleting
// removes it.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        info.ensureTable(db);
        if (mId == null) {
            long id = db.insertOrThrow(info.getTableName(), null, info.toValues(this));
            mId = id;
        } else {
            db.update(info.getTableName(), info.toValues(this), info.getIdName() + "=?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        if (mId == null) return;
        TableInfo info = TableInfo.of(getClass());
        ActiveAndroid.getDatabase().delete(info.getTableName(), info.getIdName() + "=?", new String[]{mId.toString()});
        mId = null;
    }

    /** Fills the fields from the row the cursor is on. */
    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = TableInfo.of(getClass());
        int idIndex = cursor.getColumnIndex(info.getIdName());
        if (idIndex >= 0 && !cursor.isNull(idIndex)) mId = cursor.getLong(idIndex);
        info.fromCursor(this, cursor);
    }

    /** Drops a model's table; it is created again on the next save. */
    public static void deleteTable(String tableName) {
        ActiveAndroid.execSQL("DROP TABLE IF EXISTS " + tableName);
    }
}
