/*
 * Contract for a shape on the editing canvas that can be picked, transformed, drawn and turned
 * into persisted keyframe data. Hit testing through pickVertex yields a NodeState that records the
 * shape and the curve point being edited. That state is passed back into drawShape, applyNode and
 * the node update methods. createContent converts the shape's geometry into an EntityGroupKey for
 * the animation model, while the matrix, scale, angle and position getters describe its current
 * transform.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import com.airbnb.lottie.animation.keyframe.KeyframeContext;
import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.persist.CubicCurveData;

import java.util.List;
import java.util.Map;

public interface EditableShape {

    int getVertexCount();

    void setPointXY(float x, float y);

    //找到符合条件的贝塞尔曲线
    List<Pair<CubicCurveData, Integer>> findCurvesNear(PointF p);

    CubicCurveData flipCurve(CubicCurveData curve);

    Matrix getMatrix();

    void updatePath();

    void invalidate();

    boolean isClosed();

    /**
     * ImageShape and RectShape both return null here and from findCurvesNear, so callers must
     * handle a null curve or list.
     */
    CubicCurveData splitCurve(float pos, PointF pointOnCurve, CubicCurveData curve);

    CubicCurveData copyCurve(CubicCurveData cur);

    void reset();

    //根据图层的形状，生成对应的数据返回
    EntityGroupKey createContent(KeyframeContext keyframeContext, boolean collect);

    /**
     * In ImageShape and RectShape the point is passed through moveTo first, and the result comes
     * from hitTest on that point.
     */
    NodeState pickVertex(float x, float y, int maxSize);

    PointF getCenter();

    PointF getPosition();

    void setPosition(float x, float y);

    void applyNode(NodeState nodeData, boolean isTangent, float sin, float cos);

    Map<String, Object> getProperties();

    //形状是否可以编辑
    boolean isEditable();

    //获取形状的id
    int getId();

    List<ShapePath> getVertices();

    NodeState getNode(int index);

    boolean hasVertex(int index);

    CubicCurveData transformCurve(CubicCurveData curve);

    PointF mapPoint(float x, float y);

    void updateNode(PointF pos, float tan1, float tan2, NodeState node);

    void moveNode(PointF pos, float tan1, float tan2, NodeState node, boolean flag);

    RectF getBounds();

    void setWidth(float width);

    void drawOutline(Canvas canvas);

    void drawShape(Canvas canvas, NodeState currentState, int animCtrlID);

    void applyMatrix(Matrix mMatrix);

    void moveBy(float x, float y);

    float getScale();

    float getScaleX();

    float getScaleY();

    float getAngle();

    float getZoom();

    CubicCurveData getCurveData();

    void setOrigin(PointF translation);

    void setLocked(boolean b);

    void setStroked(boolean pressed);

    //是否为线条
    boolean isCurved();

    //当前形状是否在选择状态
    void setSelected(boolean selected);

    void moveTo(PointF point);

    void setRotation(float rotation);

    void setMirrored(boolean needMirror);

    void offsetBy(float offsetX, float offsetY);

    void setCurveData(CubicCurveData curveData, float lastX, float lastY);

    PointF getPointOnCurve(float pos, CubicCurveData toCurves, boolean isZoom);

    CubicCurveData getFirst();

    void closePath();

}
