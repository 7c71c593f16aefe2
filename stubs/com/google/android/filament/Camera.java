// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

public class Camera {
    public enum Projection {
        PERSPECTIVE,
        ORTHO
    }

    public enum Fov {
        VERTICAL,
        HORIZONTAL
    }

    private final int entity;
    private final double[] projection = identity();
    private final double[] view = identity();
    private float aperture = 16f;
    private float shutterSpeed = 1f / 125f;
    private float sensitivity = 100f;

    Camera(int entity) {
        this.entity = entity;
    }

    private static double[] identity() {
        double[] m = new double[16];
        m[0] = m[5] = m[10] = m[15] = 1;
        return m;
    }

    public int getEntity() {
        return entity;
    }

    public void setProjection(Projection type, double left, double right, double bottom, double top, double near, double far) {
        java.util.Arrays.fill(projection, 0);
        if (type == Projection.ORTHO) {
            projection[0] = 2 / (right - left);
            projection[5] = 2 / (top - bottom);
            projection[10] = -2 / (far - near);
            projection[12] = -(right + left) / (right - left);
            projection[13] = -(top + bottom) / (top - bottom);
            projection[14] = -(far + near) / (far - near);
            projection[15] = 1;
        } else {
            projection[0] = 2 * near / (right - left);
            projection[5] = 2 * near / (top - bottom);
            projection[8] = (right + left) / (right - left);
            projection[9] = (top + bottom) / (top - bottom);
            projection[10] = -(far + near) / (far - near);
            projection[11] = -1;
            projection[14] = -2 * far * near / (far - near);
        }
    }

    public void setProjection(double fovInDegrees, double aspect, double near, double far, Fov direction) {
        double h = Math.tan(Math.toRadians(fovInDegrees) / 2) * near;
        double w = h;
        if (direction == Fov.VERTICAL) w = h * aspect;
        else h = w / aspect;
        setProjection(Projection.PERSPECTIVE, -w, w, -h, h, near, far);
    }

    public void lookAt(double eyeX, double eyeY, double eyeZ, double centerX, double centerY, double centerZ,
                       double upX, double upY, double upZ) {
        double fx = centerX - eyeX, fy = centerY - eyeY, fz = centerZ - eyeZ;
        double fl = Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx /= fl;
        fy /= fl;
        fz /= fl;
        double sx = fy * upZ - fz * upY, sy = fz * upX - fx * upZ, sz = fx * upY - fy * upX;
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        sx /= sl;
        sy /= sl;
        sz /= sl;
        double ux = sy * fz - sz * fy, uy = sz * fx - sx * fz, uz = sx * fy - sy * fx;
        view[0] = sx;
        view[4] = sy;
        view[8] = sz;
        view[1] = ux;
        view[5] = uy;
        view[9] = uz;
        view[2] = -fx;
        view[6] = -fy;
        view[10] = -fz;
        view[12] = -(sx * eyeX + sy * eyeY + sz * eyeZ);
        view[13] = -(ux * eyeX + uy * eyeY + uz * eyeZ);
        view[14] = fx * eyeX + fy * eyeY + fz * eyeZ;
        view[3] = view[7] = view[11] = 0;
        view[15] = 1;
    }

    public void setExposure(float aperture, float shutterSpeed, float sensitivity) {
        this.aperture = aperture;
        this.shutterSpeed = shutterSpeed;
        this.sensitivity = sensitivity;
    }

    public double[] getViewMatrix(double[] out) {
        if (out == null) out = new double[16];
        System.arraycopy(view, 0, out, 0, 16);
        return out;
    }

    public double[] getProjectionMatrix(double[] out) {
        if (out == null) out = new double[16];
        System.arraycopy(projection, 0, out, 0, 16);
        return out;
    }
}
