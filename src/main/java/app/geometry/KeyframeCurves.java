/*
 * Converts a layer's position keyframes into flat pixel-space cubic segments, one per span between
 * consecutive keys. Control points are absolute, and the z values are passed through unmapped.
 */
package app.geometry;

import android.graphics.PointF;

import com.airbnb.lottie.animation.keyframe.KeyframeContext;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;

import java.util.List;

/** Builds cubic segments from a layer's keyframes. */
public final class KeyframeCurves {

  /**
   * Returns cubic segments mapped through the layer's mapper, one per keyframe span. Each segment is
   * {@code float[10]}: {@code startX,startY,cp1X,cp1Y,cp2X,cp2Y,endX,endY,z0,z1}.
   */
  public static float[][] buildKeyframeCurves(Layer layer) {
    List<Keyframe<Point3D>> keyframes = layer.getPositionAnimatable().getKeyframes();
    KeyframeContext mapper = layer.getKeyframeContext();
    // Fewer than two keys give zero rows.
    float[][] curves = new float[Math.max(0, keyframes.size() - 1)][10];
    for (int i = 0; i < curves.length; i++) {
      Point3D start = keyframes.get(i).getStartValue();
      Point3D end = keyframes.get(i + 1).getStartValue();
      // One null endpoint drops every segment, including those already filled.
      if (start == null || end == null) {
        return new float[0][];
      }
      PointF cp1 = keyframes.get(i).getPathCp1();
      PointF cp2 = keyframes.get(i).getPathCp2();
      float[] c = curves[i];
      c[0] = mapper.toPixelX(start.x);
      c[1] = mapper.toPixelY(start.y);
      c[6] = mapper.toPixelX(end.x);
      c[7] = mapper.toPixelY(end.y);
      // Handles are offsets, so mapping them and adding the mapped endpoint makes them absolute:
      // cp1 is taken from the start and cp2 from the end. A null handle puts the control point on
      // its endpoint.
      c[2] = c[0] + (cp1 == null ? 0f : mapper.toPixelX(cp1.x));
      c[3] = c[1] + (cp1 == null ? 0f : mapper.toPixelY(cp1.y));
      c[4] = c[6] + (cp2 == null ? 0f : mapper.toPixelX(cp2.x));
      c[5] = c[7] + (cp2 == null ? 0f : mapper.toPixelY(cp2.y));
      // Depth is copied as stored; the mapper only converts x and y.
      c[8] = start.z;
      c[9] = end.z;
    }
    return curves;
  }
}
