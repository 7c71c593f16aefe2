package app.util2;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Search keys of a title: its full pinyin ("maomi" for 猫咪) and the pinyin initials ("mm"), so
 * that a search typed in Latin letters finds Chinese titles; characters without pinyin are kept
 * as they are. A hot term gets both as its primary and secondary keys.
 */
public class SearchKeyUtil {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private static String pinyinOf(char c) {
        try {
            String[] all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            if (all != null && all.length > 0) {
                return all[0];
            }
        } catch (Exception e) {
            AppLogger.error("SearchKeyUtil", e);
        }
        return null;
    }

    public static String toPinyinFull(String text) {
        if (TextUtils.isEmpty(text)) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String pinyin = pinyinOf(c);
            sb.append(pinyin != null ? pinyin : String.valueOf(c));
        }
        return sb.toString();
    }

    public static String toPinyinInitials(String text) {
        if (TextUtils.isEmpty(text)) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String pinyin = pinyinOf(c);
            sb.append(pinyin != null && !pinyin.isEmpty() ? pinyin.charAt(0) : c);
        }
        return sb.toString();
    }

    public static String toKeyCode(String text) {
        return toPinyinFull(text);
    }

    public static String toKeyAlt(String text) {
        return toPinyinInitials(text);
    }

    /**
     * The first search key of a hot term: its full pinyin.
     */
    public static String primaryKey(String term) {
        return toPinyinFull(term == null ? "" : term.trim());
    }

    /**
     * The second search key of a hot term: its pinyin initials.
     */
    public static String secondaryKey(String term) {
        return toPinyinInitials(term == null ? "" : term.trim());
    }
}
