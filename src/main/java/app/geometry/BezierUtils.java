/*
 * Edits a layer's position keyframes as undoable actions and measures the cubic motion path
 * between them. retimeKeyframes sums the pixel-space span lengths from measureSegments, which
 * samples each span with approximateCubicLength, and respaces inner key times through
 * spaceKeyframeTimes. smoothPath replaces path handles with ones from computeControlPoints. Both
 * apply their change before returning a UserAction whose undo reverses it, and both return null
 * when they do nothing. A handle is an offset from its anchor: cp1 from the span's start, cp2 from
 * its end.
 */
package app.geometry;

import android.graphics.PointF;

import com.airbnb.lottie.animation.keyframe.KeyframeContext;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.utils.UserAction;

import java.util.ArrayList;
import java.util.List;

/** Geometry helpers for editing Bezier paths and keyframe timing. */
public final class BezierUtils {

  /**
   * Retime the inner keyframes so spacing is proportional to segment arc length (longer segments
   * take longer). The first and last keyframes keep their times.
   */
  public static UserAction retimeKeyframes(final Layer layer) {
    final List<Keyframe<Point3D>> keyframes = layer.getPositionAnimatable().getKeyframes();
    int n = keyframes.size();
    // With fewer than three keys there is no inner key to move.
    if (n < 3) {
      return null;
    }
    // One length per span, so this holds n - 1 entries.
    float[] lengths = measureSegments(layer);
    float total = 0f;
    for (float l : lengths) {
      total += l;
    }
    // A zero total would divide by zero below, so a path with no length is left alone.
    if (total <= 0f) {
      return null;
    }
    final double startTime = keyframes.get(0).getStartTime();
    final double endTime = keyframes.get(n - 1).getStartTime();
    final double[] oldTimes = new double[n - 2];
    final double[] newTimes = new double[n - 2];
    float cumulative = 0f;
    boolean changed = false;
    double prev = startTime;
    for (int i = 1; i < n - 1; i++) {
      cumulative += lengths[i - 1];
      // Example: with lengths 10, 30 and 60 (total 100), start 0 and end 100, the two inner keys
      // get times 10 and 40.
      double proportionalTime = startTime + (cumulative / total) * (endTime - startTime);
      // Keep keys ordered and at least 0.5 apart while following arc-length proportions.
      double retimed = Math.max(proportionalTime, prev + 0.5d);
      prev = retimed;
      oldTimes[i - 1] = keyframes.get(i).getStartTime();
      newTimes[i - 1] = retimed;
      // A move of 0.5 or less counts as no change, the same threshold spaceKeyframeTimes uses to
      // skip a move.
      if (Math.abs(oldTimes[i - 1] - retimed) > 0.5d) {
        changed = true;
      }
    }
    if (!changed) {
      return null;
    }
    // Both methods share the captured arrays, and undo just swaps them, since keys are found by
    // their current time.
    UserAction action = new UserAction() {
      @Override
      public void perform() {
        spaceKeyframeTimes(layer, oldTimes, newTimes);
      }

      @Override
      public void undo() {
        spaceKeyframeTimes(layer, newTimes, oldTimes);
      }
    };
    // The action is already applied when it is returned.
    action.perform();
    return action;
  }

  /**
   * Moves each inner key found at oldTimes[i] to newTimes[i] through layer.moveKeyframesAt; the
   * arrays must be index-aligned and of equal length. Keys that move later go last-first, so a key
   * is only moved forward after the keys ahead of it have moved; keys that move earlier go
   * first-last for the same reason.
   */
  public static void spaceKeyframeTimes(Layer layer, double[] oldTimes, double[] newTimes) {
    int length = oldTimes.length;
    // Move keys later first (last to first), then move keys earlier (first to last).
    for (int i = length - 1; i >= 0; i--) {
      if (newTimes[i] > oldTimes[i] + 0.5d) {
        layer.moveKeyframesAt(oldTimes[i], newTimes[i]);
      }
    }
    for (int i = 0; i < length; i++) {
      if (newTimes[i] < oldTimes[i] - 0.5d) {
        layer.moveKeyframesAt(oldTimes[i], newTimes[i]);
      }
    }
  }

  /**
   * Needs at least two keys. The last keyframe starts no span, so its new handles are null. The
   * original handles are copied into each KeyframeSegment so that undo can restore them.
   */
  public static UserAction smoothPath(final Layer layer, float tension) {
    final List<Keyframe<Point3D>> keyframes = layer.getPositionAnimatable().getKeyframes();
    int n = keyframes.size();
    if (n < 2) {
      return null;
    }
    final List<PointF> anchors = new ArrayList<>(n);
    for (Keyframe<Point3D> kf : keyframes) {
      Point3D value = kf.getStartValue();
      anchors.add(new PointF(value.x, value.y));
    }

    // One entry per span, from keyframe i to keyframe i + 1.
    final PointF[] inTangents = new PointF[n - 1];
    final PointF[] outTangents = new PointF[n - 1];
    computeControlPoints(anchors, tension, inTangents, outTangents);
    final List<KeyframeSegment> segments = new ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      Keyframe<Point3D> keyframe = keyframes.get(i);
      PointF smoothIn = i < n - 1 ? inTangents[i] : null;
      PointF smoothOut = i < n - 1 ? outTangents[i] : null;
      segments.add(
          new KeyframeSegment(
              keyframe, keyframe.getPathCp1(), keyframe.getPathCp2(), smoothIn, smoothOut));
    }
    UserAction action = new UserAction() {
      @Override
      public void perform() {
        for (KeyframeSegment segment : segments) {
          layer.setMotionPathControlPoints(segment.keyframe, segment.smoothIn, segment.smoothOut, 32);
        }
      }

      @Override
      public void undo() {
        for (KeyframeSegment segment : segments) {
          layer.setMotionPathControlPoints(segment.keyframe, segment.inPoint, segment.outPoint, 32);
        }
      }
    };
    action.perform();
    return action;
  }

  /** Computes tangent handles for each segment from neighbouring anchors, scaled by tension / 6. */
  public static void computeControlPoints(
      List<PointF> anchors, float tension, PointF[] cp1, PointF[] cp2) {
    int n = anchors.size();
    if (n < 2) {
      return;
    }
    float t = tension / 6f;
    // Neighbour indices clamp at both ends. Example: anchors (0,0), (10,0), (20,0) with tension 6
    // give t = 1; for i = 0, prev clamps to anchor 0, so cp1[0] = (10,0), and afterNext is anchor
    // 2, so cp2[0] = (-20,0).
    for (int i = 0; i < n - 1; i++) {
      PointF prev = anchors.get(Math.max(0, i - 1));
      PointF next = anchors.get(i + 1);
      cp1[i] = new PointF((next.x - prev.x) * t, (next.y - prev.y) * t);

      PointF current = anchors.get(i);
      PointF afterNext = anchors.get(Math.min(n - 1, i + 2));
      cp2[i] = new PointF(-(afterNext.x - current.x) * t, -(afterNext.y - current.y) * t);
    }
  }

  /**
   * Example: lerp(2, 10, 0.25) returns 4.
   */
  public static float lerp(float a, float b, float t) {
    return a + (b - a) * t;
  }

  /** Approximate length of each segment between consecutive keyframes. */
  public static float[] measureSegments(Layer layer) {
    List<Keyframe<Point3D>> keyframes = layer.getPositionAnimatable().getKeyframes();
    int count = keyframes.size();
    if (count < 2) {
      return new float[0];
    }
    KeyframeContext layerSpace = layer.getKeyframeContext();
    float[] lengths = new float[count - 1];
    // Both handles come from keyframe a, because each keyframe holds the handles of the span that
    // starts at it.
    for (int i = 0; i < count - 1; i++) {
      Keyframe<Point3D> a = keyframes.get(i);
      Keyframe<Point3D> b = keyframes.get(i + 1);
      PointF start = mapValue(layerSpace, a.getStartValue());
      PointF end = mapValue(layerSpace, b.getStartValue());
      // A missing handle maps to null, and approximateCubicLength treats null as a zero offset.
      PointF ap = mapPoint(layerSpace, a.getPathCp1());
      PointF bp = mapPoint(layerSpace, a.getPathCp2());
      lengths[i] = approximateCubicLength(start, end, ap, bp);
    }
    return lengths;
  }

  /**
   * Turns the offset handles into absolute control points, then sums 64 straight chords along the
   * curve. With null handles the curve is a straight line, so a span from (0,0) to (30,40)
   * measures 50.
   */
  public static float approximateCubicLength(
      PointF start, PointF end, PointF cp1, PointF cp2) {
    float c1x = start.x + (cp1 == null ? 0f : cp1.x);
    float c1y = start.y + (cp1 == null ? 0f : cp1.y);
    float c2x = end.x + (cp2 == null ? 0f : cp2.x);
    float c2y = end.y + (cp2 == null ? 0f : cp2.y);

    float length = 0f;
    float px = start.x;
    float py = start.y;
    for (int i = 1; i <= 64; i++) {
      float t = i / 64f;
      float mt = 1f - t;
      float bx = mt * mt * mt * start.x + 3f * mt * mt * t * c1x + 3f * mt * t * t * c2x + t * t * t * end.x;
      float by = mt * mt * mt * start.y + 3f * mt * mt * t * c1y + 3f * mt * t * t * c2y + t * t * t * end.y;
      length += (float) Math.hypot(bx - px, by - py);
      px = bx;
      py = by;
    }
    return length;
  }

  /**
   * A null handle passes through as null.
   */
  public static PointF mapPoint(KeyframeContext scaler, PointF value) {
    if (value == null) {
      return null;
    }
    return new PointF(scaler.toPixelX(value.x), scaler.toPixelY(value.y));
  }

  /**
   * This method has no null check, so the value must be set.
   */
  public static PointF mapValue(KeyframeContext scaler, Point3D value) {
    return new PointF(scaler.toPixelX(value.x), scaler.toPixelY(value.y));
  }

  /**
   * Split a cubic Bezier at parameter {@code t} and output the two sides' control-handle offsets
   * relative to their segment endpoints. Control handle offsets are relative to the nearer endpoint.
   */
  public static void splitCubic(
      PointF start,
      PointF end,
      PointF cp1,
      PointF cp2,
      float t,
      PointF outPoint,
      PointF outCp1A,
      PointF outCp2A,
      PointF outCp1B,
      PointF outCp2B) {
    float x10 = start.x + (cp1 == null ? 0f : cp1.x);
    float y10 = start.y + (cp1 == null ? 0f : cp1.y);
    float x11 = end.x + (cp2 == null ? 0f : cp2.x);
    float y11 = end.y + (cp2 == null ? 0f : cp2.y);

    // Three rounds of lerp at t, de Casteljau's method; the last pair, x40 and y40, is the point
    // on the curve.
    float x20 = lerp(start.x, x10, t);
    float y20 = lerp(start.y, y10, t);
    float x21 = lerp(x10, x11, t);
    float y21 = lerp(y10, y11, t);
    float x22 = lerp(x11, end.x, t);
    float y22 = lerp(y11, end.y, t);

    float x30 = lerp(x20, x21, t);
    float y30 = lerp(y20, y21, t);
    float x31 = lerp(x21, x22, t);
    float y31 = lerp(y21, y22, t);

    float x40 = lerp(x30, x31, t);
    float y40 = lerp(y30, y31, t);

    // The output PointFs must be non-null; they are set in place. Example: start (0,0), end (4,0),
    // null handles and t = 0.5 give the point (2,0) and offsets (0,0), (-1,0), (1,0) and (0,0).
    outPoint.set(x40, y40);
    outCp1A.set(x20 - start.x, y20 - start.y);
    outCp2A.set(x30 - x40, y30 - y40);
    outCp1B.set(x31 - x40, y31 - y40);
    outCp2B.set(x22 - end.x, y22 - end.y);
  }

  /**
   * Pairs a keyframe with its handles before smoothing (inPoint and outPoint, taken from pathCp1
   * and pathCp2) and after it (smoothIn and smoothOut). Each point is copied, so later changes to
   * the source PointFs don't alter what perform and undo apply.
   */
  public static class KeyframeSegment {
    public final Keyframe<Point3D> keyframe;
    public final PointF inPoint;
    public final PointF outPoint;
    public final PointF smoothIn;
    public final PointF smoothOut;

    public KeyframeSegment(
        Keyframe<Point3D> keyframe,
        PointF inPoint,
        PointF outPoint,
        PointF smoothIn,
        PointF smoothOut) {
      this.keyframe = keyframe;
      this.inPoint = copyPoint(inPoint);
      this.outPoint = copyPoint(outPoint);
      this.smoothIn = copyPoint(smoothIn);
      this.smoothOut = copyPoint(smoothOut);
    }

    /**
     * Null passes through as null, so a missing handle stays missing.
     */
    public static PointF copyPoint(PointF point) {
      return point == null ? null : new PointF(point.x, point.y);
    }
  }
}
