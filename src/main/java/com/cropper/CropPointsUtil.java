package com.cropper;

/**
 * Bounds of crop points: the four corners of a crop window as x,y pairs (8 floats), in image
 * pixels.
 */
public final class CropPointsUtil {
    private CropPointsUtil() {
    }

    public static float getRectLeft(float[] points) {
        return Math.min(Math.min(points[0], points[2]), Math.min(points[4], points[6]));
    }

    public static float getRectTop(float[] points) {
        return Math.min(Math.min(points[1], points[3]), Math.min(points[5], points[7]));
    }

    public static float getRectRight(float[] points) {
        return Math.max(Math.max(points[0], points[2]), Math.max(points[4], points[6]));
    }

    public static float getRectBottom(float[] points) {
        return Math.max(Math.max(points[1], points[3]), Math.max(points[5], points[7]));
    }
}
