// Stand-in for ActiveAndroid (com.activeandroid), the SQLite ORM: not served by Maven Central
// (com.michaelpardo:activeandroid is refused). The database, its transactions and the registered type serializers; initialize opens the
// database before any model is used.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.serializer.TypeSerializer;

import java.util.HashMap;
import java.util.Map;

public final class ActiveAndroid {
    private static final String DATABASE_NAME = "Application.db";
    private static SQLiteOpenHelper helper;
    private static final Map<Class<?>, TypeSerializer> serializers = new HashMap<>();

    private ActiveAndroid() {
    }

    /** Opens the database; the serializers convert the field types SQLite can't hold. */
    @SafeVarargs
    public static synchronized void initialize(Context context, Class<? extends TypeSerializer>... serializerClasses) {
        for (Class<? extends TypeSerializer> c : serializerClasses) {
            try {
                TypeSerializer s = c.getDeclaredConstructor().newInstance();
                serializers.put(s.getDeserializedType(), s);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("can't create " + c, e);
            }
        }
        if (helper == null) {
            helper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) throw new IllegalStateException("ActiveAndroid.initialize was not called");
        return helper.getWritableDatabase();
    }

    static synchronized TypeSerializer getSerializer(Class<?> type) {
        return serializers.get(type);
    }

    /** Begins a transaction. */
    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    /** Marks the transaction successful. */
    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    /** Ends the transaction: committed if marked successful, else rolled back. */
    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    /** Runs an SQL statement. */
    public static void execSQL(String sql) {
        getDatabase().execSQL(sql);
    }
}
