/*
 * Stores a named setting as a JVM system property and, when ConfigFileStore reports it is
 * available, also as a file under ".SystemConfig". Reading prefers the property and falls back to
 * the file when the property is blank or cannot be read.
 */
package app.config3;

import app.util3.StringUtils;

import java.io.File;

public class SystemConfigStore {
    public static void setSystemConfig(String str, String str2) {
        try {
            System.setProperty(str, str2);
        } catch (Throwable th) {
        }
        if (ConfigFileStore.isAvailable()) {
            ConfigFileStore.write(".SystemConfig" + File.separator + str, str2);
        }
    }

    public static String getSystemConfig(String str) {
        String str2;
        try {
            str2 = System.getProperty(str);
        } catch (Throwable th) {
            str2 = "";
        }
        // A property set in an earlier process is gone, so the value then comes from the file
        // copy.
        return StringUtils.isBlank(str2) ? ConfigFileStore.read(".SystemConfig" + File.separator + str) : str2;
    }
}
