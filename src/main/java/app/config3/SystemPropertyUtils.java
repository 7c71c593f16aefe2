/*
 * Clears a named JVM system property, ignoring any Throwable; clearSystemProperty always returns
 * "", whatever the old value was.
 */
package app.config3;

public class SystemPropertyUtils {
    public static void clearSystemPropertyValue(String str, String str2) {
        try {
            System.clearProperty(str);
        } catch (Throwable th) {
        }
    }

    public static String clearSystemProperty(String str) {
        try {
            System.clearProperty(str);
        } catch (Throwable th) {
        }
        return "";
    }
}
