// Stand-in for ActiveAndroid (com.activeandroid), the SQLite ORM: not served by Maven Central
// (com.michaelpardo:activeandroid is refused). The SET and WHERE parts of an update; the values are bound as parameters.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class Set {
    private final Class<? extends Model> type;
    private final String set;
    private final List<String> args = new ArrayList<>();
    private String where;

    Set(Class<? extends Model> type, String set, Object[] values) {
        this.type = type;
        this.set = set;
        for (Object v : values) args.add(From.toArg(v));
    }

    public Set where(String where, Object... values) {
        this.where = where;
        for (Object v : values) args.add(From.toArg(v));
        return this;
    }

    public void execute() {
        TableInfo info = TableInfo.of(type);
        String sql = "UPDATE " + info.getTableName() + " SET " + set + (where != null ? " WHERE " + where : "");
        android.database.sqlite.SQLiteDatabase db = ActiveAndroid.getDatabase();
        info.ensureTable(db);
        db.execSQL(sql, args.toArray());
    }
}
