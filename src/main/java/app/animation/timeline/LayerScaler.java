/*
 * Converts between pixel measurements and fractions of the owning layer's rectangle. It divides by
 * the layer width or height to normalize and multiplies by them to scale back. The layer rectangle
 * is read on every call, so results follow any later change to the layer. The normalize methods
 * return zero results when the layer has no positive area, which avoids division by zero. Null
 * points and rectangles give null.
 */
package app.animation.timeline;

import android.graphics.PointF;
import android.graphics.RectF;

import com.airbnb.lottie.model.layer.Layer;

// 动画使用的基于图层大小的百分比，实际渲染的时候，需要进行换算
public class LayerScaler {
    public Layer layer;
    public LayerScaler(Layer layer) {
        this.layer = layer;
    }

    /**
     * Divides x by the layer width and y by the layer height. For a 200x100 layer, (50, 25)
     * becomes (0.25, 0.25). If either dimension is zero or negative, the result is (0, 0).
     */
    public PointF normalizePoint(PointF inPoint) {
        if(inPoint != null) {
            RectF layerRect = layer.getLayerRect();
            if (layerRect.width() > 0.0f && layerRect.height() > 0.0f) {
                return new PointF(inPoint.x / layerRect.width(), inPoint.y / layerRect.height());
            }
            return new PointF(0.0f, 0.0f);
        }
        return null;
    }

    public RectF normalizeRect(RectF inRect) {
        if(inRect != null) {
            RectF layerRect = layer.getLayerRect();
            if (layerRect.width() > 0.0f && layerRect.height() > 0.0f) {
                return new RectF(inRect.left / layerRect.width(), inRect.top / layerRect.height(),
                        inRect.right / layerRect.width(), inRect.bottom / layerRect.height());
            }
            return new RectF();
        }
        return null;
    }

    /**
     * Returns 0 when either layer dimension is not positive, even though only the width is used as
     * the divisor.
     */
    public float normalizeWidth(float width) {
        RectF layerRect = layer.getLayerRect();
        if (layerRect.width() > 0.0f && layerRect.height() > 0.0f) {
            return width / layerRect.width();
        }
        return 0.0f;
    }

    public float normalizeHeight(float height) {
        RectF layerRect = layer.getLayerRect();
        if (layerRect.width() > 0.0f && layerRect.height() > 0.0f) {
            return height / layerRect.height();
        }
        return 0.0f;
    }

    /**
     * Reverses normalizeRect by multiplying each edge by the layer width or height. For a 200x100
     * layer, (0.25, 0.5, 0.75, 1) becomes (50, 50, 150, 100). There is no zero-size guard because
     * multiplying by zero is harmless.
     */
    public RectF scaleRect(RectF inRect) {
        if(inRect != null) {
            RectF layerRect = layer.getLayerRect();
            return new RectF(layerRect.width() * inRect.left, layerRect.height() * inRect.top,
                    layerRect.width() * inRect.right, layerRect.height() * inRect.bottom);
        }
        return null;
    }

    public PointF scalePoint(PointF anchorPoint) {
        if(anchorPoint != null) {
            RectF layerRect = layer.getLayerRect();
            return new PointF(layerRect.width() * anchorPoint.x, layerRect.height() * anchorPoint.y);
        }
        return null;
    }

    public float scaleWidth(float width) {
        RectF layerRect = layer.getLayerRect();
        return layerRect.width() * width;
    }

    public float scaleHeight(float height) {
        RectF layerRect = layer.getLayerRect();
        return layerRect.height() * height;
    }
}
