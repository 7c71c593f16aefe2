package layout.ae.ui.animationassistlayout;

import java.text.NumberFormat;

import app.ui.FloatFormatUtil;

/**
 * Two-decimal values of the property edit fields (rotation angles, skew) and the angle that the
 * rotation editor's degree and turn fields stand for.
 */
public class FloatFormat {

    /**
     * Rounds half up to two decimals: 1.005f gives 1.01f, -0.125f gives -0.12f.
     */
    public static float round2(float value) {
        return Math.round(value * 100f) / 100f;
    }

    /**
     * At most two fraction digits and no grouping separators, so the text can be typed back in.
     */
    public static String formatValue(float value) {
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(2);
        return format.format(round2(value));
    }

    /**
     * The value of text rounded to two decimals, or fallback when the text is empty or no number.
     */
    public static float parseValue(String text, float fallback) {
        return round2(FloatFormatUtil.parse(text, fallback));
    }

    /**
     * One angle from whole turns and degrees: 2 turns and 30 degrees give 750.
     */
    public static float toAngle(float turns, float degrees) {
        return turns * 360f + degrees;
    }
}
