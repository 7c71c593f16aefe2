package com.sellelix.math;

/**
 * A rotation as a unit quaternion (x, y, z, w). Operations change this instance and return it.
 */
public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w;

    /** The identity rotation. */
    public Quaternion() {
        idt();
    }

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Quaternion idt() {
        x = 0f;
        y = 0f;
        z = 0f;
        w = 1f;
        return this;
    }

    /** The rotation by degrees about axis (which need not be unit length). */
    public Quaternion setFromAxis(Vector3 axis, float degrees) {
        float len = (float) Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        if (len == 0f) {
            return idt();
        }
        double half = Math.toRadians(degrees) / 2.0;
        float s = (float) Math.sin(half) / len;
        x = axis.x * s;
        y = axis.y * s;
        z = axis.z * s;
        w = (float) Math.cos(half);
        return this;
    }

    public Quaternion set(Vector3 axis, float degrees) {
        return setFromAxis(axis, degrees);
    }

    /** this = this * other: the other rotation is applied first, then this one. */
    public Quaternion mul(Quaternion other) {
        float nx = w * other.x + x * other.w + y * other.z - z * other.y;
        float ny = w * other.y + y * other.w + z * other.x - x * other.z;
        float nz = w * other.z + z * other.w + x * other.y - y * other.x;
        float nw = w * other.w - x * other.x - y * other.y - z * other.z;
        x = nx;
        y = ny;
        z = nz;
        w = nw;
        return this;
    }
}
