/*
 * Answers coordinate conversions for a layer by using its composition's context, so every layer of
 * one composition shares the same x and y scale. z is passed through unchanged here, whatever the
 * composition does with it. The 3D methods combine the delegated x and y scalars with this local
 * z. They read value.x directly, so a null argument throws NullPointerException instead of
 * returning null.
 */
package com.airbnb.lottie.animation.keyframe;

import android.graphics.PointF;
import android.graphics.RectF;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.Point3D;
import com.elrirel.data.MySize;

/**
 * Delegates most conversions to layer.getComposition().keyframeContext, which is looked up again on every call
 * rather than cached.
 */
public class LayerKeyframeContext implements KeyframeContext {
    /**
     * Public and reassignable. Because nothing is cached, changing it changes which composition
     * answers the next call.
     */
    public Layer layer;

    public LayerKeyframeContext(Layer layer) {
        this.layer = layer;
    }

    @Override
    public float toNormalizedZ(float value) {
        // Identity, so z values keep the same units in both directions.
        return value;
    }

    @Override
    public PointF normalizePoint(PointF value) {
        return layer.getComposition().keyframeContext.normalizePoint(value);
    }

    @Override
    public float toNormalizedY(float value) {
        return layer.getComposition().keyframeContext.toNormalizedY(value);
    }

    @Override
    public RectF normalizeRect(RectF value) {
        return layer.getComposition().keyframeContext.normalizeRect(value);
    }

    @Override
    public float toNormalizedX(float value) {
        return layer.getComposition().keyframeContext.toNormalizedX(value);
    }

    @Override
    public Point3D normalizePoint3D(Point3D value) {
        // The point is rebuilt from the per-axis methods, so z uses this class's identity instead
        // of the composition context's normalizePoint3D.
        return new Point3D(toNormalizedX(value.x),
                toNormalizedY(value.y),
                toNormalizedZ(value.z));
    }

    @Override
    public Point3D toPixelPoint3D( Point3D value) {
        return new Point3D(toPixelX(value.x),
                toPixelY(value.y),
                toPixelZ(value.z));
    }

    @Override
    public MySize getSize() {
        // The size of the whole composition, not a size of its own for the layer.
        return layer.getComposition().getSize();
    }

    @Override
    public PointF toPixelPoint( PointF value) {
        return layer.getComposition().keyframeContext.toPixelPoint(value);
    }

    @Override
    public RectF toPixelRect( RectF value) {
        return layer.getComposition().keyframeContext.toPixelRect(value);
    }

    @Override
    public float toPixelY(float value) {
        return layer.getComposition().keyframeContext.toPixelY(value);
    }

    @Override
    public float toPixelX(float value) {
        return layer.getComposition().keyframeContext.toPixelX(value);
    }

    @Override
    public float toPixelZ(float value) {
        // Identity, matching toNormalizedZ so that a round trip leaves z unchanged.
        return value;
    }
}
