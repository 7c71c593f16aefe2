/*
 * Encrypts a value with CipherUtils under the key from NativeMethods.getPassword() and stores it
 * in the preferences file named by the first string, under the second string. A blank file name or
 * entry name, or a null context, skips the write. Any Throwable is caught, so a failure writes
 * nothing.
 */
package app.config3;

import android.content.Context;

import com.elrirel.natives.NativeMethods;
import crypto.CipherUtils;
import app.util3.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ConfigWriter {
    public static synchronized void writeConfigValue(Context context, String str, String str2, String str3) {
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
