/*
 * Keyframe context that maps X and Y, for points and rectangles, to and from normalized values. It
 * does this by delegating to the layer's own keyframe context. Z passes through unchanged both
 * ways. The 3D point methods combine the per-axis methods, so only X and Y are transformed.
 */
package app.animation.timeline;

import android.graphics.PointF;
import android.graphics.RectF;

import com.airbnb.lottie.animation.keyframe.KeyframeContext;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.Point3D;
import com.elrirel.data.MySize;

public class ScaleValueCallback implements KeyframeContext {
    public Layer layer;
    public ScaleValueCallback(Layer layer) {
        this.layer = layer;
    }

    @Override
    public float toNormalizedZ(float z) {
        // Depth is not scaled: the input is returned as is.
        return z;
    }

    @Override
    public PointF normalizePoint(PointF inPoint) {
        return layer.getKeyframeContext().normalizePoint(inPoint);
    }

    @Override
    public float toNormalizedY(float y) {
        return layer.getKeyframeContext().toNormalizedY(y);
    }

    @Override
    public RectF normalizeRect(RectF inRect) {
        return layer.getKeyframeContext().normalizeRect(inRect);
    }

    @Override
    public float toNormalizedX(float x) {
        return layer.getKeyframeContext().toNormalizedX(x);
    }

    @Override
    public Point3D normalizePoint3D(Point3D scale) {
        // Builds a new point from the per-axis conversions. Only x and y reach the layer's
        // context, and z keeps its value.
        return new Point3D(toNormalizedX(scale.x), toNormalizedY(scale.y), toNormalizedZ(scale.z));
    }

    @Override
    public Point3D toPixelPoint3D(Point3D position) {
        return new Point3D(toPixelX(position.x), toPixelY(position.y), toPixelZ(position.z));
    }

    @Override
    public MySize getSize() {
        // Reports the layer's size, not a size derived from the delegated context.
        return layer.getLayerSize();
    }

    @Override
    public PointF toPixelPoint(PointF inPoint) {
        return layer.getKeyframeContext().toPixelPoint(inPoint);
    }

    @Override
    public RectF toPixelRect(RectF inRect) {
        return layer.getKeyframeContext().toPixelRect(inRect);
    }

    @Override
    public float toPixelY(float y) {
        return layer.getKeyframeContext().toPixelY(y);
    }

    @Override
    public float toPixelX(float x) {
        return layer.getKeyframeContext().toPixelX(x);
    }

    @Override
    public float toPixelZ(float z) {
        return z;
    }
}
