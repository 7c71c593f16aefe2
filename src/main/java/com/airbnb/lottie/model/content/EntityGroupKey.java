/*
 * Holds one indexed entry of shape data together with an optional ScaleXY, two points, an angle
 * and a skew, plus an anchor, a 3D point and a closed flag that stay mutable after construction.
 */
package com.airbnb.lottie.model.content;

import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.persist.SkewXY;
import com.airbnb.lottie.value.ScaleXY;

public class EntityGroupKey {
  public PointF anchor;
  public final PointF point1;
  public final PointF point2;
  public final float angle;
  public boolean closed = false;
  public final int index;
  public Point3D point3D;
  public final IShapeData shapeData;
  public final SkewXY skew;
  public final ScaleXY valueCallback;

  public EntityGroupKey(int index, @NonNull IShapeData shapeData, @Nullable ScaleXY valueCallback,
                        PointF point1, PointF point2) {
    // Defaults angle to 0 and skew to null.
    this(index, shapeData, valueCallback, point1, point2, 0F, null);
  }

  public EntityGroupKey(int index, @NonNull IShapeData shapeData, @Nullable ScaleXY valueCallback,
                        PointF point1, PointF point2, float angle, SkewXY skew) {
    this.index = index;
    this.shapeData = shapeData;
    this.angle = angle;
    this.valueCallback = valueCallback;
    this.point1 = point1;
    this.point2 = point2;
    this.skew = skew;
  }
}
