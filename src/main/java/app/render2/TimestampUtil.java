/*
 * Converts finite, non-negative seconds to rounded microseconds, rejecting values whose
 * microseconds would pass Long.MAX_VALUE.
 */
package app.render2;

public final class TimestampUtil {
    public static long toMicros(double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0 || seconds >= 9.223372036854775E12) {
            throw new IllegalArgumentException("Invalid video timestamp");
        }
        return Math.round(seconds * 1_000_000);
    }

    public static boolean isOrdered(double first, double second) {
        // Called only to validate, so invalid input throws rather than returning false.
        toMicros(first);
        toMicros(second);
        return first <= second;
    }
}
