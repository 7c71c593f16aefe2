// Stand-in for ActiveAndroid (com.activeandroid), the SQLite ORM: not served by Maven Central
// (com.michaelpardo:activeandroid is refused). Starts an update of a model's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {
    private final Class<? extends Model> type;

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Set set(String set, Object... values) {
        return new Set(type, set, values);
    }
}
