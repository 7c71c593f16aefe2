package com.sellelix.math;

/**
 * A 4x4 transform in column-major order (val[12..14] hold the translation), as Vector3.mul and
 * Vector3.prj read it. Operations change this instance and return it; mul and the other
 * post-multiplying operations apply their argument before the transform already held.
 */
public class Matrix4 {
    public static final int M00 = 0, M10 = 1, M20 = 2, M30 = 3;
    public static final int M01 = 4, M11 = 5, M21 = 6, M31 = 7;
    public static final int M02 = 8, M12 = 9, M22 = 10, M32 = 11;
    public static final int M03 = 12, M13 = 13, M23 = 14, M33 = 15;

    public final float[] val = new float[16];

    public Matrix4() {
        idt();
    }

    /** Copies 16 column-major values. */
    public Matrix4(float[] values) {
        set(values);
    }

    public Matrix4(Matrix4 other) {
        set(other);
    }

    public Matrix4 idt() {
        for (int i = 0; i < 16; i++) {
            val[i] = (i % 5 == 0) ? 1f : 0f;
        }
        return this;
    }

    public Matrix4 set(Matrix4 other) {
        return set(other.val);
    }

    public Matrix4 set(float[] values) {
        System.arraycopy(values, 0, val, 0, 16);
        return this;
    }

    /** The rotation of the quaternion, with no translation. */
    public Matrix4 set(Quaternion q) {
        float xx = q.x * q.x, yy = q.y * q.y, zz = q.z * q.z;
        float xy = q.x * q.y, xz = q.x * q.z, yz = q.y * q.z;
        float wx = q.w * q.x, wy = q.w * q.y, wz = q.w * q.z;
        idt();
        val[M00] = 1f - 2f * (yy + zz);
        val[M01] = 2f * (xy - wz);
        val[M02] = 2f * (xz + wy);
        val[M10] = 2f * (xy + wz);
        val[M11] = 1f - 2f * (xx + zz);
        val[M12] = 2f * (yz - wx);
        val[M20] = 2f * (xz - wy);
        val[M21] = 2f * (yz + wx);
        val[M22] = 1f - 2f * (xx + yy);
        return this;
    }

    /** The values themselves (not a copy). */
    public float[] getValues() {
        return val;
    }

    /** this = this * other. */
    public Matrix4 mul(Matrix4 other) {
        multiply(val, other.val, val);
        return this;
    }

    /** this = other * this. */
    public Matrix4 mulLeft(Matrix4 other) {
        multiply(other.val, val, val);
        return this;
    }

    /** Inverts this matrix; throws when it has no inverse. */
    public Matrix4 inv() {
        float[] m = val;
        float[] r = new float[16];
        r[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15] + m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
        r[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15] - m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
        r[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15] + m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
        r[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14] - m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
        r[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15] - m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
        r[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15] + m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
        r[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15] - m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
        r[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14] + m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
        r[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15] + m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
        r[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15] - m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
        r[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15] + m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
        r[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14] - m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
        r[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11] - m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
        r[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11] + m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
        r[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11] - m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
        r[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10] + m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
        float det = m[0] * r[0] + m[1] * r[4] + m[2] * r[8] + m[3] * r[12];
        if (det == 0f) {
            throw new RuntimeException("non-invertible matrix");
        }
        float invDet = 1f / det;
        for (int i = 0; i < 16; i++) {
            val[i] = r[i] * invDet;
        }
        return this;
    }

    /** Post-multiplies a translation. */
    public Matrix4 translate(float x, float y, float z) {
        val[M03] += val[M00] * x + val[M01] * y + val[M02] * z;
        val[M13] += val[M10] * x + val[M11] * y + val[M12] * z;
        val[M23] += val[M20] * x + val[M21] * y + val[M22] * z;
        val[M33] += val[M30] * x + val[M31] * y + val[M32] * z;
        return this;
    }

    /** Post-multiplies a scale. */
    public Matrix4 scale(float x, float y, float z) {
        for (int row = 0; row < 4; row++) {
            val[M00 + row] *= x;
            val[M01 + row] *= y;
            val[M02 + row] *= z;
        }
        return this;
    }

    /** Post-multiplies the rotation of the quaternion. */
    public Matrix4 rotate(Quaternion rotation) {
        return mul(new Matrix4().set(rotation));
    }

    /** Post-multiplies a rotation by degrees about the axis. */
    public Matrix4 rotate(float axisX, float axisY, float axisZ, float degrees) {
        return mul(new Matrix4().setToRotation(axisX, axisY, axisZ, degrees));
    }

    /** Sets the translation column, leaving the rest unchanged. */
    public Matrix4 setTranslation(float x, float y, float z) {
        val[M03] = x;
        val[M13] = y;
        val[M23] = z;
        return this;
    }

    /** A rotation by degrees about the axis, with no translation. */
    public Matrix4 setToRotation(Vector3 axis, float degrees) {
        return setToRotation(axis.x, axis.y, axis.z, degrees);
    }

    public Matrix4 setToRotation(float axisX, float axisY, float axisZ, float degrees) {
        if (degrees == 0f) {
            return idt();
        }
        return set(new Quaternion().setFromAxis(new Vector3(axisX, axisY, axisZ), degrees));
    }

    /** vec (x, y, z, taken with w = 1) = mat * vec, in place. */
    public static void mulVec(float[] mat, float[] vec) {
        float x = mat[M00] * vec[0] + mat[M01] * vec[1] + mat[M02] * vec[2] + mat[M03];
        float y = mat[M10] * vec[0] + mat[M11] * vec[1] + mat[M12] * vec[2] + mat[M13];
        float z = mat[M20] * vec[0] + mat[M21] * vec[1] + mat[M22] * vec[2] + mat[M23];
        vec[0] = x;
        vec[1] = y;
        vec[2] = z;
    }

    /** result = a * b (column-major); result may be a or b. */
    private static void multiply(float[] a, float[] b, float[] result) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0f;
                for (int k = 0; k < 4; k++) {
                    sum += a[k * 4 + row] * b[col * 4 + k];
                }
                r[col * 4 + row] = sum;
            }
        }
        System.arraycopy(r, 0, result, 0, 16);
    }
}
