/*
 * Computes where a character sits on a path motion at a given frame, as x, y and an optional
 * rotation in degrees. GlyphLayout maps characters to visible grapheme groups, and each thread
 * caches the layout for the last text seen. computePoint turns the frame into progress through the
 * duration. For circle ids it then places the group on a ring of radius .5; for other ids it
 * samples one of two path tables at a phase spread across the groups.
 */
package app.animation.wrap;

import app.geometry.PathLengthTable;

import java.util.Arrays;

public final class TextPathUtils {

    private static final float[][] G_PATH =
            {{-.5f, 0, -.5f, -.1380712f, -.2761424f, -.25f, 0, -.25f},
                    {0, -.25f, .2761424f, -.25f, .5f, -.1380712f, .5f, 0}};

    private static final float[][] W_PATH =
            {{-.5f, 0, -.16666667f, -.8f, .16666667f, .8f, .5f, 0}};

    public static final PathLengthTable GLYPH_PATH = new PathLengthTable(G_PATH);

    public static final PathLengthTable WHOLE_PATH = new PathLengthTable(W_PATH);

    /**
     * Maps each character of a text to the index of its visible grapheme, or -1.
     */
    public static final class GlyphLayout {
        public final String text;
        public final int[] glyphIndices;
        public boolean hasCustomSegments;
        public int glyphCount;

        /**
         * Line-break graphemes are skipped uncounted; blank segments still advance glyphCount but
         * keep -1; for "a b", if the space is blank, a maps to 0, b to 2 and glyphCount is 3.
         */
        public GlyphLayout(String text) {
            this.text = text;
            glyphIndices = new int[text.length()];
            Arrays.fill(glyphIndices, -1);
            for (TextSegmenter.Segment segment : TextSegmenter.splitGraphemes(text)) {
                int codepoint = segment.text.codePointAt(0);
                if (codepoint == '\n' || codepoint == '\r' || codepoint == 0x2028 || codepoint == 0x2029) {
                    continue;
                }
                if (!segment.blank) {
                    hasCustomSegments = true;
                    Arrays.fill(glyphIndices, segment.start, segment.end, glyphCount);
                }
                glyphCount++;
            }
        }
    }

    /**
     * One layout per thread, replaced whenever the text differs.
     */
    public static final ThreadLocal<GlyphLayout> layoutCache = new ThreadLocal<>();

    /**
     * NaN or infinite input returns the fallback instead of being clamped.
     */
    public static double clampFinite(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }

    public static double fraction(double value) {
        return value - Math.floor(value);
    }

    public static boolean isGlyphMotion(String id) {
        // Also true for whole motions, so it matches any of the six path ids.
        return "P_GLYPH_CIRCLE".equals(id) || "P_GLYPH_ARC".equals(id) || "P_GLYPH_S".equals(id) || isWholeMotion(id);
    }

    public static boolean isWholeMotion(String id) {
        return "P_WHOLE_CIRCLE".equals(id) || "P_WHOLE_ARC".equals(id) || "P_WHOLE_S".equals(id);
    }

    public static PathPoint computePoint(TextMotions2.MotionEffect config, String normalizedText,
            int glyphIndex, double frame) {
        if (config == null || !isGlyphMotion(config.motion) || !Double.isFinite(frame)
                || !Double.isFinite(config.duration) || config.duration <= 0d) {
            return null;
        }
        boolean wholeMotion = isWholeMotion(config.motion);
        GlyphLayout layout = layoutFor(normalizedText);
        int groupCount = layout.glyphCount;
        int group = glyphIndex >= 0 && glyphIndex < layout.glyphIndices.length
                ? layout.glyphIndices[glyphIndex] : -1;
        // Fails when the text has no non-blank grapheme, or when a per-glyph motion's index is out
        // of range or falls on a non-visible character.
        if (!layout.hasCustomSegments || !wholeMotion && group < 0) {
            return null;
        }
        double offset = clampFinite(config.pathOffset, 0d, 1d, 0d);
        double spread = clampFinite(config.pathSpread, 0.05d, 1d, .5d);
        double duration = config.duration;
        // Example: frame 4.5 with duration 3 gives .5; a negative frame gives negative progress,
        // which the later fraction calls wrap.
        double progress = frame % duration / duration;
        if (config.motion.endsWith("_CIRCLE")) {
            double start = fraction(offset + (config.flipY ? -progress : progress));
            double layoutProgress = wholeMotion ? start
                    : fraction(start + spread * group / groupCount);
            // Subtracting a quarter turn puts progress 0 at (0, -.5).
            double ring = layoutProgress * Math.PI * 2d - Math.PI / 2d;
            return new PathPoint((float) (Math.cos(ring) * .5d), (float) (Math.sin(ring) * .5d),
                    config.flipX ? (float) Math.toDegrees(Math.atan2(Math.cos(ring), -Math.sin(ring))) : 0f);
        }
        // With wrap the phase runs 0 to 1 and jumps back; without it the offset is halved and the
        // phase folds into 0 to 1 to 0, so progress .25 with offset 0 gives .5.
        double phase = fraction(progress + (!config.wrap ? offset * .5d : offset));
        if (!config.wrap) {
            phase = 1d - Math.abs(phase * 2d - 1d);
        }
        if (config.flipY) {
            phase = 1d - phase;
        }
        if (!wholeMotion) {
            // Shrinks the phase range so every group fits in [0, 1]: with four groups and spread
            // .8 each group spans .4, and group 3 covers .6 to 1.
            phase = phase * (1d - (groupCount - 1) * spread / groupCount) + spread * group / groupCount;
        }
        // Any non-arc path, including the glyph S motion, samples WHOLE_PATH.
        PathLengthTable table = config.motion.endsWith("_ARC") ? GLYPH_PATH : WHOLE_PATH;
        float[] sampled = table.sampleAt((float) phase);
        if (sampled == null) {
            return null;
        }
        // The sample's third and fourth values give the direction used for the rotation.
        float tx = sampled[2];
        float ty = sampled[3];
        return new PathPoint(sampled[0], sampled[1],
                config.flipX ? (float) Math.toDegrees(Math.atan2(ty, tx)) : 0f);
    }

    /**
     * A null text is treated as empty, which has no non-blank grapheme, so computePoint returns
     * null for it.
     */
    public static GlyphLayout layoutFor(String text) {
        String normalized = text == null ? "" : text;
        GlyphLayout cached = layoutCache.get();
        if (cached != null && cached.text.equals(normalized)) {
            return cached;
        }
        GlyphLayout layout = new GlyphLayout(normalized);
        layoutCache.set(layout);
        return layout;
    }

    public static final class PathPoint {
        public final float posX;
        public final float posY;
        public final float rotation;

        public PathPoint(float x, float y, float r) {
            this.posX = x;
            this.posY = y;
            this.rotation = r;
        }
    }
}
