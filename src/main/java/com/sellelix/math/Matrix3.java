package com.sellelix.math;

/**
 * A 3x3 matrix in column-major order (val[0..2] is the first column), as Filament's
 * IndirectLight.setRotation reads it.
 */
public class Matrix3 {
    public final float[] val = new float[]{1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};

    /** A rotation by degrees about the axis. */
    public Matrix3 setToRotation(Vector3 axis, float degrees) {
        float[] m = new Matrix4().setToRotation(axis, degrees).val;
        val[0] = m[Matrix4.M00];
        val[1] = m[Matrix4.M10];
        val[2] = m[Matrix4.M20];
        val[3] = m[Matrix4.M01];
        val[4] = m[Matrix4.M11];
        val[5] = m[Matrix4.M21];
        val[6] = m[Matrix4.M02];
        val[7] = m[Matrix4.M12];
        val[8] = m[Matrix4.M22];
        return this;
    }
}
