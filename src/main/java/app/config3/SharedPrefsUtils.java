/*
 * Thin helpers over Android SharedPreferences in private mode, each opening the named file per
 * call and committing writes synchronously.
 */
package app.config3;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPrefsUtils {
    /**
     * A null value is skipped rather than stored.
     */
    public static void putString(Context context, String str, String str2, String str3) {
        // Returning early leaves any existing entry unchanged.
        if (str3 != null) {
            SharedPreferences.Editor edit = context.getSharedPreferences(str, Context.MODE_PRIVATE).edit();
            if (edit != null) {
                edit.putString(str2, str3);
                edit.commit();
            }
        }
    }

    public static void putStringMap(Context context, String str, Map<String, String> map) {
        if (map != null) {
            SharedPreferences.Editor edit = context.getSharedPreferences(str, Context.MODE_PRIVATE).edit();
            if (edit != null) {
                // All entries go through one editor and one commit, so they are saved together. An
                // entry with a null value removes that key, as SharedPreferences does for null.
                for (String str2 : map.keySet()) {
                    edit.putString(str2, map.get(str2));
                }
                edit.commit();
            }
        }
    }

    public static String getString3(Context context, String str, String str2, String str3) {
        // Returns the given default when the key is absent.
        return context.getSharedPreferences(str, Context.MODE_PRIVATE).getString(str2, str3);
    }
}
