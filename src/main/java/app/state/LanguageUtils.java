/*
 * Checks whether the default locale's language code starts with "zh", reading the locale again on
 * each call.
 */
package app.state;

import java.util.Locale;

public class LanguageUtils {
    public static boolean isChinese() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        return language.startsWith("zh");
    }
}
