/*
 * Reads and writes encrypted string values in named preferences files, using the same key source
 * and layout as ConfigWriter. Each method runs under a lock on this class's Class object.
 */
package app.config3;

import android.content.Context;

import com.elrirel.natives.NativeMethods;
import crypto.CipherUtils;
import app.util3.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class SharedPrefsCache {
    public static String readSharedPrefsValue(Context context, String str, String str2) {
        String str3;
        synchronized (SharedPrefsCache.class) {
            str3 = null;
            // Null is returned for a null context, blank names, an absent or blank stored value
            // (the default is ""), or any Throwable during reading or decryption.
            if (context != null && !StringUtils.isBlank(str) && !StringUtils.isBlank(str2)) {
                try {
                    String stored = SharedPrefsUtils.getString3(context, str, str2, "");
                    if (!StringUtils.isBlank(stored)) {
                        str3 = CipherUtils.decrypt(NativeMethods.getPassword(), stored);
                    }
                } catch (Throwable th) {
                }
            }
        }
        return str3;
    }

    public static void writeSharedPrefsValue(Context context, String str, String str2, String str3) {
        synchronized (SharedPrefsCache.class) {
            // A blank file name or entry name, or a null context, skips the write; a Throwable
            // during encryption or storing is caught and nothing is written.
            if (StringUtils.isBlank(str)) {
                return;
            }
            if (!StringUtils.isBlank(str2)) {
                if (context != null) {
                    try {
                        String encrypted = CipherUtils.encrypt(NativeMethods.getPassword(), str3);
                        Map<String, String> hashMap = new HashMap<>();
                        hashMap.put(str2, encrypted);
                        SharedPrefsUtils.putStringMap(context, str, hashMap);
                    } catch (Throwable th) {
                    }
                }
            }
        }
    }
}
