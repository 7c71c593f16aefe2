package app.geometry;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Small numeric helpers shared by the keyframe animations, the shape data and the editors:
 * linear blends, clamping and mapping a point through a matrix in place.
 */
public final class MiscUtils {
  private static final float[] POINT = new float[2];

  private MiscUtils() {
  }

  public static float lerp(float a, float b, float percentage) {
    return a + percentage * (b - a);
  }

  public static double lerp(double a, double b, double percentage) {
    return a + percentage * (b - a);
  }

  public static int lerp(int a, int b, float percentage) {
    return (int) (a + percentage * (b - a));
  }

  /** The value between start and end at the given progress (0 gives start, 1 gives end). */
  public static int interpolate(int start, int end, float progress) {
    return Math.round(start + (end - start) * progress);
  }

  /**
   * Tracking of a text animator: the document's own spacing when the selector does not cover the
   * character (ratio 0), the animated spacing when it covers it fully (ratio 1).
   */
  public static float interpolateSpacing(float baseSpacing, float spacing, float ratio) {
    return lerp(baseSpacing, spacing, ratio);
  }

  /** Blends two ARGB colours channel by channel. */
  public static int interpolateColor(int startColor, int endColor, float progress) {
    int a = lerp((startColor >>> 24) & 0xff, (endColor >>> 24) & 0xff, progress);
    int r = lerp((startColor >> 16) & 0xff, (endColor >> 16) & 0xff, progress);
    int g = lerp((startColor >> 8) & 0xff, (endColor >> 8) & 0xff, progress);
    int b = lerp(startColor & 0xff, endColor & 0xff, progress);
    return (a << 24) | (r << 16) | (g << 8) | b;
  }

  /** out = a + b * scale; out may be a or b. */
  public static PointF addScaledVector(PointF a, PointF b, PointF out, float scale) {
    float x = a.x + b.x * scale;
    float y = a.y + b.y * scale;
    out.set(x, y);
    return out;
  }

  public static int clamp(int number, int min, int max) {
    return Math.max(min, Math.min(max, number));
  }

  public static float clamp(float number, float min, float max) {
    return Math.max(min, Math.min(max, number));
  }

  public static double clamp(double number, double min, double max) {
    return Math.max(min, Math.min(max, number));
  }

  /** Maps the point through the matrix, in place. */
  public static void mapPoint(PointF point, Matrix matrix) {
    if (point == null || matrix == null) {
      return;
    }
    synchronized (POINT) {
      POINT[0] = point.x;
      POINT[1] = point.y;
      matrix.mapPoints(POINT);
      point.set(POINT[0], POINT[1]);
    }
  }

  public static void mapPointF(PointF point, Matrix matrix) {
    mapPoint(point, matrix);
  }

  public static void transformPoint(PointF point, Matrix matrix) {
    mapPoint(point, matrix);
  }
}
