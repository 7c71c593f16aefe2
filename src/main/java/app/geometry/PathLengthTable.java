/*
 * Flattens a chain of cubic Bézier segments into sampled points with cumulative chord lengths. A
 * binary search on those lengths, followed by linear interpolation, turns a progress fraction into
 * a position and a unit direction. A separate static helper gives a code point's centred position
 * within a string, ignoring line breaks.
 */
package app.geometry;

public final class PathLengthTable {
    public final float[] xs;
    public final float[] ys;
    public final float[] lengths;

    public PathLengthTable(float[][] segments) {
        // Each segment holds 8 floats: start, two control points and end, as x/y pairs. Only the
        // first segment's start is stored as a sample. For example, 2 segments give 257 entries.
        int n = segments.length == 0 ? 0 : segments.length * 128 + 1;
        xs = new float[n];
        ys = new float[n];
        lengths = new float[n];
        if (n == 0) return;
        float[] first = segments[0];
        xs[0] = first[0];
        ys[0] = first[1];
        int i = 1;
        // Each cubic segment adds 128 samples after the shared start point
        for (float[] p : segments) {
            for (int k = 1; k <= 128; k++, i++) {
                float t = k / 128f, u = 1f - t;
                xs[i] = u * u * u * p[0] + 3f * u * u * t * p[2] + 3f * u * t * t * p[4] + t * t * t * p[6];
                ys[i] = u * u * u * p[1] + 3f * u * u * t * p[3] + 3f * u * t * t * p[5] + t * t * t * p[7];
                lengths[i] = lengths[i - 1] + (float) Math.hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1]);
            }
        }
    }

    // Position of the code point at index s among the non-newline code points of t, as a centred fraction
    public static float fractionOfLine(String t, int s) {
        // s is a char index. It matches only the first char of a non-newline code point, otherwise
        // the result is -1. For example, "ab\nc" with s = 3 gives l = 2 and n = 3, so the result
        // is 2.5 / 3, about 0.83.
        int l = -1, n = 0;
        for (int i = 0; i < t.length(); ) {
            int c = t.codePointAt(i);
            if (c != '\n' && c != '\r') { if (i == s) l = n; n++; }
            i += Character.charCount(c);
        }
        return l < 0 ? -1f : (l + .5f) / n;
    }

    public float getLength() { return lengths.length == 0 ? 0f : lengths[lengths.length - 1]; }

    public float[] sampleAt(float progress) {
        float[] p = new float[4];
        return evaluate(progress, p) ? p : null;
    }

    public boolean evaluate(float progress, float[] out) {
        int n = lengths.length - 1;
        // Fewer than two samples, or a total length that is near zero or NaN, cannot be sampled.
        if (n < 1 || !(lengths[n] > .0001f)) return false;
        float l = Math.max(0f, Math.min(1f, progress)) * lengths[n];
        int a = 1, b = n;
        // Finds the first sample whose cumulative length reaches l. Starting at 1 keeps a - 1
        // valid, and the following loop skips zero-length steps. For example, lengths [0, 0, 2]
        // with l = 1 gives a = 2, span 2 and t = 0.5.
        while (a < b) { int m = (a + b) >>> 1; if (lengths[m] < l) a = m + 1; else b = m; }
        while (a < n && lengths[a] <= lengths[a - 1]) a++;
        float span = lengths[a] - lengths[a - 1];
        if (!(span > 0f)) return false;
        float t = (l - lengths[a - 1]) / span;
        float dx = xs[a] - xs[a - 1], dy = ys[a] - ys[a - 1];
        out[0] = xs[a - 1] + dx * t;
        out[1] = ys[a - 1] + t * dy;
        // The chord divided by its own length gives a unit direction for the whole step.
        out[2] = dx / span;
        out[3] = dy / span;
        return true;
    }
}
