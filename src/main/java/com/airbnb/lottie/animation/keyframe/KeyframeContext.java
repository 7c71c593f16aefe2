/*
 * Contract for converting points, rectangles and 3D points between pixel and normalized
 * coordinates, built on the per-axis scalars of ScaleMapper. It also exposes the reference size
 * those scalars are based on.
 */
package com.airbnb.lottie.animation.keyframe;

import android.graphics.PointF;
import android.graphics.RectF;

import com.airbnb.lottie.persist.Point3D;
import com.elrirel.data.MySize;

public interface KeyframeContext extends ScaleMapper {
    PointF normalizePoint(PointF value);

    RectF normalizeRect(RectF value);
    Point3D normalizePoint3D(Point3D value);

    Point3D toPixelPoint3D(Point3D value);

    MySize getSize();

    PointF toPixelPoint(PointF value);

    RectF toPixelRect(RectF value);
}
