/*
 * Samples a chain of planar cubic segments, each with a linearly varying depth, into 3D frames
 * holding position, unit tangent and normal, plus cumulative 3D arc length. The constructor first
 * lays out positions and lengths, then derives tangents by central difference, and on a closed
 * path joins the end tangents. It then carries a normal along the path by repeated projection and,
 * on a closed path, twists it so the ends agree. evaluate finds the arc-length step for a progress
 * value, interpolates the two neighbouring frames and re-orthogonalises the result.
 */
package app.geometry;

public final class SpatialPath {
    /**
     * Each frame holds 9 floats: position at 0..2, tangent at 3..5 and normal at 6..8.
     */
    public final float[][] frames;
    /**
     * Holds the cumulative 3D length at each frame, starting at 0 and parallel to frames.
     */
    public final float[] lengths;

    /**
     * Each segment holds 10 finite floats: an XY cubic (start, two controls, end) followed by
     * start Z and end Z. An empty array gives no frames and a length of 0.
     */
    public SpatialPath(float[][] segs) {
        if (segs == null) throw new IllegalArgumentException("Missing spatial path");
        int N = segs.length == 0 ? 0 : segs.length * 128 + 1;
        frames = new float[N][9];
        lengths = new float[N];
        int idx = 0;
        for (float[] s : segs) {
            if (s == null || s.length != 10)
                throw new IllegalArgumentException("Expected XY cubic and Z endpoints");
            for (float value : s) {
                if (!Float.isFinite(value)) throw new IllegalArgumentException("Nonfinite spatial path");
            }
            // Sample the XY cubic at 128 steps and accumulate its planar arc length
            float[] x = new float[129];
            float[] y = new float[129];
            float[] l = new float[129];
            // When the start equals the end, every sample becomes that one point, even if the
            // controls would trace a loop.
            boolean line = s[0] == s[6] && s[1] == s[7];
            for (int k = 0; k <= 128; k++) {
                float t = k / 128f;
                float u = 1f - t;
                x[k] = line ? s[0] : u * u * u * s[0] + 3f * u * u * t * s[2] + 3f * u * t * t * s[4] + t * t * t * s[6];
                y[k] = line ? s[1] : u * u * u * s[1] + 3f * u * u * t * s[3] + 3f * u * t * t * s[5] + t * t * t * s[7];
                if (k > 0) l[k] = l[k - 1] + (float) Math.hypot(x[k] - x[k - 1], y[k] - y[k - 1]);
            }
            // Z is interpolated by planar arc-length fraction; segments after the first share their start sample
            for (int k = idx == 0 ? 0 : 1; k <= 128; k++, idx++) {
                // A segment with zero planar length spreads Z evenly by sample index instead. For
                // example, Z from 0 to 10 at half the planar length gives z = 5.
                float f = l[128] > 0.000001f ? l[k] / l[128] : k / 128f;
                frames[idx][0] = x[k]; frames[idx][1] = y[k]; frames[idx][2] = s[8] + (s[9] - s[8]) * f;
                // Unlike the planar l, these lengths include the change in Z.
                if (idx > 0) lengths[idx] = lengths[idx - 1] + magnitude(frames[idx][0] - frames[idx - 1][0], frames[idx][1] - frames[idx - 1][1], frames[idx][2] - frames[idx - 1][2]);
            }
        }
        // Tangents by central difference, skipping neighbours at the same arc length
        for (int i = 0; i < N; i++) {
            // a and b walk outward until the arc length differs, so repeated samples do not yield
            // a zero tangent. At the ends they stop at 0 or N - 1, which makes the difference
            // one-sided.
            int a = i, b = i;
            while (a > 0 && lengths[i] - lengths[a] < 0.000001f) a--;
            while (b < N - 1 && lengths[b] - lengths[i] < 0.000001f) b++;
            float[] f = frames[i], af = frames[a], bf = frames[b];
            f[3] = bf[0] - af[0]; f[4] = bf[1] - af[1]; f[5] = bf[2] - af[2];
            // When both neighbours still coincide, this falls back to a one-sided difference
            // toward whichever side moved. normalizeAt leaves a zero vector unchanged.
            if (magnitude(f[3], f[4], f[5]) < 0.000001f) { if (b > i) af = f; if (b <= i) bf = f; f[3] = bf[0] - af[0]; f[4] = bf[1] - af[1]; f[5] = bf[2] - af[2]; }
            normalizeAt(f, 3);
        }
        // The path counts as closed only with more than two frames, a nonzero length, and ends
        // within 0.00001 of each other.
        boolean closed = N > 2 && getLength() > 0.000001f && magnitude(frames[0][0] - frames[N - 1][0], frames[0][1] - frames[N - 1][1], frames[0][2] - frames[N - 1][2]) < 0.00001f;
        if (closed) {
            // A closed path gets one shared tangent at its joined ends
            float[] first = frames[0], last = frames[N - 1];
            // These indices skip samples sitting at the start or end arc length, so the shared
            // tangent spans a real chord across the joint. If that chord vanishes, the direction
            // from the start point forward is used instead.
            int firstTangent = 1, lastTangent = N - 2;
            while (firstTangent < N - 1 && lengths[firstTangent] < 0.000001f) firstTangent++;
            while (lastTangent > 0 && getLength() - lengths[lastTangent] < 0.000001f) lastTangent--;
            for (int k = 0; k < 3; k++) first[3 + k] = frames[firstTangent][k] - frames[lastTangent][k];
            if (magnitude(first[3], first[4], first[5]) < 0.000001f) for (int k = 0; k < 3; k++) first[3 + k] = frames[firstTangent][k] - first[k];
            normalizeAt(first, 3);
            System.arraycopy(first, 3, last, 3, 3);
        }
        // Propagate a reference normal along the path, starting from -Y
        float[] ref = {0f, -1f, 0f};
        // Each normal is the previous one projected off the current tangent, which keeps it
        // perpendicular while turning it as little as the projection allows. ref carries over from
        // frame to frame.
        for (float[] f : frames) { computePerpendicular(f, ref); f[6] = ref[0]; f[7] = ref[1]; f[8] = ref[2]; }
        if (closed) {
            // Spread the normal mismatch between the ends evenly over the length by rotating about the tangent
            float[] first = frames[0], last = frames[N - 1];
            // Gives the signed angle about the first tangent from the last normal to the first,
            // using atan2 of the triple product and the dot product.
            double angle = Math.atan2(first[3] * (last[7] * first[8] - last[8] * first[7]) + first[4] * (last[8] * first[6] - last[6] * first[8]) + first[5] * (last[6] * first[7] - last[7] * first[6]), last[6] * first[6] + last[7] * first[7] + last[8] * first[8]);
            for (int i = 0; i < N; i++) {
                float[] f = frames[i];
                double a = angle * lengths[i] / getLength(), c = Math.cos(a), s = Math.sin(a);
                float x = f[6], y = f[7], z = f[8];
                // Applies the Rodrigues rotation v cos + (t × v) sin about each frame's own
                // tangent. The dot term drops because the normal is already perpendicular. Frame 0
                // turns by 0 and the last frame by the full angle.
                f[6] = (float) (x * c + (f[4] * z - f[5] * y) * s); f[7] = (float) (y * c + (f[5] * x - f[3] * z) * s); f[8] = (float) (z * c + (f[3] * y - f[4] * x) * s);
            }
        }
    }

    public static float magnitude(float x, float y, float z) { return (float) Math.sqrt((double) x * x + (double) y * y + (double) z * z); }
    public static void normalizeAt(float[] f, int o) { float l = magnitude(f[o], f[o + 1], f[o + 2]); if (l > 0.000001f) for (int i = 0; i < 3; i++) f[o + i] /= l; }
    // Projects ref onto the plane normal to the tangent at f[3..5]; falls back to a cardinal axis when ref is parallel
    public static void computePerpendicular(float[] f, float[] ref) {
        // The tangent at f[3..5] should be unit length for this projection to be exact.
        float p = ref[0] * f[3] + ref[1] * f[4] + ref[2] * f[5], px = ref[0] - f[3] * p, py = ref[1] - f[4] * p, pz = ref[2] - f[5] * p, l = magnitude(px, py, pz);
        if (l < 0.00001f) {
            // The fallback picks the axis of the tangent's smallest component, with Y taken as -1.
            // For example, tangent (0, 1, 0) with ref (0, -1, 0) projects to zero, so X is chosen
            // and the result is (1, 0, 0).
            int a = Math.abs(f[3]) < Math.abs(f[4]) ? 0 : 1; if (Math.abs(f[5]) < Math.abs(f[a + 3])) a = 2;
            float ax = a == 0 ? 1f : 0f, ay = a == 1 ? -1f : 0f, az = a == 2 ? 1f : 0f;
            p = ax * f[3] + ay * f[4] + az * f[5]; px = ax - f[3] * p; py = ay - f[4] * p; pz = az - f[5] * p; l = magnitude(px, py, pz);
        }
        // When even the fallback projection vanishes, ref keeps its previous value.
        if (l > 0.000001f) { ref[0] = px / l; ref[1] = py / l; ref[2] = pz / l; }
    }

    public float getLength() { return lengths.length == 0 ? 0f : lengths[lengths.length - 1]; }

    public boolean evaluate(float progress, float[] out) {
        // out needs at least 6 floats, and only arrays of 9 or more also receive a normal.
        if (out == null || out.length < 6) throw new IllegalArgumentException("Expected XYZ and tangent output");
        int n = lengths.length - 1;
        // Returns false for no samples, a near-zero total length, or a non-finite progress.
        if (n < 1 || !(getLength() > 0.000001f) || !Float.isFinite(progress)) return false;
        float target = Math.max(0f, Math.min(1f, progress)) * getLength();
        int low = 1, high = n;
        // Finds the first frame whose length reaches target. The following loop skips zero-length
        // steps so the span stays positive.
        while (low < high) { int mid = (low + high) >>> 1; if (lengths[mid] < target) low = mid + 1; else high = mid; }
        while (low < n && lengths[low] <= lengths[low - 1]) low++;
        float span = lengths[low] - lengths[low - 1];
        if (!(span > 0f)) return false;
        float f = (target - lengths[low - 1]) / span;
        // The interpolated tangent and normal can shrink, so both are renormalised below.
        for (int i = 0; i < Math.min(9, out.length); i++) out[i] = frames[low - 1][i] + (frames[low][i] - frames[low - 1][i]) * f;
        // Opposite tangents can cancel to zero, and in that case the tangent of the nearer frame
        // is copied.
        if (magnitude(out[3], out[4], out[5]) < 0.000001f) { float[] nearest = frames[f < 0.5f ? low - 1 : low]; out[3] = nearest[3]; out[4] = nearest[4]; out[5] = nearest[5]; }
        normalizeAt(out, 3);
        // Re-projects the interpolated normal onto the plane perpendicular to the renormalised
        // tangent.
        if (out.length >= 9) { float[] ref = {out[6], out[7], out[8]}; computePerpendicular(out, ref); out[6] = ref[0]; out[7] = ref[1]; out[8] = ref[2]; }
        return true;
    }

    /**
     * Returns the 9-float frame, or null whenever evaluate returns false.
     */
    public float[] sampleAt(float progress) { float[] result = new float[9]; return evaluate(progress, result) ? result : null; }
}
