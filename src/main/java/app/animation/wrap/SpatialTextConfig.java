/*
 * Holds the persisted movement settings for one text layer and turns them into a normalized
 * position at a given time. In anchored mode positionAt wraps the position around a range of one.
 * Otherwise it swings back and forth inside the room left over by span. validate reports every
 * out-of-range field as a message, and copy gives a separate instance for checking or storing.
 */
package app.animation.wrap;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted spatial movement for one text layer.
 */
public final class SpatialTextConfig {
    /**
     * validate accepts only schema 1.
     */
    public int version = 1;
    public boolean wrap = false;
    public float speed = 80f;
    public boolean anchored = true;
    /**
     * Scales the origin; validate keeps it between .05 and 1.
     */
    public float span = 0.6f;
    public float offset = 0f;

    public boolean independent = true;

    /**
     * Keeps the part above the floor, so finite input lands in [0, 1); for example -0.25 gives
     * 0.75.
     */
    public static double fractionOf(double value) {
        return value - Math.floor(value);
    }

    public SpatialTextConfig copy() {
        SpatialTextConfig copy = new SpatialTextConfig();
        copy.version = version;
        copy.wrap = wrap;
        copy.speed = speed;
        copy.anchored = anchored;
        copy.span = span;
        copy.offset = offset;
        copy.independent = independent;
        return copy;
    }

    /**
     * Returns the normalized position for the given origin, or NaN for invalid input.
     */
    public float positionAt(float origin, float extent, double seconds) {
        // The negated comparison also rejects a NaN extent, and the bounds guard against dividing
        // by a near-zero extent.
        if (!(extent > 1e-6f) || !Float.isFinite(origin) || !Double.isFinite(seconds)) {
            return Float.NaN;
        }
        // Negative times are treated as time zero.
        double time = Math.max(0d, seconds);
        if (anchored) {
            // Example: offset 0, origin .5, span .6, two seconds at speed 80 over extent 400 gives
            // .3 + .4 = .7.
            return (float) fractionOf(offset + origin * span + time * speed / extent);
        }
        // The room left after the span; a span of 1 leaves none, so the origin comes back
        // unchanged.
        double raw = 1f - span;
        if (raw <= 1e-6d) {
            return origin;
        }
        double cycle;
        if (speed == 0f) {
            cycle = offset * raw;
        } else {
            // A negative speed starts from the mirrored phase; offset is halved because a full
            // cycle covers a trip out and back.
            double start = speed < 0f ? 1d - offset * .5d : offset * .5d;
            // Triangle wave from 0 to 1 and back, with one period lasting extent*2*raw/|speed|
            // seconds; with extent 400, raw .4 and speed 80 the period is 4s, so at 1s with offset
            // 0 cycle is .5, scaled to .2.
            cycle = 1d - Math.abs(fractionOf(start + time * Math.abs(speed) / (extent * 2f * raw)) * 2d - 1d);
            cycle *= raw;
        }
        return (float) (origin * span + cycle);
    }

    /**
     * Collects every failing rule rather than stopping at the first; an empty list means valid.
     */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        if (version != 1) {
            errors.add("Unsupported spatial text schema: " + version);
        }
        if (!Float.isFinite(speed) || Math.abs(speed) > 4000f) {
            errors.add("Spatial speed must be between -4000 and 4000 pixels/second");
        }
        if (!Float.isFinite(span) || span < .05f || span > 1f) {
            errors.add("Spatial text span must be between .05 and 1");
        }
        if (!Float.isFinite(offset) || offset < 0f || offset > 1f) {
            errors.add("Spatial text offset must be between 0 and 1");
        }
        return errors;
    }
}
