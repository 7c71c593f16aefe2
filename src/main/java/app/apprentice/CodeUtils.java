/*
 * Recognises a code in free text. A six-character ASCII letter-or-digit string is trimmed and
 * upper-cased. Otherwise a message with non-blank text between either of two marker pairs is
 * passed back whole, and anything else gives null.
 */
package app.apprentice;

import java.util.Locale;

public final class CodeUtils {
    /**
     * Only the first occurrence of start counts, and end is searched for after it. For example,
     * "x[ab]" with "[" and "]" yields "ab", so true, while "x[ ]" trims to empty, so false.
     */
    public static boolean hasTextBetween(String value, String start, String end) {
        if (value == null) {
            return false;
        }
        int startIndex = value.indexOf(start);
        if (startIndex < 0) {
            return false;
        }
        int contentStart = startIndex + start.length();
        int endIndex = value.indexOf(end, contentStart);
        return endIndex >= 0 && !value.substring(contentStart, endIndex).trim().isEmpty();
    }

    public static boolean isTaggedMessage(String value) {
        return hasTextBetween(value, "豆豆:", ",") || hasTextBetween(value, "VideoAE##", "##");
    }

    public static boolean isValidCode(String value) {
        if (value == null) {
            return false;
        }
        String text = value.trim();
        // The length is checked after trimming, so " abc123 " passes as six characters.
        if (text.length() != 6) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Plain ASCII ranges are used, so accented letters and full-width digits are rejected.
            boolean isDigit = ch >= '0' && ch <= '9';
            boolean isUpper = ch >= 'A' && ch <= 'Z';
            boolean isLower = ch >= 'a' && ch <= 'z';
            if (!isDigit && !isUpper && !isLower) {
                return false;
            }
        }
        return true;
    }

    public static String normalizeCode(String value) {
        if (!isValidCode(value)) {
            return null;
        }
        return value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * A valid code takes priority, and a tagged message is returned untrimmed with its case
     * unchanged.
     */
    public static String parseCode(String message) {
        String code = normalizeCode(message);
        if (code != null) {
            return code;
        }
        if (isTaggedMessage(message)) {
            return message;
        }
        return null;
    }
}
