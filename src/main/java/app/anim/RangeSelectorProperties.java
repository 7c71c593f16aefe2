/*
 * Turns a text range selector's three properties into keyframe animations and packs their current
 * values into a hashable key. createKey reads each animation's value at the moment of the call, so
 * keys built at the same progress compare equal, and keys from frames that differ in start, end or
 * offset do not.
 */
package app.anim;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;

import app.render.CacheKey2;

import java.util.Objects;

public class RangeSelectorProperties {
    public BaseKeyframeAnimation<Integer, Integer> offsetAnimation;
    public BaseKeyframeAnimation<Integer, Integer> startAnimation;
    public BaseKeyframeAnimation<Integer, Integer> endAnimation;

    /**
     * The offset animation is built from the selector's added property, and start and end come
     * from rangeStart and rangeEnd.
     */
    public RangeSelectorProperties(TextRangeSelector ts) {
        offsetAnimation = ts.added.createAnimation();
        startAnimation = ts.rangeStart.createAnimation();
        endAnimation = ts.rangeEnd.createAnimation();
    }

    public CacheKey2 createKey() {
        return new RangeSelectorKey(
            startAnimation.getCurrentValue(),
            endAnimation.getCurrentValue(),
            offsetAnimation.getCurrentValue());
    }

    /**
     * Equality and hash use all three ints, so the key works in hash-based caches: (10, 80, 5)
     * equals another (10, 80, 5) but not (10, 80, 0).
     */
    public static class RangeSelectorKey extends CacheKey2 {
        public final int start;
        public final int end;
        public final int offset;

        public RangeSelectorKey(int start, int end, int offset) {
            this.start = start;
            this.end = end;
            this.offset = offset;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RangeSelectorKey that = (RangeSelectorKey) o;
            return start == that.start && end == that.end && offset == that.offset;
        }

        @Override
        public int hashCode() {
            return Objects.hash(start, end, offset);
        }
    }
}
