/*
 * Stores an outline as a start vertex plus an ordered list of cubic segments, where each
 * CubicCurveData holds the two control points and the end vertex of the segment that reaches it
 * from the previous vertex. getPathFromData walks that list into an android Path, drawing straight
 * lines where control points are missing or degenerate. Editing methods insert vertices by id,
 * either fitting a given point into a segment or splitting a segment at a parameter t, and remove
 * vertices while refitting the following segment. interpolateBetween morphs this instance between
 * two other shapes, padding to the larger vertex count. normalize and realize move coordinates
 * between a normalized space and a width/height space, and many methods synchronize on the
 * instance.
 */
package com.airbnb.lottie.persist;

import android.graphics.Path;
import android.graphics.PointF;
import android.util.Pair;

import androidx.annotation.FloatRange;

import com.airbnb.lottie.model.content.IShapeData;

import app.geometry.MiscUtils;

import app.geometry2.BezierMath;
import app.geometry2.BezierSplit;
import app.geometry2.LineSegment;
import app.geometry2.PathMeshUtils;

import app.shape.MaskItem;
import app.shape.VertexIds;
import layout.ae.persist.IdGenerator;

import app.util2.AppLogger;
import app.util2.ListUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class CubicShapeData implements IShapeData, Serializable {
    static final String TAG = "CubicShapeData";
    // The vertices
    public List<CubicCurveData> curves = new ArrayList<>();
    /**
     * Start vertex of the outline; getPathFromData only reads its vertex, so any control points it
     * carries are not drawn.
     */
    public CubicCurveData initialPoint;
    /**
     * When true, getPathFromData closes the path, which joins the last vertex back to initialPoint
     * with a straight segment.
     */
    public boolean closed;
    /**
     * Set by normalize so that repeated calls scale the coordinates only once; doRealize clears it
     * again.
     */
    public boolean normalized = false;

    public CubicShapeData() {
    }

    /**
     * Keeps the given initialPoint object and adds the given entries themselves, not copies, to
     * this instance's own list.
     */
    public CubicShapeData(CubicCurveData initialPoint, boolean closed, List<CubicCurveData> curves) {
        this.initialPoint = initialPoint;
        this.closed = closed;
        this.curves.addAll(curves);
    }

    /**
     * Builds a new CubicCurveData from every entry and from the start through the copy
     * constructor, and carries over both flags. The source must have a start vertex.
     */
    public CubicShapeData(CubicShapeData shapeData) {
        for (CubicCurveData cd : shapeData.getCurves()) {
            CubicCurveData cd2 = new CubicCurveData(cd);
            curves.add(cd2);
        }

        initialPoint = new CubicCurveData(shapeData.initialPoint);
        closed = shapeData.isClosed();
        normalized = shapeData.normalized;
    }



    /**
     * Creates the start on first use; afterwards it only moves the existing vertex in place, and
     * vertexNo is then ignored.
     */
    public synchronized void setInitialPoint(float x, float y, int vertexNo) {
        if (initialPoint == null) {
            initialPoint = new CubicCurveData(new PointF(x, y), vertexNo);
        } else {
            initialPoint.getVertex().set(x, y);
        }
        checkIdUnique();
    }

    public synchronized void setInitialPoint(PointF pt, int vertexNo) {
        if (initialPoint == null) {
            initialPoint = new CubicCurveData(pt, vertexNo);
        } else {
            initialPoint.getVertex().set(pt);
        }
        checkIdUnique();
    }


    public void checkIdUnique() {
    }


    /**
     * The entry becomes the new last segment, drawn from whatever vertex is currently last.
     */
    public synchronized void addCubicCurveData(CubicCurveData cd) {
        curves.add(cd);
        checkIdUnique();
    }

    /**
     * Convert a single instance of {@link CubicShapeData} to {@link Path}
     */
    public synchronized static void getPathFromData(CubicShapeData shapeData, Path outPath) {
        // getInitialPoint must be non-null. Every point is passed through PathMeshUtils.roundPoint
        // before it is used.
        PointF initialPoint = shapeData.getInitialPoint().getVertex();
        PathMeshUtils.roundPoint(initialPoint);
        outPath.moveTo(initialPoint.x, initialPoint.y);
        // A separate PointF that holds the start of the current segment, so advancing it never
        // changes a stored vertex.
        PointF vertex = new PointF(initialPoint.x,initialPoint.y);
        for (int i = 0; i < shapeData.getCurves().size(); i++) {
            CubicCurveData cubicCurveData = shapeData.getCurves().get(i);
            PointF cp1 = cubicCurveData.getControlPoint1();
            PointF cp2 = cubicCurveData.getControlPoint2();
            PointF point = cubicCurveData.getVertex();
            PathMeshUtils.roundPoint(cp1);
            PathMeshUtils.roundPoint(cp2);
            PathMeshUtils.roundPoint(point);
            // A segment whose first control point sits on its start and whose second sits on its
            // end traces a straight line, so lineTo is used for it, as it is when control points
            // are missing.
            if (cp1 == null || cp2 == null || (cp1.equals(vertex) && cp2.equals(point))) {
                outPath.lineTo(point.x, point.y);
            } else {
                outPath.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, point.x, point.y);
            }
            vertex.set(point.x,point.y);
        }

        if (shapeData.isClosed()) {
            outPath.close();
        }
    }

    /**
     * Returns true when the vertex is now present, including when an entry with newVertex's id was
     * already in curves. Only curves is checked for that id, not initialPoint. Returns false for a
     * negative id or an id that matches no vertex.
     */
    @Override
    public synchronized boolean addVertexAfterVertexId(int vertexNo, CubicCurveData newVertex) {
        if (vertexNo < 0) {
            return false;
        }

        for (CubicCurveData curveData : curves) {
            if (curveData.vertexNo == newVertex.vertexNo) {
                //已经被添加了
                return true;
            }
        }
        // Id 0 makes newVertex the new start. The old start is pushed to curves[0] with its own
        // control points, so the first segment now runs from newVertex to the old start.
        if (vertexNo == 0) {
            curves.add(0, initialPoint);
            initialPoint = newVertex;
            return true;
        }

        // If the start has no following segment the new vertex is added with no control points.
        if (initialPoint.vertexNo == vertexNo) {
            // The new vertex goes to curves[0], inside the first segment.
            // OnAddVertexBetweenTwoPoint may rewrite the control points of the old curves[0].
            if (curves.size() > 0) {
                CubicCurveData c1 = curves.get(0);
                CubicCurveData cd = OnAddVertexBetweenTwoPoint(initialPoint, c1, newVertex);
                curves.add(0, cd);
            } else {
                curves.add(OnAddVertexBetweenTwoPoint(initialPoint, null, newVertex));
            }
            return true;
        }
        int i = 0;
        for (CubicCurveData curveData : curves) {
            if (curveData.vertexNo == vertexNo) {
                CubicCurveData c1 = curveData;
                // On the last vertex c2 is null and the new vertex is added with no control
                // points; the closing segment of a closed shape is drawn as a straight line.
                CubicCurveData c2 = i + 1 < curves.size() ? curves.get(i + 1) : null;
                CubicCurveData cd = OnAddVertexBetweenTwoPoint(c1, c2, newVertex);
                // Inserted directly after the matched vertex, so it takes the place of c2's start
                // and c2 now begins at the new vertex.
                curves.add(i + 1, cd);

                return true;
            }
            i++;
        }

        return false;
    }

    /**
     * 通过点和线相交,获取intersectPoint,其中以c1为起点c2的贝塞尔曲线,
     * intersectPoint为单独添加的设定的点
     */
    public CubicCurveData OnAddVertexBetweenTwoPoint(CubicCurveData c1, CubicCurveData c2, CubicCurveData iCurve) {
        CubicCurveData intersectPoint = new CubicCurveData(iCurve);
        if (c2 == null || c2.isLine()) {
            intersectPoint.resetContrlToNull();
            return intersectPoint;
        }
        else {
            BezierMath.BezierIntersection intersection = MaskItem.findCurveIntersection(intersectPoint.getVertex(),
                    c1.getVertex(), c2.getControlPoint1(), c2.getControlPoint2(), c2.getVertex());

            if (intersection != null) {
                BezierSplit split1 = new BezierSplit();
                BezierSplit split2 = new BezierSplit();
                BezierMath.splitCurve(intersection.t, c1.getVertex(),
                        c2.getControlPoint1(), c2.getControlPoint2(), c2.getVertex(),
                        split1, split2);
                intersectPoint.setControlPoint1(split1.control1);
                intersectPoint.setControlPoint2(split1.control2);
                c2.setControlPoint1(split2.control1);
                c2.setControlPoint2(split2.control2);
                return intersectPoint;
            }
            else {
                // The controls are assigned crosswise from the two returned arrays: element 0 of
                // each goes to the new vertex, and element 1 of each goes to c2, with controlA[1]
                // becoming c2's second control point.
                Pair<PointF[], PointF[]> pair = BezierMath.smoothControlPoints(new PointF[] {c1.getVertex(),
                        intersectPoint.getVertex(), c2.getVertex()});
                PointF[] controlA = pair.first;
                PointF[] controlB = pair.second;
                c2.setControlPoint2(controlA[1]);
                c2.setControlPoint1(controlB[1]);
                intersectPoint.setControlPoint1(controlA[0]);
                intersectPoint.setControlPoint2(controlB[0]);
                return intersectPoint;
            }
        }
    }

    /**
     * 当vertexNo=initialPoint.vertexNo时候，相当于在第一个点和第二个点中间加点
     */
    @Override
    public boolean addVertexAfterVertexIdWithSplit(int vertexNo, float t, int newNo) {
        if (vertexNo < 0) {
            return false;
        }
        for (CubicCurveData curveData : curves) {
            if (curveData.vertexNo == newNo) {
                //已经被添加了
                return true;
            }
        }
        //第一个点的情况
        if (initialPoint.vertexNo == vertexNo) {
            if (curves.size() > 0) {
                CubicCurveData c1 = curves.get(0);
                createAndAddPointByT(0, initialPoint, c1,t,  newNo);
            }
            return true;
        }
        int i = 0;
        for (CubicCurveData curveData : curves) {
            if (curveData.vertexNo == vertexNo) {
                CubicCurveData c1 = curveData;
                CubicCurveData c2 = i + 1 < curves.size() ? curves.get(i + 1) : null;
                if (c2 == null && isClosed()) {
                    // The closing segment is a straight line back to initialPoint.
                    PointF pt = new LineSegment(c1.vertex, initialPoint.vertex).pointAlong(t);
                    // The point on the closing line is appended as a straight entry with no
                    // control points, becoming the new last vertex before the path closes.
                    if (pt != null) {
                        curves.add(new CubicCurveData(pt, newNo));
                        checkIdUnique();
                    }
                    return true;
                }

                createAndAddPointByT(i + 1, c1, c2,t,  newNo);

                return true;
            }
            i++;
        }
        return false;
    }

    @Override
    public CubicCurveData findVeretxById(int vertexNo) {
        if (initialPoint.vertexNo == vertexNo) {
            return initialPoint;
        }

        for (CubicCurveData cd : curves) {
            if (cd.vertexNo == vertexNo) {
                return cd;
            }
        }
        return null;
    }

    /**
     *根据比例t创建一个点加入到曲线中
     */
    public void createAndAddPointByT(int i, CubicCurveData c1, CubicCurveData c2, float t, int insertId) {
        if (c1 == null) {
            AppLogger.error(TAG, "first point is null");
            return;
        }

        if (c2 == null) {
            AppLogger.error(TAG, "second point is null");
            return;
        }

        // A straight segment stays straight: the new point is inserted before c2 with no control
        // points, and c2's own entry is unchanged. Here t is not clamped, and a null point is only
        // logged.
        if (c2.isLine()) {
            LineSegment seg = new LineSegment(c1.vertex,c2.vertex);
            PointF pt = seg.pointAlong(t);

            if (pt == null) {
                AppLogger.error(TAG,"failed to get pt for t:%f", t);
                return;
            }

            CubicCurveData newPoint = new CubicCurveData(pt, insertId);
            //如果不加入，就无法构造出数据来
            curves.add(i, newPoint);
            checkIdUnique();
        }
        else {
            // t is clamped to the range 0 to 1 before the split, so t = 1.4 splits at c2's end.
            if (t < 0) {
                t = 0;
            } else if (t > 1f) {
                t = 1f;
            }

            CubicCurveData[] segments = new CubicCurveData[2];
            BezierSplit split1 = new BezierSplit();
            BezierSplit split2 = new BezierSplit();
            BezierMath.splitCurve(t, c1.getVertex(),
                    c2.getControlPoint1(), c2.getControlPoint2(), c2.getVertex(),
                    split1, split2);

            //分开之后，已有的点c2分为两个片段，前面的点的vertexNo需要重新取
            curves.remove(c2);

            segments[0] = new CubicCurveData(split1.control1, split1.control2, split1.vertex, insertId);
            segments[0].setVertexPoint(split1.vertex);
            segments[1] = new CubicCurveData(split2.control1, split2.control2, split2.vertex, c2.vertexNo);
            segments[1].setVertexPoint(split2.vertex);

            curves.addAll(i, ListUtils.listOf(segments));

            checkIdUnique();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    public List<CubicCurveData> getCurves() {
        return curves;
    }

    public synchronized CubicCurveData getInitialPoint() {
        return initialPoint;
    }

    @Override
    public int getVertexCount() {
        // Counts the start plus one per entry; a null list reports 1.
        return curves == null ?  1 : curves.size() + 1;
    }

    @Override
    public synchronized void interpolateBetween(IShapeData start, IShapeData end, @FloatRange(from = 0.0, to = 1.0) float percentage) {
        CubicShapeData shapeData1 = (CubicShapeData) start;
        CubicShapeData shapeData2 = (CubicShapeData) end;
        if (initialPoint == null) {
            initialPoint = new CubicCurveData(((CubicShapeData) start).initialPoint.vertexNo);
        }
        closed = shapeData1.isClosed() || shapeData2.isClosed();
        // Curves are kept only if their count matches the larger of the two end shapes. Otherwise
        // they are rebuilt, so a reused instance can be animated between shapes of a new size.
        if (!curves.isEmpty() &&
                curves.size() != Math.max(shapeData1.getCurves().size(), shapeData2.getCurves().size())) {
            curves.clear();
        }
        if (curves.isEmpty()) {
            if (percentage == 0f) {
                initialPoint = new CubicCurveData(shapeData1.initialPoint);
                for (int i = 0; i < shapeData1.getCurves().size(); i++) {
                    curves.add(new CubicCurveData(shapeData1.getCurves().get(i)));
                }
                return;
            } else if (percentage == 1f) {
                initialPoint = new CubicCurveData(shapeData2.initialPoint);
                for (int i = 0; i < shapeData2.getCurves().size(); i++) {
                    curves.add(new CubicCurveData(shapeData2.getCurves().get(i)));
                }
                return;
            }

            //如果有最短的情况，那么进行补齐
            if (shapeData1.curves.size() >= shapeData2.curves.size()) {
                for (int i = 0; i < shapeData1.getCurves().size(); i++) {
                    curves.add(new CubicCurveData(shapeData1.getCurves().get(i).vertexNo));
                }
            }
            else {
                for (int i = 0; i < shapeData2.getCurves().size(); i++) {
                    curves.add(new CubicCurveData(shapeData2.getCurves().get(i).vertexNo));
                }
            }
        }

        CubicCurveData v1 = shapeData1.getInitialPoint();
        CubicCurveData v2 = shapeData2.getInitialPoint();

        if (v1 == null || v2 == null) {
            AppLogger.error(TAG, "two curve initpoint is null");
            return;
        }
        // The start vertex is interpolated on each axis with MiscUtils.lerp, and the instance's
        // existing PointF is updated in place.
        initialPoint.getVertex().set(MiscUtils.lerp(v1.getVertex().x, v2.getVertex().x, percentage),
                MiscUtils.lerp(v1.getVertex().y, v2.getVertex().y, percentage));

        //这里构造了一个新的曲线，但是数据是有缺省的
        for (int i = 0; i < curves.size(); i++) {
            CubicCurveData cd3 = curves.get(i);

            CubicCurveData curve1 = null;
            // A matching count pairs entries by index. Otherwise entries are paired by vertexNo,
            // and the search includes the start. An id missing from an open shape, at an index
            // past that shape's length, falls back to the shape's last vertex. Example: start is
            // open with 3 curves and end has 5; entries 3 and 4 then grow out of start's last
            // vertex.
            if (shapeData1.curves.size() == curves.size()) {
                //强制去获取数据
                curve1 = shapeData1.curves.get(i);
            } else {
                curve1 = shapeData1.findVeretxById(cd3.vertexNo);
                if (curve1 == null) {
                    if (shapeData1.curves.size() > 0 && i >= shapeData1.curves.size() && !shapeData1.isClosed()) {
                        curve1 = shapeData1.curves.get(shapeData1.curves.size() - 1);
                    }
                }
            }

            CubicCurveData curve2 = null;
            if (shapeData2.curves.size() == curves.size()) {
                //强制去获取数据
                curve2 = shapeData2.curves.get(i);
            } else {
                curve2 = shapeData2.findVeretxById(cd3.vertexNo);

                if (curve2 == null) {
                    if (shapeData2.curves.size() > 0 && i >= shapeData2.curves.size() && !shapeData2.isClosed()) {
                        curve2 = shapeData2.curves.get(shapeData2.curves.size() - 1);
                    }
                }
            }

            // A side with no match borrows the other side's entry, so both ends are the same and
            // the vertex stays fixed throughout the morph.
            if (curve1 == null) {
                curve1 = curve2;
            } else if (curve2 == null) {
                curve2 = curve1;
            }

            // The entry is skipped and keeps whatever values it already had.
            if (curve1 == null && curve2 == null) {
                AppLogger.error(TAG,"curve1 and curve2 both are the zero ,should never happen,fix me!!");
                continue;
            }

            PointF cp1 = curve1.getControlPoint1();
            PointF cp2 = curve1.getControlPoint2();
            PointF v01 = curve1.getVertex();
            PointF cp1_2 = curve2.getControlPoint1();
            PointF cp2_2 = curve2.getControlPoint2();
            PointF v02 = curve2.getVertex();
            //两边锚点必须同时存在
            if (cp1 != null && cp2 != null) {
                if (cp1_2 == null || cp2_2 == null) {
                    //缺省的部分通过两端锚点手动算出来
                    PointF cp = null;
                    if (i == 0) {
                        cp = v2.getVertex();
                    } else {
                        int ii = i - 1;
                        if (ii < shapeData2.getCurves().size()) {
                            cp = shapeData2.getCurves().get(ii).getVertex();
                        } else if (shapeData2.getCurves().size() > 0) {
                            cp = shapeData2.getCurves().get(shapeData2.getCurves().size() - 1).getVertex();
                        } else {
                            cp = v2.getVertex();
                        }
                    }
                    Pair<PointF, PointF> lineControls = BezierMath.lineControlPoints(cp, v02);
                    cp1_2 = lineControls.first;
                    cp2_2 = lineControls.second;
                }
            } else if (cp1_2 != null && cp2_2 != null) {
                PointF cp = null;
                if (i == 0) {
                    cp = v1.getVertex();
                } else {
                    int ii = i - 1;
                    if (ii < shapeData1.getCurves().size()) {
                        cp = shapeData1.getCurves().get(ii).getVertex();
                    } else if (shapeData1.getCurves().size() > 0) {
                        cp = shapeData1.getCurves().get(shapeData1.getCurves().size() - 1).getVertex();
                    } else {
                        cp = v1.getVertex();
                    }
                }
                Pair<PointF, PointF> lineControls = BezierMath.lineControlPoints(cp, v01);
                cp1 = lineControls.first;
                cp2 = lineControls.second;
            }
            // Controls are interpolated only when both sides have them; if neither side has them,
            // the result is cleared so the segment draws as a line.
            if (cp1 != null && cp2 != null && cp1_2 != null && cp2_2 != null) {
                curves.get(i).setControlPoint1(MiscUtils.lerp(cp1.x, cp1_2.x, percentage),
                        MiscUtils.lerp(cp1.y, cp1_2.y, percentage));
                curves.get(i).setControlPoint2(MiscUtils.lerp(cp2.x, cp2_2.x, percentage),
                        MiscUtils.lerp(cp2.y, cp2_2.y, percentage));
            } else {
                curves.get(i).resetContrlToNull();
            }

            curves.get(i).setVertex(MiscUtils.lerp(v01.x, v02.x, percentage),
                    MiscUtils.lerp(v01.y, v02.y, percentage));
        }
    }

    @Override
    public synchronized void addIntoPath(Path path) {
        getPathFromData(this, path);
    }

    @Override
    public synchronized boolean isNormalized() {
        return normalized;
    }

    @Override
    public synchronized void normalize(int width, int height) {
        if (normalized) {
            return;
        }
        if (initialPoint != null) {
            initialPoint.normalize(width,height);
        }
        for (CubicCurveData cd : curves) {
            cd.normalize(width, height);
        }
        normalized = true;
    }

    @Override
    public synchronized IShapeData clone() {
        return new CubicShapeData(this);
    }

    @Override
    public synchronized IShapeData realize(int width, int height) {
        CubicShapeData realizedShapeData = new CubicShapeData(this);

        realizedShapeData.doRealize(width, height);

        return realizedShapeData;
    }

    /**
     * Only the start vertex is checked. A start above 3 on either axis is treated as not yet
     * normalized, so it is normalized first: (0.4, 0.7) is realized directly, while (120, 40) is
     * normalized and then realized. The flag is cleared at the end because the coordinates are no
     * longer normalized.
     */
    public synchronized void doRealize(int width, int height) {
        //顶点过大说明尚未归一化，先归一化
        if (getInitialPoint().vertex.x > 3 ||
                getInitialPoint().vertex.y > 3) {
            AppLogger.error(TAG, "normal vertex is too large to realize,%s", getInitialPoint());
            setNormalized(false);
            normalize(width, height);
        }

        getInitialPoint().realize(width,height);

        for (CubicCurveData curve : getCurves()) {
            curve.realize(width, height);
        }
        setNormalized(false);
    }



    @Override
    public synchronized boolean ensureIdUnique() {
        Set<Integer> vertexSet = new HashSet<>();
        List<CubicCurveData> noUnique = new ArrayList<>();

        // base starts at the largest number seen, and at least 1. Every duplicate after the first
        // use of a number gets a new number from IdGenerator, after VertexIds sets the base.
        int base = 1;
        if (initialPoint != null) {
            if (!vertexSet.add(initialPoint.vertexNo)) {
                noUnique.add(initialPoint);
            } else {
                base = Math.max(1,initialPoint.vertexNo);
            }
        }

        if (curves != null) {
            for (CubicCurveData vertex : curves) {
                if (!vertexSet.add(vertex.vertexNo)) {
                    //add不成功说明有重复的id
                    noUnique.add(vertex);
                } else {
                    if (vertex.vertexNo > base) {
                        base = vertex.vertexNo;
                    }
                }
            }
        }

        // The base is handed to VertexIds before any new id is drawn, so that new ids can start
        // beyond the largest id already in use.
        VertexIds.setMaxVertexNo(base);
        for (CubicCurveData vertex : noUnique) {
            int v = IdGenerator.nextId();
            vertex.vertexNo = v;
        }

        return noUnique.size() > 0;
    }

    /**
     * 删除顶点,并且修正后一个节点的控制点
     */
    @Override
    public synchronized boolean removeVertex(int vertexNo) {
        //删除最开始点的话，那么需要修改开始点的位置为下一个顶点
        if (vertexNo == initialPoint.vertexNo) {
            if (curves.size() > 0) {
                CubicCurveData cd = curves.remove(0);
                initialPoint = cd;
                return true;
            }
        } else {
            int i = 0;
            for (CubicCurveData curveData : curves) {
                if (curveData.vertexNo == vertexNo) {
                    //如果有下一个点的话，需要重新设置一下点的bezier参数
                    if (i + 1 < curves.size()) {
                        CubicCurveData next = curves.get(i + 1);
                        if (curveData.isLine() || next.isLine()) {
                            next.resetContrlToNull();
                        } else {
                            // prev is the start of the merged segment: the start vertex when
                            // curves[0] is removed, otherwise the entry before the one removed.
                            CubicCurveData prev = i - 1 >= 0 ? curves.get(i - 1) : initialPoint;
                            Pair<PointF, PointF> result = BezierMath.removeControlPoints(prev, curveData, next);
                            if (result != null) {
                                next.setControlPoint1(result.first);
                                next.setControlPoint2(result.second);
                            } else {
                                next.resetContrlToNull();
                            }
                        }
                    }
                    curves.remove(i);
                    return true;
                }
                i++;
            }
        }
        return false;
    }


    @Override
    public synchronized void reset() {
        curves.clear();
        initialPoint = null;
        closed = false;
    }

    @Override
    public synchronized void setClose(boolean closed) {
        this.closed = closed;
    }

    @Override
    public synchronized void setNormalized(boolean normalized) {
        this.normalized = normalized;
    }

    @Override
    public synchronized void setShapeData(IShapeData srcShapeData) {
        final CubicShapeData shapeData = (CubicShapeData) srcShapeData;
        List<CubicCurveData> curves1 = shapeData.getCurves();
        curves.clear();
        for (CubicCurveData cd : curves1) {
            CubicCurveData cd2 = new CubicCurveData(cd);
            curves.add(cd2);
        }
        initialPoint = new CubicCurveData(shapeData.initialPoint);
        closed = shapeData.isClosed();
    }

    @Override
    public synchronized IShapeData create() {
        return new CubicShapeData();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CubicShapeData)) {
            return false;
        }

        CubicShapeData that = (CubicShapeData) o;

        if (closed != that.closed) {
            return false;
        }
        if (normalized != that.normalized) {
            return false;
        }
        if (curves != null ? !curves.equals(that.curves) : that.curves != null) {
            return false;
        }
        return initialPoint != null ? initialPoint.equals(that.initialPoint) : that.initialPoint == null;
    }

    @Override
    public int hashCode() {
        int result = curves != null ? curves.hashCode() : 0;
        result = 31 * result + (initialPoint != null ? initialPoint.hashCode() : 0);
        result = 31 * result + (closed ? 1 : 0);
        result = 31 * result + (normalized ? 1 : 0);
        return result;
    }

    @Override
    public boolean shapeEquals(IShapeData other) {
        if (!(other instanceof CubicShapeData)) {
            return false;
        }

        CubicShapeData cubicShapeData = (CubicShapeData)other;

        if (!Objects.equals(initialPoint, cubicShapeData.initialPoint)) {
            return false;
        }
        if (normalized != cubicShapeData.normalized) {
            return false;
        }
        if (closed != cubicShapeData.closed) {
            return false;
        }

        if (!ListUtils.listsEqual(curves, cubicShapeData.curves)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "ShapeData{" +
                "numCurves=" + curves.size() +
                "closed=" + closed +
                '}';
    }
}
