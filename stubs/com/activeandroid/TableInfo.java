// Stand-in for ActiveAndroid (com.activeandroid), the SQLite ORM: not served by Maven Central
// (com.michaelpardo:activeandroid is refused). How a model class maps to its table: columns from the @Column fields, their SQL types (a
// registered serializer's type for a field SQLite can't hold), the table's creation, and
// moving values between fields and rows.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    private static final Map<Class<?>, TableInfo> cache = new HashMap<>();

    private final String tableName;
    private final String idName;
    private final List<Field> fields = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) throw new IllegalArgumentException(type + " has no @Table");
        tableName = table.name();
        idName = table.id();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
    }

    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = cache.get(type);
        if (info == null) {
            info = new TableInfo(type);
            cache.put(type, info);
        }
        return info;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdName() {
        return idName;
    }

    static String columnName(Field f) {
        String name = f.getAnnotation(Column.class).name();
        return name.isEmpty() ? f.getName() : name;
    }

    private static Class<?> storedType(Class<?> type) {
        TypeSerializer serializer = ActiveAndroid.getSerializer(type);
        return serializer != null ? serializer.getSerializedType() : type;
    }

    private static String sqlType(Class<?> type) {
        Class<?> t = storedType(type);
        if (t == String.class || t.isEnum()) return "TEXT";
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
        if (t == byte[].class) return "BLOB";
        if (t.isPrimitive() || Number.class.isAssignableFrom(t) || t == Boolean.class || t == Date.class) return "INTEGER";
        throw new IllegalArgumentException("no column type for " + type + ": register a TypeSerializer");
    }

    /** Creates the table and its indexes when they are missing. */
    public void ensureTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (").append(idName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields) {
            Column column = f.getAnnotation(Column.class);
            sql.append(", ").append(columnName(f)).append(' ').append(sqlType(f.getType()));
            if (column.notNull()) sql.append(" NOT NULL");
            if (column.unique()) sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
        }
        db.execSQL(sql.append(')').toString());
        for (Field f : fields) {
            if (f.getAnnotation(Column.class).index()) {
                db.execSQL("CREATE INDEX IF NOT EXISTS index_" + tableName + "_" + columnName(f)
                        + " ON " + tableName + " (" + columnName(f) + ")");
            }
        }
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields) {
                String name = columnName(f);
                Object value = f.get(model);
                TypeSerializer serializer = ActiveAndroid.getSerializer(f.getType());
                if (serializer != null) value = serializer.serialize(value);
                if (value == null) values.putNull(name);
                else if (value instanceof String) values.put(name, (String) value);
                else if (value instanceof Boolean) values.put(name, (Boolean) value ? 1 : 0);
                else if (value instanceof Date) values.put(name, ((Date) value).getTime());
                else if (value instanceof Float || value instanceof Double) values.put(name, ((Number) value).doubleValue());
                else if (value instanceof Number) values.put(name, ((Number) value).longValue());
                else if (value instanceof byte[]) values.put(name, (byte[]) value);
                else if (value instanceof Enum) values.put(name, ((Enum<?>) value).name());
                else throw new IllegalArgumentException("can't store " + value.getClass() + " in " + name);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void fromCursor(Model model, Cursor cursor) {
        try {
            for (Field f : fields) {
                int index = cursor.getColumnIndex(columnName(f));
                if (index < 0) continue;
                Class<?> type = f.getType();
                TypeSerializer serializer = ActiveAndroid.getSerializer(type);
                Class<?> stored = serializer != null ? serializer.getSerializedType() : type;
                Object value;
                if (cursor.isNull(index)) value = null;
                else if (stored == String.class) value = cursor.getString(index);
                else if (stored == boolean.class || stored == Boolean.class) value = cursor.getLong(index) != 0;
                else if (stored == int.class || stored == Integer.class) value = cursor.getInt(index);
                else if (stored == long.class || stored == Long.class) value = cursor.getLong(index);
                else if (stored == short.class || stored == Short.class) value = cursor.getShort(index);
                else if (stored == byte.class || stored == Byte.class) value = (byte) cursor.getInt(index);
                else if (stored == float.class || stored == Float.class) value = cursor.getFloat(index);
                else if (stored == double.class || stored == Double.class) value = cursor.getDouble(index);
                else if (stored == Date.class) value = new Date(cursor.getLong(index));
                else if (stored == byte[].class) value = cursor.getBlob(index);
                else if (stored.isEnum()) value = Enum.valueOf((Class<Enum>) stored, cursor.getString(index));
                else throw new IllegalArgumentException("can't read " + stored + " from " + columnName(f));
                if (serializer != null) value = serializer.deserialize(value);
                if (value != null || !type.isPrimitive()) f.set(model, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
