package app.animation.timeline;

import android.graphics.PointF;
import android.graphics.RectF;

import com.airbnb.lottie.animation.keyframe.KeyframeContext;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.Point3D;
import com.elrirel.data.MySize;

/**
 * Relative values are divided by the layer size and absolute values are multiplied by it. z passes
 * through unchanged both ways. Point3D is converted axis by axis: x by width, y by height.
 */
public class ScaleValueCallback implements KeyframeContext {
    public Layer layer;
    public ScaleValueCallback(Layer layer) {
        this.layer = layer;
    }

    @Override
    public float toRelativeZ(float z) {
        return z;
    }

    @Override
    public PointF toRelativePoint(PointF inPoint) {
        return layer.I3().normalizePoint(inPoint);
    }

    @Override
    public float toRelativeY(float y) {
        return layer.I3().toNormalizedY(y);
    }

    @Override
    public RectF toRelativeRect(RectF inRect) {
        return layer.I3().normalizeRect(inRect);
    }

    @Override
    public float toRelativeX(float x) {
        return layer.I3().toNormalizedX(x);
    }

    @Override
    public Point3D toRelativePoint3D(Point3D scale) {
        return new Point3D(toRelativeX(scale.x), toRelativeY(scale.y), toRelativeZ(scale.z));
    }

    @Override
    public Point3D toAbsolutePoint3D(Point3D position) {
        return new Point3D(toAbsoluteX(position.x), toAbsoluteY(position.y), toAbsoluteZ(position.z));
    }

    @Override
    public MySize getContextSize() {
        return layer.E4();
    }

    @Override
    public PointF toAbsolutePoint(PointF inPoint) {
        return layer.I3().toPixelPoint(inPoint);
    }

    @Override
    public RectF toAbsoluteRect(RectF inRect) {
        return layer.I3().toPixelRect(inRect);
    }

    @Override
    public float toAbsoluteY(float y) {
        return layer.I3().toPixelY(y);
    }

    @Override
    public float toAbsoluteX(float x) {
        return layer.I3().toPixelX(x);
    }

    @Override
    public float toAbsoluteZ(float z) {
        return z;
    }
}
