/*
 * Animates a 3D point between keyframes and reports the heading of its motion. When a keyframe has
 * control points, x and y move along a cubic bezier at constant speed; otherwise they move in a
 * straight line. buildPathCache samples the curve into arrays of positions and cumulative lengths.
 * The arrays are kept until the keyframe, its endpoints, its control points or the composition
 * size change, and interpolateAlongPath and computeAngle both read them. The cache lives in
 * instance fields, so calls that alternate between keyframes rebuild it each time.
 */
package com.airbnb.lottie.animation.keyframe;

import android.graphics.PointF;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.data.MySize;

import java.util.Objects;

import app.animation.animatable.AnimatableValue;
import app.util2.AppLogger;
import app.util2.ThreadPools;

public class Point3DKeyframeAnimation extends ObjectKeyframeAnimation<com.airbnb.lottie.persist.Point3D> {

  /**
   * The curve is sampled at PATH_SEGMENTS + 1 points, so each array holds 129 entries and index
   * PATH_SEGMENTS is the end point.
   */
  private static final int PATH_SEGMENTS = 128;

  public Point3DKeyframeAnimation(AnimatableValue<Point3D, ?> values) {
    super(values);
  }

  // The x/y path is sampled in composition pixels (scaled by the composition size, or 1 when
  // the size is unknown) and Z is interpolated linearly between the keys.
  public float aspectScaleX = 1f;
  public float aspectScaleY = 1f;

  /**
   * Null when the keyframe has no provider, the provider's target is not a Layer, or the layer has
   * no composition.
   */
  public static MySize getKeyframeSize(Keyframe<Point3D> keyframe) {
    Object target = keyframe.getProvider() == null ? null : keyframe.getProvider().getLayer();
    if (!(target instanceof Layer)) {
      return null;
    }
    Layer layer = (Layer) target;
    return layer.getComposition() == null ? null : layer.getComposition().getSize();
  }

  /**
   * Inputs of the last sample build, compared on each buildPathCache call to decide whether the
   * arrays still hold.
   */
  public PointF cachedPathCp1;
  public PointF cachedPathCp2;
  /**
   * Sample x and y in composition pixels, and the running arc length up to each sample.
   * pathLengths never decreases, which the binary searches rely on.
   */
  public float[] pathXs;
  public float[] pathYs;
  public float[] pathLengths;
  public float totalLength;
  public Keyframe<Point3D> cachedKeyframe;
  public Point3D cachedStart;
  public Point3D cachedEnd;

  public static boolean isZeroPoint(PointF point) {
    // A null point counts as zero.
    return point == null || (point.x == 0f && point.y == 0f);
  }

  /**
   * Curved only when there is a following keyframe, at least one non-zero control point, and the
   * start and end differ in x or y; a change in z alone never makes a curve.
   */
  public static boolean isCurved(Keyframe<Point3D> keyframe) {
    if (keyframe == null || keyframe.getNextKeyframe() == null) {
      return false;
    }
    if (isZeroPoint(keyframe.getPathCp1()) && isZeroPoint(keyframe.getPathCp2())) {
      return false;
    }
    Point3D start = keyframe.getStartValue();
    Point3D end = keyframe.getEndValue();
    return start != null && end != null && (start.x != end.x || start.y != end.y);
  }

  public static PointF copyPoint(PointF point) {
    return point == null ? null : new PointF(point.x, point.y);
  }

  public final void buildPathCache(Keyframe<Point3D> keyframe, Point3D start, Point3D end) {
    PointF cp1 = keyframe.getPathCp1();
    PointF cp2 = keyframe.getPathCp2();
    MySize size = getKeyframeSize(keyframe);
    float scaleX;
    float scaleY;
    if (size != null && size.width > 0 && size.height > 0) {
      scaleX = size.width;
      scaleY = size.height;
    } else {
      scaleX = 1f;
      scaleY = 1f;
    }
    // A cache hit needs the same keyframe instance and equal endpoints, control points and scale;
    // any difference falls through to a full rebuild.
    if (pathLengths != null && cachedKeyframe == keyframe &&
        scaleX == aspectScaleX && scaleY == aspectScaleY &&
        Objects.equals(start, cachedStart) &&
        Objects.equals(end, cachedEnd) &&
        Objects.equals(cp1, cachedPathCp1) &&
        Objects.equals(cp2, cachedPathCp2)) {
      return;
    }
    cachedKeyframe = keyframe;
    cachedStart = start.clone();
    cachedEnd = end.clone();
    cachedPathCp1 = copyPoint(cp1);
    cachedPathCp2 = copyPoint(cp2);
    aspectScaleX = scaleX;
    aspectScaleY = scaleY;
    // The arrays are allocated once per instance, and each rebuild overwrites all 129 entries.
    if (pathXs == null) {
      pathXs = new float[PATH_SEGMENTS + 1];
      pathYs = new float[PATH_SEGMENTS + 1];
      pathLengths = new float[PATH_SEGMENTS + 1];
    }

    float startX = start.x * scaleX;
    float startY = start.y * scaleY;
    float endX = end.x * scaleX;
    float endY = end.y * scaleY;
    // Control points are offsets, cp1 from the start and cp2 from the end, added before scaling; a
    // null control point adds nothing.
    float control1X = (start.x + (cp1 == null ? 0f : cp1.x)) * scaleX;
    float control1Y = (start.y + (cp1 == null ? 0f : cp1.y)) * scaleY;
    float control2X = (end.x + (cp2 == null ? 0f : cp2.x)) * scaleX;
    float control2Y = (end.y + (cp2 == null ? 0f : cp2.y)) * scaleY;
    float length = 0f;
    for (int index = 0; index <= PATH_SEGMENTS; index++) {
      float t = (float) index / PATH_SEGMENTS;
      float oneMinusT = 1f - t;
      // Cubic Bernstein weights that sum to 1, so t = 0 gives the start point and t = 1 gives the
      // end point exactly.
      float c0 = oneMinusT * oneMinusT * oneMinusT;
      float c1 = 3f * oneMinusT * oneMinusT * t;
      float c2 = 3f * oneMinusT * t * t;
      float c3 = t * t * t;
      float x = c0 * startX + c1 * control1X + c2 * control2X + c3 * endX;
      float y = c0 * startY + c1 * control1Y + c2 * control2Y + c3 * endY;
      if (index > 0) {
        float dx = x - pathXs[index - 1];
        float dy = y - pathYs[index - 1];
        // Chord lengths between neighbouring samples approximate the arc length; a straight run
        // from (0, 0) to (100, 0) adds up to 100.
        length += (float) Math.sqrt(dx * dx + dy * dy);
      }
      pathXs[index] = x;
      pathYs[index] = y;
      pathLengths[index] = length;
    }
    totalLength = length;
  }

  public final Point3D interpolateAlongPath(Keyframe<Point3D> keyframe, Point3D start, Point3D end, float progress) {
    buildPathCache(keyframe, start, end);
    // A curve of zero length returns null, and getValue then falls back to straight interpolation.
    if (totalLength <= 0f) {
      return null;
    }

    // z is linear in progress, not in distance along the x/y path.
    float z = start.z + (end.z - start.z) * progress;
    float distance = progress * totalLength;
    if (distance <= 0f) {
      return new Point3D(pathXs[0] / aspectScaleX, pathYs[0] / aspectScaleY, z);
    }
    if (distance >= totalLength) {
      return new Point3D(pathXs[PATH_SEGMENTS] / aspectScaleX, pathYs[PATH_SEGMENTS] / aspectScaleY, z);
    }

    int lower = 0;
    int upper = PATH_SEGMENTS;
    // Keeps pathLengths[lower] <= distance < pathLengths[upper]. For example, with totalLength 200
    // and progress 0.25 the search brackets a distance of 50.
    while (lower + 1 < upper) {
      int mid = (lower + upper) >>> 1;
      if (pathLengths[mid] <= distance) {
        lower = mid;
      } else {
        upper = mid;
      }
    }
    float segmentLength = pathLengths[upper] - pathLengths[lower];
    // A zero-length segment between equal samples takes its lower sample, which avoids division by
    // zero.
    float segmentProgress = segmentLength > 0f ? (distance - pathLengths[lower]) / segmentLength : 0f;
    float x = pathXs[lower] + (pathXs[upper] - pathXs[lower]) * segmentProgress;
    float y = pathYs[lower] + (pathYs[upper] - pathYs[lower]) * segmentProgress;
    // Dividing by the scale returns x and y to the keyframe's units.
    return new Point3D(x / aspectScaleX, y / aspectScaleY, z);
  }

  /**
   * Heading angle in degrees of the motion at {@code progress} across {@code keyframe}: the
   * bezier tangent for curved segments, otherwise the chord in composition pixels. A segment
   * without x/y motion takes the end heading of the previous keyframe, at most {@code depth}
   * keyframes back. Returns NaN when no heading can be found.
   */
  public final float computeAngle(Keyframe<Point3D> keyframe, float progress, int depth) {
    if (depth <= 0) {
      return Float.NaN;
    }

    Point3D startValue = keyframe == null ? null : keyframe.getStartValue();
    Point3D endValue = keyframe == null ? null : keyframe.getEndValue();
    if (startValue == null || endValue == null) {
      return Float.NaN;
    }

    float motionX;
    float motionY;
    Keyframe<Point3D> nextKeyframe = keyframe.getNextKeyframe();
    if (nextKeyframe == null || (startValue.x == endValue.x && startValue.y == endValue.y)) {
      // With no x/y motion, or no next keyframe, the heading is taken at the end (progress 1) of
      // the previous keyframe, and each step back uses up one level of depth.
      return computeAngle(keyframe.getPrevKeyframe(), 1f, depth - 1);
    } else {
      if (isCurved(keyframe)) {
        buildPathCache(keyframe, startValue, endValue);
        if (totalLength > 0f) {
          // Clamped because eased progress can leave 0..1.
          float clamped = Math.max(0f, Math.min(1f, progress));
          float distance = clamped * totalLength;
          int lower = 0;
          int upper = PATH_SEGMENTS;
          while (lower + 1 < upper) {
            int mid = (lower + upper) >>> 1;
            if (pathLengths[mid] <= distance) {
              lower = mid;
            } else {
              upper = mid;
            }
          }
          // Widen the sample window until its endpoints differ.
          while (upper - lower < PATH_SEGMENTS
              && pathXs[upper] == pathXs[lower]
              && pathYs[upper] == pathYs[lower]) {
            // The loop stops once the window spans every sample (lower 0, upper PATH_SEGMENTS),
            // even if all samples are equal.
            if (lower > 0) {
              lower--;
            }
            if (upper < PATH_SEGMENTS) {
              upper++;
            }
          }
          motionX = pathXs[upper] - pathXs[lower];
          motionY = pathYs[upper] - pathYs[lower];
          if (motionX != 0f || motionY != 0f) {
            return (float) Math.toDegrees(Math.atan2(motionY, motionX));
          }
        }
      }

      // Straight segment, or a bezier without a usable tangent: use the chord.
      MySize size = getKeyframeSize(keyframe);
      float width;
      float height;
      if (size != null && size.width > 0 && size.height > 0) {
        width = size.width;
        height = size.height;
      } else {
        width = 1f;
        height = 1f;
      }
      // Scaled by the composition size so the angle matches pixel space. For example, a change of
      // (0.1, 0.1) on a 200 by 100 composition gives (20, 10), which is about 26.57 degrees.
      motionX = (endValue.x - startValue.x) * width;
      motionY = (endValue.y - startValue.y) * height;
    }

    if (motionX == 0f && motionY == 0f) {
      return Float.NaN;
    }
    return (float) Math.toDegrees(Math.atan2(motionY, motionX));
  }

  /**
   * Heading angle in degrees of the motion at the current progress, or NaN when there is none.
   */
  public synchronized float getCurrentAngle() {
    // The main thread uses the main progress and other threads the render-side one, as in
    // getCurrentValue().
    float progress = ThreadPools.isOnMainThread() ? mainProgress : this.progress;
    Keyframe<Point3D> keyframe = getKeyframe(progress);
    if (keyframe == null) {
      return Float.NaN;
    }
    // Looks back at most 8 keyframes for a heading, using the eased progress.
    return computeAngle(keyframe, getInterpolation(keyframe, progress), 8);
  }

  @Override
  public Point3D getValue(
      Keyframe<com.airbnb.lottie.persist.Point3D> keyframe, float progress) {
    // Recovery for a keyframe without a start value: the end value is copied in, or the whole
    // animated value is reset when the end is missing too.
    if (keyframe.getStartValue() == null) {
      AppLogger.error("p3d", "Missing values for keyframe for Point3D");
      if (keyframe.getEndValue() != null) {
        keyframe.setValue(keyframe.getEndValue());
      } else {
        value.resetToSingleStaticValue();
      }
    }
    // If there is still no start value, the default Point3D is returned.
    if (keyframe.getStartValue() == null) {
      return new com.airbnb.lottie.persist.Point3D();
    }

    Point3D startValue = keyframe.getStartValue();
    Point3D endValue = keyframe.getEndValue() == null
        ? startValue : keyframe.getEndValue();

    if (isCurved(keyframe)) {
      Point3D pos = interpolateAlongPath(keyframe, startValue, endValue, progress);
      if (pos != null) {
        return pos;
      }
    }

    // For example, start (0, 0, 0), end (10, 20, 4) and progress 0.5 give (5, 10, 2).
    Point3D point3D = new Point3D();
    point3D.set(
        startValue.x + (endValue.x - startValue.x) * progress,
        startValue.y + (endValue.y - startValue.y) * progress,
        startValue.z + (endValue.z - startValue.z) * progress);
    return point3D;
  }
}
