package app.geometry;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;

/**
 * Small shared helpers for the drawing code: clamping, the scale a matrix applies, the screen
 * density that handle and stroke sizes are measured in, and trimming a path to a part of its length.
 */
public final class MathUtils {
    private static final float INV_SQRT_2 = (float) (Math.sqrt(2) / 2.0);

    /** Shared identity matrix; callers only read it. */
    public static final Matrix identityMatrix = new Matrix();
    public static final Matrix IDENTITY_MATRIX = identityMatrix;
    /** A new shape starts with no transform of its own. */
    public static final Matrix DEFAULT_STYLE = identityMatrix;

    private MathUtils() {
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The length a unit length takes after the matrix, measured on a diagonal so that a rotation
     * alone leaves it at 1.
     */
    public static float getMatrixScale(Matrix matrix) {
        float[] points = {0, 0, INV_SQRT_2, INV_SQRT_2};
        matrix.mapPoints(points);
        float dx = points[2] - points[0];
        float dy = points[3] - points[1];
        return (float) Math.hypot(dx, dy);
    }

    public static float getScale(Matrix matrix) {
        return getMatrixScale(matrix);
    }

    public static float matrixScale(Matrix matrix) {
        return getMatrixScale(matrix);
    }

    /** Pixels per density-independent pixel of the screen. */
    public static float getDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static float getScreenDensity() {
        return getDensity();
    }

    public static float getDpScale() {
        return getDensity();
    }

    /** Unit that handle sizes are multiples of: one dp. */
    public static float getBaseSize() {
        return getDensity();
    }

    /** Unit that on-screen stroke widths are multiples of: one dp. */
    public static float getStrokeUnit() {
        return getDensity();
    }

    /** Width of a one-unit outline line: one dp. */
    public static float getLineWidth() {
        return getDensity();
    }

    /**
     * Keeps the part of the path from start to end (fractions of its length), both moved on by
     * offset (a fraction of the length) and wrapped round the path's end. Start 0 and end 1 keep
     * the path whole; equal start and end leave it empty.
     */
    public static void applyTrimPath(Path path, float startValue, float endValue, float offsetValue) {
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float length = pathMeasure.getLength();
        if (startValue == 1f && endValue == 0f) {
            return;
        }
        if (length < 1f || Math.abs(endValue - startValue - 1) < .01) {
            return;
        }
        float start = length * startValue;
        float end = length * endValue;
        float newStart = Math.min(start, end);
        float newEnd = Math.max(start, end);

        float offset = offsetValue * length;
        newStart += offset;
        newEnd += offset;

        // A trim moved all the way round the path is shifted back into range.
        if (newStart >= length && newEnd >= length) {
            newStart = floorMod(newStart, length);
            newEnd = floorMod(newEnd, length);
        }
        if (newStart < 0) {
            newStart = floorMod(newStart, length);
        }
        if (newEnd < 0) {
            newEnd = floorMod(newEnd, length);
        }
        if (newStart == newEnd) {
            path.reset();
            return;
        }
        if (newStart >= newEnd) {
            newStart -= length;
        }

        Path trimmed = new Path();
        pathMeasure.getSegment(newStart, newEnd, trimmed, true);
        if (newEnd > length) {
            Path wrapped = new Path();
            pathMeasure.getSegment(0, newEnd % length, wrapped, true);
            trimmed.addPath(wrapped);
        } else if (newStart < 0) {
            Path wrapped = new Path();
            pathMeasure.getSegment(length + newStart, length, wrapped, true);
            trimmed.addPath(wrapped);
        }
        path.set(trimmed);
    }

    private static float floorMod(float x, float y) {
        return (float) (x - y * Math.floor(x / y));
    }
}
