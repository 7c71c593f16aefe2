/*
 * Builds a 4x4 rotation frame from a direction and a reference vector by Gram-Schmidt
 * orthogonalisation.
 */
package app.geometry;

public final class FrameMath {
    /**
     * The negated comparison also catches a NaN length, so zero, near-zero or non-finite vectors
     * throw instead of spreading NaNs through the division.
     */
    public static void normalize(float[] v) { float l = (float) Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1] + (double) v[2] * v[2]); if (!(l > 0.00000001f)) throw new IllegalArgumentException("Degenerate spatial frame"); for (int i = 0; i < 3; i++) v[i] /= l; }
    // Builds an orthonormal basis (tangent, ref made orthogonal, their cross product) as a 4x4 matrix
    public static float[] buildFrameMatrix(float[] tangent, float[] ref) {
        // Copies leave the caller's arrays untouched. Normalising throws if the tangent is zero or
        // ref is parallel to it.
        float[] t = tangent.clone(), r = ref.clone();
        normalize(t); float p = t[0] * r[0] + t[1] * r[1] + t[2] * r[2];
        for (int i = 0; i < 3; i++) r[i] -= t[i] * p; normalize(r);
        float[] b = new float[]{t[1] * r[2] - t[2] * r[1], t[2] * r[0] - t[0] * r[2], t[0] * r[1] - t[1] * r[0]}; normalize(b);
        return new float[]{t[0], t[1], t[2], 0f, r[0], r[1], r[2], 0f, b[0], b[1], b[2], 0f, 0f, 0f, 0f, 1f};
    }
}
