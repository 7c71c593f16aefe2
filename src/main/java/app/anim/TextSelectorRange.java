/*
 * Holds the raw start, end and offset of a text range selector and answers range questions using
 * start and end shifted by offset and clamped to 0..100. covers and getOverlapRatio build on the
 * two clamped getters, while equals and hashCode compare the raw fields.
 */
package app.anim;

import com.airbnb.lottie.model.layer.TextLayer;

public class TextSelectorRange {
    public final int start;
    public final int end;
    public final int offset;

    public TextSelectorRange(int start, int end, int offset) {
        this.start = start;
        this.end = end;
        this.offset = offset;
    }

    public boolean covers(int index, int textLength) {
        int tmp = getStartClamped();
        int te = getEndClamped();
        tmp = TextLayer.Ad(tmp, textLength);
        te = TextLayer.zd(te, textLength);
        return tmp <= index && index < te;
    }

    /**
     * Returns the share of the span start..end that lies inside the clamped range, or 0 when the
     * two do not meet. With range 20..60, span 10..30 gives 1 - 10/20 = 0.5, span 50..70 gives
     * 10/20 = 0.5, and span 0..100 gives 40/100 = 0.4. A zero-length span returns before any
     * division.
     */
    public float getOverlapRatio(int start, int end) {
        int tmp = getStartClamped();
        if (tmp >= end) {
            return 0;
        }
        int te = getEndClamped();
        if (te < start) {
            return 0;
        }
        if (start >= tmp && end <= te) {
            return 1f;
        }
        if (start >= tmp) {
            return (te - start) / (float) (end - start);
        } else if (end <= te) {
            return 1 - (tmp - start) / (float) (end - start);
        } else {
            return (te - tmp) / (float) (end - start);
        }
    }

    public int getEndClamped() {
        int e = end + offset;
        if (e > 100) {
            return 100;
        } else if (e < 0) {
            return 0;
        } else {
            return e;
        }
    }

    public int getStartClamped() {
        int v = start + offset;
        if (v > 100) {
            return 100;
        } else if (v < 0) {
            return 0;
        } else {
            return v;
        }
    }

    /**
     * Compares the raw values, so start -10, end 110 and offset 0 clamp to 0..100 and are still
     * not default.
     */
    public boolean isDefault() {
        return start == 0 && end == 100 && offset == 0;
    }

    /**
     * Raw fields are compared, so (10, 50, 0) and (0, 40, 10) clamp to the same range but are
     * unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TextSelectorRange range = (TextSelectorRange) o;

        if (start != range.start) return false;
        if (end != range.end) return false;
        return offset == range.offset;
    }

    @Override
    public int hashCode() {
        int result = start;
        result = 31 * result + end;
        result = 31 * result + offset;
        return result;
    }
}
