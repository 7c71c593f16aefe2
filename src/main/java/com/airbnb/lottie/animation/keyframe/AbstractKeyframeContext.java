/*
 * Converts points, rectangles and 3D points between pixel and normalized coordinates. It does this
 * by applying the per-axis scalars of ScaleMapper, which a subclass supplies, to each component. A
 * null input returns null instead of throwing. Each non-null input yields a newly constructed
 * object rather than an altered argument.
 */
package com.airbnb.lottie.animation.keyframe;

import android.graphics.PointF;
import android.graphics.RectF;

import com.airbnb.lottie.persist.Point3D;

public abstract class AbstractKeyframeContext implements KeyframeContext {
    @Override
    public PointF normalizePoint(PointF value) {
        if(value!=null){
            return new PointF(toNormalizedX(value.x), toNormalizedY(value.y));
        }
        return null;
    }

    @Override
    public RectF normalizeRect(RectF value) {
        if(value!=null){
            // Left and right go through the x scale and top and bottom through the y scale, so
            // each edge follows its own axis when width and height differ.
            return new RectF(toNormalizedX(value.left),
                    toNormalizedY(value.top),
                    toNormalizedX(value.right),
                    toNormalizedY(value.bottom));
        }
        return null;
    }

    @Override
    public Point3D normalizePoint3D(Point3D value) {
        if(value!=null){
            // z goes through its own scalar, which SizeKeyframeContext and LayerKeyframeContext
            // both leave unchanged, so only x and y are rescaled there.
            return new Point3D(toNormalizedX(value.x),
                    toNormalizedY(value.y),
                    toNormalizedZ(value.z));
        }
        return null;
    }

    @Override
    public Point3D toPixelPoint3D(Point3D value) {
        if(value!=null){
            return new Point3D(toPixelX(value.x),
                    toPixelY(value.y),
                    toPixelZ(value.z));
        }
        return null;
    }

    @Override
    public PointF toPixelPoint(PointF value) {
        if(value!=null){
            return new PointF(toPixelX(value.x), toPixelY(value.y));
        }
        return null;
    }

    @Override
    public RectF toPixelRect(RectF value) {
        if(value!=null){
            return new RectF(toPixelX(value.left),
                    toPixelY(value.top),
                    toPixelX(value.right),
                    toPixelY(value.bottom));
        }
        return null;
    }

    /** A length kept like an x coordinate (a corner radius, a width), in pixels. */
    public float mapLength(float value) {
        // A length uses only the x (width) factor, never the height. With a SizeKeyframeContext of
        // width 200, a normalized 0.1 becomes 20 pixels whatever the height.
        return toPixelX(value);
    }
}
