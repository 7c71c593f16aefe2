/*
 * Answers language questions from the saved language code and builds Contexts whose resources use
 * the saved locale or the system locale.
 */
package app.ui.language;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import app.config.MakerHub;

import java.util.Locale;

import app.util2.AppLogger;

public class LanguageUtils {
    
    public static boolean isChineseContext(Context context) {
        String language = LanguageFragment.getSavedLanguage(context);
        // For "system" or an unreadable preference, the snapshot in LanguageFragment.systemLocale
        // decides, by whether its two-letter code starts with zh.
        if (TextUtils.isEmpty(language) || language.toLowerCase().equals("system")) {
            if (LanguageFragment.systemLocale.getLanguage().startsWith("zh")) {
                return true;
            }
            return false;
        }
        if (isChineseCode(language)) {
            return true;
        }
        return false;
    }

    public static boolean isChineseLocale() {
        // Reads preferences through the activity returned by MakerHub.getCurrentActivity().
        return isChineseContext(MakerHub.getCurrentActivity());
    }

    public static boolean isChinese() {
        return isChineseLocale();
    }


    public static boolean isChineseCode(String lang) {
        if (lang != null) {
            // The check is case-sensitive: any code containing zh, such as zh-rTW, or exactly "tw"
            // counts as Chinese.
            return lang.contains("zh") || "tw".equals(lang);
        }
        return false;
    }

    public static boolean containsEnglish(String lang) {
        if (lang != null) {
            return lang.contains("en");
        }
        return false;
    }

    public static boolean isTraditionalChinese(String lang) {
        // Matches only these exact qualifier strings, so plain "zh" or "tw" returns false.
        return "zh-rTW".equals(lang)
                || "zh-rHK".equals(lang)
                || "zh-rSG".equals(lang)
                || "zh-rMO".equals(lang);
    }

    public static String getCurrentLanguage() {
        String language = LanguageFragment.getSavedLanguage(MakerHub.getCurrentActivity());
        if (TextUtils.isEmpty(language) || language.toLowerCase().equals("system")) {
            // Unlike isChineseContext, "system" resolves through Locale.getDefault(), which
            // updateConfiguration overwrites, so this reports the last locale that was applied.
            language = Locale.getDefault().getLanguage();
        }
        return language;
    }

    public static String getContextLanguage(Context context) {
        String language = LanguageFragment.getSavedLanguage(context);
        if (TextUtils.isEmpty(language) || language.toLowerCase().equals("system")) {
            language = Locale.getDefault().getLanguage();
        }
        return language;
    }
    
    public static Context wrapContext(Context context) {
        String language = LanguageFragment.getSavedLanguage(context);
        AppLogger.error("LangList", "curlang:" + language);
        if (TextUtils.isEmpty(language) || language.toLowerCase().equals("system")) {
            return wrapContext(context, LanguageFragment.systemLocale);
        }
        return wrapContext(context, LanguageFragment.getSavedLocale(context));
    }

    public static Context wrapContext(Context context, Locale locale) {
        return updateConfiguration(context, locale);
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    public static Context updateConfiguration(Context context, Locale locale) {
        // Changes the process-wide default locale, which getCurrentLanguage and getContextLanguage
        // then read.
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        // The passed context is not switched, so callers must use the returned one, whose
        // resources carry the locale and its layout direction.
        return context.createConfigurationContext(configuration);
    }

}
