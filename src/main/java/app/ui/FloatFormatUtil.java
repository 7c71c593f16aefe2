package app.ui;

import java.text.NumberFormat;

import app.util2.AppUtils;

/**
 * Text form of the float values typed into and shown by the property edit fields.
 */
public class FloatFormatUtil {

    /**
     * Formats with the default locale's number format (up to 3 fraction digits), without
     * grouping separators, so the text can be typed back in.
     */
    public static String format(float value) {
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(false);
        return format.format(value);
    }

    /**
     * Returns the value of text, or fallback when the text is empty or no number.
     */
    public static float parse(String text, float fallback) {
        return AppUtils.parseFloatOrDefault(text == null ? null : text.trim(), fallback);
    }

    public static float parseOrDefault(String text, float fallback) {
        return parse(text, fallback);
    }
}
