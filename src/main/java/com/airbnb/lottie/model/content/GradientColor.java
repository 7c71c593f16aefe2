/*
 * A gradient stop list made of parallel arrays: ARGB colors and their 0–1 positions. Positions may
 * be null until createEqualPositionIfNull spreads them evenly. Factories, a copy constructor and
 * clone build instances, and getFloatColors turns the colors into normalized RGBA floats. lerp
 * blends two gradients into this instance, reusing its arrays when sizes match and padding the
 * shorter stop list with white when counts differ. equals and hashCode compare both arrays by
 * content.
 */
package com.airbnb.lottie.model.content;

import android.graphics.Color;

import app.geometry.MiscUtils;

import java.io.Serializable;
import java.util.Arrays;

import app.util2.AppLogger;

public class GradientColor implements Serializable {
    static final String TAG = "GradientColor";
    public float[] positions;
    public int[] colors;

    public GradientColor() {
    }

    /**
     * Copies both arrays. A null or empty positions array is kept as given, while colors must be
     * non-null because its length is read.
     */
    public GradientColor(float[] positions, int[] colors) {
        this.positions = positions;
        if (positions != null) {
            if (positions.length > 0) {
                this.positions = new float[positions.length];
                for (int i = 0; i < this.positions.length; i++) {
                    this.positions[i] = positions[i];
                }
            }
        }
        this.colors = Arrays.copyOf(colors, colors.length);
    }

    public static GradientColor createDefault() {
        GradientColor gc = new GradientColor();
        // Positions stay null and are filled evenly on first use by createEqualPositionIfNull.
        gc.colors = new int[]{Color.WHITE, Color.BLACK};
        return gc;
    }

    public static GradientColor createPureColor(int color) {
        GradientColor gc = new GradientColor();
        gc.colors = new int[]{color, color};
        gc.positions = new float[]{0f, 1f};
        return gc;
    }

    /**
     * Spaces the stops evenly only when positions are missing, and stores the result in this
     * object: three colors give a step of 0.5 and positions 0, 0.5, 1. A single color divides by
     * zero, but its lone slot still gets 0.
     */
    public float[] createEqualPositionIfNull() {
        if (positions == null && colors != null) {
            positions = new float[colors.length];
            float step = 1.0f / (colors.length - 1);
            float start = 0f;
            for (int i = 0; i < positions.length; i++) {
                positions[i] = start;
                start += step;
            }
        }
        return positions;
    }

    @Override
    public GradientColor clone() {
        // Deep copy through the copying constructor. Unlike the copy constructor at the end, it
        // requires colors to be non-null.
        return new GradientColor(getPositions() == null ? null : getPositions().clone(), getColors().clone());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GradientColor that = (GradientColor) o;

        if (!Arrays.equals(positions, that.positions)) return false;
        return Arrays.equals(colors, that.colors);
    }

    public int[] getColors() {
        return colors;
    }

    public float[] getFloatColors() {
        if (null == colors) {
            return null;
        }
        // Four floats per color, in red, green, blue, alpha order, each divided by 255: 0xFF808080
        // becomes about 0.502, 0.502, 0.502, 1.
        float[] rt = new float[colors.length * 4];
        int j = 0;
        for (int i = 0; i < colors.length; i++) {
            int c = colors[i];
            rt[j++] = Color.red(c) / 255f;
            rt[j++] = Color.green(c) / 255f;
            rt[j++] = Color.blue(c) / 255f;
            rt[j++] = Color.alpha(c) / 255f;
        }
        return rt;
    }

    public float[] getPositions() {
        return positions;
    }

    public int getSize() {
        return colors.length;
    }

    public boolean hasAlpha() {
        // True as soon as any color is not fully opaque; null or empty colors give false.
        if (colors != null && colors.length > 0) {
            for (int i = 0; i < colors.length; i++) {
                if (Color.alpha(colors[i]) < 255) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from the same two arrays as equals, so equal gradients hash alike.
        int result = Arrays.hashCode(positions);
        result = 31 * result + Arrays.hashCode(colors);
        return result;
    }

    /**
     * Interpolates between the two gradient colors according to the progress and stores the
     * result in this instance.
     */
    public void lerp(GradientColor gc1, GradientColor gc2, float progress) {
        // A null input leaves this gradient unchanged.
        if (gc1 == null || gc2 == null) {
            AppLogger.error(TAG, "gc1 or gc2 is null");
            return;
        }
        // Fills missing positions on the inputs themselves, so the arguments are changed.
        gc1.createEqualPositionIfNull();
        gc2.createEqualPositionIfNull();

        int[] gc1Colors = gc1.colors;
        int[] gc2Colors = gc2.colors;
        if (gc1Colors == null) {
            // Shares the other input's arrays rather than copying them, so later in-place writes
            // here also change that input.
            this.colors = gc2Colors;
            this.positions = gc2.positions;
            return;
        }
        if (gc2Colors == null) {
            this.colors = gc1Colors;
            this.positions = gc1.positions;
            return;
        }
        // At either end the nearer input is copied exactly, reusing this object's arrays when
        // their lengths already match.
        if (progress == 0) {
            if (this.colors == null || this.colors.length != gc1Colors.length) {
                this.colors = new int[gc1Colors.length];
            }
            for (int i = 0; i < this.colors.length; i++) {
                colors[i] = gc1.colors[i];
            }
            float[] gc1Positions = gc1.positions;
            if (gc1Positions == null) {
                createEqualPositionIfNull();
                return;
            }
            if (this.positions == null || this.positions.length != gc1Positions.length) {
                this.positions = new float[gc1Positions.length];
            }
            for (int i = 0; i < gc1.positions.length; i++) {
                positions[i] = gc1.positions[i];
            }
            return;
        } else if (progress == 1) {
            if (this.colors == null || this.colors.length != gc2Colors.length) {
                this.colors = new int[gc2Colors.length];
            }
            for (int i = 0; i < this.colors.length; i++) {
                colors[i] = gc2.colors[i];
            }
            float[] gc2Positions = gc2.positions;
            if (gc2Positions == null) {
                this.positions = new float[this.colors.length];
                float step = 1.0f / (this.colors.length - 1);
                float start = 0f;
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = start;
                    start += step;
                }
                return;
            }
            if (this.positions == null || this.positions.length != gc2Positions.length) {
                this.positions = new float[gc2Positions.length];
            }
            for (int i = 0; i < gc2.positions.length; i++) {
                positions[i] = gc2.positions[i];
            }
            return;
        }

        // Equal stop counts blend each color pair index by index. Positions are blended too when
        // both inputs have the same count, and spread evenly otherwise.
        if (gc1Colors.length == gc2Colors.length) {
            // A first call allocates positions along with colors; the steps below may replace
            // positions again.
            if (this.colors == null) {
                this.colors = new int[gc1Colors.length];
                this.positions = new float[this.colors.length];
            }
            if (this.colors.length != gc2Colors.length) {
                this.colors = new int[gc2Colors.length];
            }
            for (int i = 0; i < gc1.colors.length; i++) {
                this.colors[i] = MiscUtils.interpolateColor(gc1.colors[i], gc2.colors[i], progress);
            }
            float[] gc1Positions = gc1.positions;
            float[] gc2Positions = gc2.positions;
            if (gc1Positions == null || gc2Positions == null) {
                // Falls back to evenly spaced stops when either input lacks positions.
                this.positions = new float[this.colors.length];
                float step = 1.0f / (this.colors.length - 1);
                float start = 0f;
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = start;
                    start += step;
                }
            } else if (gc1Positions.length == gc2Positions.length) {
                if (this.positions == null || this.positions.length != gc1Positions.length) {
                    this.positions = new float[gc1Positions.length];
                }
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = MiscUtils.lerp(gc1.positions[i], gc2.positions[i], progress);
                }
            } else {
                this.positions = new float[this.colors.length];
                float step = 1.0f / (this.colors.length - 1);
                float start = 0f;
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = start;
                    start += step;
                }
            }
        } else if (gc1Colors.length < gc2Colors.length) {
            // Allocates this.colors when it has never been assigned or its size differs from the
            // larger side.
            if (colors == null || colors.length != gc2Colors.length) {
                this.colors = new int[gc2Colors.length];
            }
            // The result takes gc2's length. Middle entries beyond gc1's second-to-last stop start
            // from white, and the last stops are blended end to end. For gc1 [A, B] and gc2 [C, D,
            // E], the result blends A→C, white→D and B→E, and takes gc2's positions.
            for (int i = 0; i < colors.length - 1; i++) {
                int c = i < gc1Colors.length - 1 ? gc1Colors[i] : Color.WHITE;
                this.colors[i] = MiscUtils.interpolateColor(c, gc2Colors[i], progress);
            }

            // The final stops are always paired, so each gradient ends on its own last color.
            int last1 = gc1Colors[gc1Colors.length - 1];
            int lastc = gc2Colors[gc2Colors.length - 1];
            this.colors[this.colors.length - 1] =
                    MiscUtils.interpolateColor(last1, lastc, progress);

            // Always a new array, taking the longer side's positions unchanged.
            this.positions = new float[this.colors.length];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = gc2.positions[i];
            }
        } else {
            // Mirror of the branch above with gc1 as the longer side: its length and positions are
            // used, and gc2 is padded with white.
            if (colors == null || colors.length != gc1Colors.length) {
                this.colors = new int[gc1Colors.length];
            }
            for (int i = 0; i < colors.length - 1; i++) {
                int c = i < gc2Colors.length - 1 ? gc2Colors[i] : Color.WHITE;
                this.colors[i] = MiscUtils.interpolateColor(gc1Colors[i], c, progress);
            }

            int last1 = gc1Colors[gc1Colors.length - 1];
            int lastc = gc2Colors[gc2Colors.length - 1];
            this.colors[this.colors.length - 1] =
                    MiscUtils.interpolateColor(last1, lastc, progress);

            this.positions = new float[this.colors.length];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = gc1.positions[i];
            }
        }
    }

    @Override
    public String toString() {
        String colorsStr = Arrays.toString(colors);
        String pStr = positions != null ? Arrays.toString(positions) : "null";
        return String.format("color:[%s],postion:[%s]", colorsStr, pStr);
    }

    /**
     * Clones each array and, unlike the array constructor, accepts null colors.
     */
    public GradientColor(GradientColor gc) {
        this.positions = gc.positions == null ? null : gc.positions.clone();
        this.colors = gc.colors == null ? null : gc.colors.clone();
    }
}
