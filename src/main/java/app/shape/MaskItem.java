/*
 * Holds an editable mask outline as a list of subpaths and turns touch edits into changes of that
 * geometry. Each ShapePath has a start vertex (curve) and a list of segments (curves). A segment's
 * start is the previous entry's vertex, and it is a line when its control points are null,
 * otherwise a cubic. Outlines are built from a stored model by fromContent or interactively
 * through startSubpath, addLine, addCubicTo, prependVertex and closePath, and are written back by
 * createContent. Touches go through pickVertex to a NodeState, which moveNode, updateNode or
 * applyNode then act on. Every structural edit calls refreshShape, which drops the cached Path so
 * ensurePath rebuilds it and its bounds. drawShape refills visibleControls, which pickVertex later
 * tests when nodeNo is 2.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import com.airbnb.lottie.animation.keyframe.AbstractKeyframeContext;
import com.airbnb.lottie.animation.keyframe.KeyframeContext;
import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.CubicCurveData;
import com.airbnb.lottie.persist.CubicShapeData;
import com.airbnb.lottie.persist.MutipleCubicShapeDatas;
import com.airbnb.lottie.value.ScaleXY;
import com.elrirel.data.MySize;
import com.elrirel.natives.NativeMethods;
import com.elrirel.shapes.bezier.FitCurves;

import app.async.Predicate;
import app.geometry2.BezierMath;
import app.geometry2.BezierSplit;
import app.geometry2.LineSegment;
import app.geometry2.PointDistance;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.ListUtils;

import app.geometry.MathUtils;
import app.geometry.MiscUtils;
import layout.ae.persist.IdGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Vertex geometry is kept in local coordinates; getMatrix maps it to the screen, and the inverse
 * matrix maps touches back.
 */
public class MaskItem extends BaseShape implements EditableShape{
    /**
     * Read only by the constructor, so a change affects only instances created afterwards.
     */
    public static int defaultColor2=Color.BLUE;
    /**
     * Shared by all instances; drawShape changes its colour, style and stroke width on every drag
     * marker it draws.
     */
    public static Paint selectedPaint;
    /**
     * Ten density-independent pixels truncated to an int, e.g. density 2.0 gives 20.
     * findCurveIntersection uses it as the largest accepted distance.
     */
    public static int touchTolerance;
    /**
     * Static, so every constructor and every mode-2 draw overwrites it for all instances.
     */
    public static float handleRadius2;
    /**
     * Each entry's segments end at their own vertex and start at the preceding entry's vertex. For
     * the first segment, that is the subpath's start.
     */
    public final List<ShapePath> subpaths = new ArrayList<>();
    public Paint controlPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint anchorPaint2=new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused by buildPreviewPath, which resets it on each call, so callers must not keep the
     * returned Path across calls.
     */
    public Path previewPath=new Path();
    static {
        selectedPaint=new Paint();
        selectedPaint.setColor(Color.RED);
        selectedPaint.setStyle(Paint.Style.FILL);
        touchTolerance= (int) (10*AppUtils.getDensity());
    }
    /**
     * Written by the handle factories in pickVertex, only for the handle that is finally chosen.
     */
    public PointF selectedVertex;
    /**
     * Anchor as a fraction of the bounds. updateNormalizedAnchor computes it once, and this class
     * never clears it.
     */
    public PointF normalizedAnchor;
    /**
     * Non-null only while getPointOnCurve is dragging along a segment; isDraggingCurve and
     * drawShape read it.
     */
    public CubicCurveData draggingCurve;
    /**
     * Cleared and refilled on every drawShape call in mode 2, so pickVertex with nodeNo 2 can only
     * hit handles that were drawn last time.
     */
    public List<CubicCurveData> visibleControls = new ArrayList<>(2);
    public final RectF selectionRect = new RectF();

    /**
     * Starts with the identity matrix. It also resets the shared static handleRadius2 from the
     * current base size.
     */
    public MaskItem(int id, Context context) {
        super(id, MathUtils.identityMatrix,context);
        handleRadius2=MathUtils.getBaseSize()*3;
        controlPaint.setColor(defaultColor2);
        controlPaint.setStyle(Paint.Style.STROKE);
        controlPaint.setAntiAlias(true);

        anchorPaint2.setColor(defaultColor2);
        anchorPaint2.setStrokeWidth(1);
        anchorPaint2.setStyle(Paint.Style.FILL);
        anchorPaint2.setAntiAlias(true);
    }

    /**
     * Realizes the model's shape data at the layer size and replays it through the same builders
     * used for interactive drawing. It records local bounds, then applies matrix, anchor offset,
     * position, scale, rotation, point1 and skew in that order. When the local bounds are under
     * one pixel wide or high, it returns before any placement step, so such a mask keeps only its
     * matrix.
     */
    public static MaskItem fromContent(EntityGroupKey model, Matrix matrix, AbstractKeyframeContext context,Context imgContext,PointF anchorPoint) {
        MaskItem maskItem = new MaskItem(model.index,imgContext);
        MySize layerSize=context.getSize();
        MutipleCubicShapeDatas datas = (MutipleCubicShapeDatas) model.shapeData.realize(layerSize.width,layerSize.height);
        List<CubicShapeData> cubicShapeDatas=datas.getCubicShapeDataList();
        for(CubicShapeData cubicShapeData:cubicShapeDatas){
            // Each CubicShapeData becomes one subpath, and vertexNo values are passed through so
            // node ids match what createContent wrote earlier.
            maskItem.startSubpath(cubicShapeData.getInitialPoint().getVertex(),cubicShapeData.getInitialPoint().vertexNo);
            for (CubicCurveData curveData : cubicShapeData.getCurves()) {
                if (curveData.isLine()) {

                    maskItem.addLine(curveData.getVertex(),curveData.vertexNo);
                } else {
                    maskItem.addCubicTo(curveData.getControlPoint1(),curveData.getControlPoint2(),curveData.getVertex(),curveData.vertexNo);
                }
            }
        }
        // closePath acts only on the last subpath and needs at least two segments there; otherwise
        // it just logs.
        if(model.shapeData.isClosed()){
            maskItem.closePath();
        }
        maskItem.setSelected(model.closed);
        // Taken before applyMatrix; getBounds measures the path before transforming it, so these
        // are local bounds.
        RectF oldBr=maskItem.getBounds();

        maskItem.applyMatrix(matrix);
        // For example, a single vertex gives a 0×0 box, which would make the anchor fraction below
        // meaningless, so position, rotation and skew are not applied.
        if(oldBr.width()<1||oldBr.height()<1){
            AppLogger.error("MaskItem","invalid width or height");
            return maskItem;
        }
        maskItem.applyBounds(oldBr);
        if(model.point3D!=null) {
            PointF pt =context.toPixelPoint(model.point3D.toPointF());
            maskItem.setAnchorOffset(pt);
        }

        // With a position present, model.point2 is converted to pixels and used as the move.
        if(maskItem.getPosition()!=null) {
           PointF pt= context.toPixelPoint(new PointF(model.point2.x,model.point2.y));
            maskItem.moveBy(pt.x,pt.y);
        }

        else if(anchorPoint!=null){
            // The anchor is a fraction of the local box. For example, bounds (10,20,110,220) with
            // anchor (0.5,0.5) give (10+0.5·100, 20+0.5·200) = (60,120).
            PointF position=new PointF(oldBr.left+anchorPoint.x*oldBr.width(),oldBr.top+anchorPoint.y*oldBr.height());
            maskItem.moveBy(position.x,position.y);
        }

        PointF scale=new PointF();

            // Scale is applied only when either factor differs from 1, and it goes through
            // offsetBy.
            if(model.valueCallback.getScaleX()!=1|| model.valueCallback.getScaleY()!=1) {
                scale.set(model.valueCallback.getScaleX(), model.valueCallback.getScaleY());
                maskItem.offsetBy(scale.x,scale.y);
            }


        if(model.angle!=0){
            maskItem.setRotation(model.angle);
        }

        // A point1 of (0,0) is treated as unset and skipped.
        if(model.point1.x!=0||model.point1.y!=0) {
            PointF pt = context.toPixelPoint(new PointF(model.point1.x,model.point1.y));
            maskItem.setPointXY(pt.x, pt.y);
        }

        if(model.skew!=null)
            maskItem.skew=model.skew;



        return maskItem;
    }

    /**
     * Tests whether touch lies on one segment. With either control null, the segment is treated as
     * the straight line start–end, and the result carries only the nearest point. Otherwise
     * BezierMath finds the nearest point on the cubic, and the result is kept only when its
     * distance is under touchTolerance. Returns null when nothing is close enough.
     */
    public static BezierMath.BezierIntersection findCurveIntersection(PointF touch, PointF start, PointF control1, PointF control2, PointF end) {
        if (control1 == null || control2 == null) {
            LineSegment lineSegment = new LineSegment(start, end);
            PointF nearestPoint = lineSegment.nearestPointOnLine(touch.x, touch.y, touchTolerance);
            if (nearestPoint != null) {
                BezierMath.BezierIntersection intersection2 = new BezierMath.BezierIntersection();
                intersection2.point = nearestPoint;
                return intersection2;
            }
        } else {
            BezierMath.BezierIntersection intersection = BezierMath.findIntersection(touch, start, end, control1, control2);
            if (intersection.distance < touchTolerance) {
                return intersection;
            }
        }
        return null;
    }

    /**
     * The hit box is a square whose half-size is divided by matrix scale times zoom, so it stays
     * the same size on screen. For example, base 3, scale 2 and zoom 1.5 give 3·10/3 = 10 local
     * units. It returns the vertex object itself so callers can compare by identity.
     */
    public PointF hitVertex(PointF vertex, float x, float y) {
        float sx=MathUtils.getMatrixScale(matrix);
        float s=sx*zoom;
        largeHandleSize=MathUtils.getBaseSize()*10/s;

        RectF rct=new RectF(vertex.x-largeHandleSize,vertex.y-largeHandleSize,vertex.x+largeHandleSize,vertex.y+largeHandleSize);
        if(rct.contains(x,y))
            return vertex;
        return null;
    }

    /**
     * Returns the last segment of the last subpath, or that subpath's start when it has no
     * segments. With several subpaths it logs an error but still uses the last one.
     */
    @Override
    public CubicCurveData getCurveData(){
        if(subpaths.size()>0) {
            if(subpaths.size()>1)
                AppLogger.error("MaskItem", "cubicitems > 1 for gettaile");
            ShapePath shapePath = subpaths.get(subpaths.size() - 1);
            if (shapePath.curves.size() > 0)
                return shapePath.curves.get(shapePath.curves.size() - 1);
            else
                return shapePath.curve;
        }
        return  null;
    }

    /**
     * A geometric test independent of the closed flag: the last segment must end where the start
     * vertex is, by isSamePoint. One segment or none never counts, since a closed loop needs at
     * least two.
     */
    public boolean isSubpathClosed(ShapePath path){
        if (path.curves.size() <= 1) {
            return false;
        }
        return isSamePoint(path.curves.get(path.curves.size() - 1).getVertex(), path.curve.getVertex());
    }

    /**
     * ensurePath fills bounds only when it rebuilds the Path, and it does so before the matrix
     * transform, so these bounds are local.
     */
    @Override
    public RectF getBounds() {
        ensurePath();
        return bounds;
    }

    public boolean isDraggingCurve(){
        // Note,need to set it to null to indicate no dragging this curve.
        return draggingCurve!=null;
    }
    /**
     * Maps the screen point into local space and hands it to applyNode, which moves only an active
     * control handle. A vertex state leaves the geometry alone here, because vertices are moved by
     * updateNode. duplicateVertex receives the screen point only when a handle was moved.
     */
    @Override
    public void moveNode(PointF duplicateVertex, float x, float y, NodeState state, boolean snap) {
        if(state==null||state.curveData==null)
            return;
        updateNormalizedAnchor();
        Matrix inverse = getInverseMatrix();
        PointF localPoint = new PointF(x, y);
        MiscUtils.mapPoint(localPoint, inverse);
        applyNode(state, snap, localPoint.x, localPoint.y);
        if(state.isControlPoint1Active()){
            duplicateVertex.set(x,y);

        }
        else  if(state.isControlPoint2Active()){
            duplicateVertex.set(x,y);
        }
    }

    /**
     * Uses a fresh id from IdGenerator; the id overload lets fromContent keep stored ids.
     */
    public CubicCurveData addLine(PointF vertex) {
        return addLine(vertex, IdGenerator.nextId());
    }

    /**
     * With no subpath yet, the point starts one instead of becoming a segment. Otherwise it
     * appends a line segment to the last subpath and refreshes the shape.
     */
    public CubicCurveData addLine(PointF vertex,int id) {

        if (subpaths.size() < 1) {
            return startSubpath(vertex);
        } else {

            moveTo(vertex);
            CubicCurveData curveData = new CubicCurveData(id);
            // Snap second point to a nearby vertex for alignment
            vertex = snapToVertex(vertex);
            // snapToVertex returns an existing vertex object when one is within isSamePoint range,
            // so the new end lands exactly on it.
            curveData.setVertexPoint(vertex);
            CubicCurveData preData =null;
            // Avoid adding duplicate vertex
            if (subpaths.size() >= 1) {
                ShapePath shapePath = subpaths.get(subpaths.size() - 1);
                if (shapePath.curves.size() >= 1) {
                    preData = shapePath.curves.get(shapePath.curves.size() - 1);
                    // Only the last segment is compared, so a repeated tap on the same spot
                    // returns that segment instead of adding a zero-length line.
                    if (isSamePoint(preData.vertex, curveData.vertex)) {
                        return preData;
                    }

                }

            }


            // New segments always go to the last subpath; earlier subpaths are only reachable
            // through the edit methods.
            ShapePath shapePath = subpaths.get(subpaths.size() - 1);
            shapePath.curves.add(curveData);
            refreshShape();
            return curveData;

        }
    }


    /**
     * Uses a fresh id for the start vertex.
     */
    public CubicCurveData startSubpath(PointF pt) {
        return startSubpath(pt, IdGenerator.nextId());
    }

    /**
     * Always opens a new subpath, even when others exist, and returns its start data. The start
     * point is snapped to any existing vertex first.
     */
    public CubicCurveData startSubpath(PointF pt,int id) {
        moveTo(pt);
        ShapePath shapePath = new ShapePath();
        shapePath.curve = new CubicCurveData(snapToVertex(pt),id);
        subpaths.add(shapePath);

        refreshShape();
        return shapePath.curve;
    }

    /**
     * Undoes closing by removing the final segment of the last subpath, which closePath appends
     * when the end differed from the start, and then clearing the flag. When not closed, it only
     * logs.
     */
    @Override
    public void reset() {
        if(closed) {
            ShapePath shapePath = subpaths.get(subpaths.size() - 1);
            if (shapePath.curves.size() > 0) {
                shapePath.curves.remove(shapePath.curves.size() - 1);
                refreshShape();
            }
            setClosed(false);
        }
        else{
            AppLogger.error("MaskItem","shape is open already");
        }
    }



    /**
     * Finds by identity the segment after curveData within one subpath. After the last segment it
     * wraps to the first only while the shape is closed. Returns null for the last segment of an
     * open path, for a subpath start, or when the segment is absent.
     */
    public CubicCurveData findNextCurve(ShapePath subpath, CubicCurveData curveData){
        boolean start=false;
        for(CubicCurveData cubicCurveData:subpath.curves){
            if(cubicCurveData==curveData) {
                start = true;
            }
            else if(start) {
                return cubicCurveData;
            }
        }
        // start is set only when curveData was the last segment, since every earlier match
        // returned inside the loop.
        if(start){
            if(closed&&subpath.curves.size()>0){
                return subpath.curves.get(0);
            }
        }

        return null;
    }

    /**
     * Returns the entry whose vertex begins curveData. For the first segment, that is the last
     * segment when closed (which ends on the start), otherwise the start vertex data. Returns null
     * when curveData is not among the segments.
     */
    public CubicCurveData findPreviousCurve(ShapePath subpath, CubicCurveData curveData){
        CubicCurveData preCurveData;
        if(closed&&subpath.curves.size()>0)
            preCurveData= subpath.curves.get(subpath.curves.size()-1);
        else
            preCurveData=subpath.curve;

       for(CubicCurveData cubicCurveData:subpath.curves){
            if(cubicCurveData==curveData){
                if(preCurveData!=null) {
                    return preCurveData;
                }
                else if(isClosed()){
                    return subpath.curves.get(subpath.curves.size()-1);
                }
            }
            preCurveData = cubicCurveData;
        }
        return null;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isClosed() {
        return super.isClosed();
    }

    /**
     * Only stores the flag; it neither adds a closing segment nor refreshes the cached Path.
     */
    public boolean setClosed(boolean closed) {
        this.closed = closed;
        return true;
    }

    /**
     * Find all vertex near the point.
     * Remove the vertex from the shape.
     * @param point The touch point to test for intersection.
     * @return List of CubicCurveData whose end vertex is removed from the shape.
     */
    @Override
    public List<Pair<CubicCurveData,Integer>> findCurvesNear(final PointF point) {
        // The anchor fraction is captured before any vertex is removed, while bounds still reflect
        // the old shape.
        updateNormalizedAnchor();
        moveTo(point);
        final List<Pair<CubicCurveData,Integer>> result=new ArrayList<>();
        for(int i=0;i<subpaths.size();i++){
            final ShapePath path=subpaths.get(i);
            // When the start vertex is hit, the first segment is promoted to be the new start, and
            // its controls are dropped with it. The start has no predecessor, so its pair carries
            // 0.
            if(isSamePoint(path.curve.getVertex(),point)){
                if(path.curves.size()>0){
                    CubicCurveData data=path.curve;
                    CubicCurveData preData= findPreviousById(data.vertexNo);
                    int vertexId=0;
                    if(preData!=null) {
                        vertexId = preData.vertexNo;
                    }
                    result.add(new Pair<>(data,vertexId));
                    path.curve=path.curves.get(0);
                    path.curves.remove(0);
                }
            }
            // Every segment ending at the point is removed. Each result pair holds the removed
            // data and the vertexNo of the entry before it, so a caller can reinsert it.
            ListUtils.removeIf(path.curves, new Predicate<Boolean, CubicCurveData>() {
                @Override
                public Boolean Func1(CubicCurveData curve) {
                    if(isSamePoint(curve.getVertex(),point)) {
                        CubicCurveData preData= findPreviousById(curve.vertexNo);
                        int vertexId=0;
                        if(preData!=null)
                            vertexId=preData.vertexNo;
                        result.add(new Pair<CubicCurveData, Integer>(curve,vertexId));
                        return true;
                    }
                    return false;
                }
            });

        }
        // getVertexCount counts segments while closed. For example, a closed triangle of 3
        // segments losing one leaves 2, which can no longer enclose an area, so the shape reopens.
        if(closed&&getVertexCount()<3){
            closed=false;
        }

        refreshShape();
        return  result;
    }


    /**
     * Moves every vertex at data's position to (x,y) and shifts the adjacent handles by the same
     * delta so the curve shape around the vertex is kept. The delta is taken before any change
     * because data's own vertex is among those moved. For example, moving (10,10) to (15,12) gives
     * a delta of (5,2), so a control2 at (8,4) becomes (13,6). The outgoing control1 comes from
     * copyCurve, the segment after.
     */
    @Override
    public void setCurveData(CubicCurveData data,float x,float y){
        float deltaX=x-data.getVertex().x;
        float deltaY=y-data.getVertex().y;
        for(ShapePath shapePath:subpaths){
            if(isSamePoint(shapePath.curve.getVertex(),data.getVertex()))
                shapePath.curve.getVertex().set(x,y);
            for(CubicCurveData item:shapePath.curves){
                if(isSamePoint(item.getVertex(),data.getVertex())) {
                    item.setVertex(x, y);
                    if(!item.isLine()){
                        PointF pt=item.getControlPoint2();
                        item.setControlPoint2(pt.x+deltaX,pt.y+deltaY);
                    }
                   CubicCurveData next =copyCurve(item);
                    if(next!=null&&!next.isLine()){
                        PointF pt=next.getControlPoint1();
                        next.setControlPoint1(pt.x+deltaX,pt.y+deltaY);
                    }
                }

            }

        }
        refreshShape();
    }

    /**
     * A selected shape with a negative nodeNo uses the base class. Otherwise it searches from the
     * last subpath backwards for the vertexNo. If no id matches, it falls back to the last vertex
     * of the last subpath. The point is a local-space copy, and setOrigin receives it.
     */
    @Override
    public NodeState getNode(int nodeNo) {
        if(selected&&nodeNo<0)
            return super.getNode(nodeNo);
        NodeState nodeState=new NodeState();
        nodeState.shape=this;
        if(nodeNo>=0) {
            // The inner break leaves only the segment loop; the point check in the loop condition
            // ends the outer one.
            for (int i = subpaths.size() - 1; i >= 0 && nodeState.point == null; i--) {
                ShapePath path = subpaths.get(i);
                if (path.curve.vertexNo == nodeNo) {
                    nodeState.point = new PointF(path.curve.getVertex().x, path.curve.getVertex().y);
                    nodeState.curveData = path.curve;
                    nodeState.setStateIdle();
                    break;
                } else {
                    for (CubicCurveData cubicCurveData : path.curves) {
                        if (cubicCurveData.vertexNo == nodeNo) {

                            nodeState.point = new PointF(cubicCurveData.getVertex().x,cubicCurveData.getVertex().y);
                            nodeState.curveData=cubicCurveData;
                            nodeState.setStateIdle();
                            break;
                        }
                    }
                }

            }
        }
        if(nodeState.point==null) {
            if (subpaths.size() > 0) {
                ShapePath shapePath = subpaths.get(subpaths.size() - 1);
                if (shapePath.curves.size() > 0) {
                    nodeState.point = new PointF(shapePath.curves.get(shapePath.curves.size() - 1).getVertex().x, shapePath.curves.get(shapePath.curves.size() - 1).getVertex().y);
                    nodeState.curveData=shapePath.curves.get(shapePath.curves.size() - 1);
                } else {
                    nodeState.point = new PointF(shapePath.curve.getVertex().x, shapePath.curve.getVertex().y);
                    nodeState.curveData=shapePath.curve;
                }
                nodeState.setStateIdle();
            }
        }
        if(nodeState.point!=null)
            setOrigin(nodeState.point);
        return nodeState;
    }

    /**
     * Returns the entry whose vertex starts curve, by identity. It is null for a subpath start,
     * which has no predecessor, and when curve is absent. Unlike findPreviousCurve, it never
     * wraps.
     */
    @Override
    public CubicCurveData transformCurve(CubicCurveData curve) {
        for(ShapePath shapePath:subpaths){
            CubicCurveData preData=shapePath.curve;
            if(preData==curve)
                return null;
            for(CubicCurveData data:shapePath.curves){
                if(data==curve){
                    return preData;
                }
                preData=data;
            }

        }
        return null;
    }

    /**
     * Returns the live list, so callers that change it bypass refreshShape.
     */
    @Override
    public List<ShapePath> getVertices() {
        return this.subpaths;
    }

    /**
     * With drag set, it records t and the segment, then resolves the point with getPointAt and
     * stores it in draggingPoint for drawShape. When drag is off or no point is found,
     * draggingCurve is cleared so isDraggingCurve reports false.
     */
    @Override
    public PointF getPointOnCurve(float t, CubicCurveData curve, boolean drag) {

        if(drag){
            splitT=t;
            draggingCurve=curve;
            PointF pt=getPointAt(curve,t);
            if(pt!=null){
                draggingPoint.set(pt);
                moveTo(draggingPoint);
                return pt;
            }
            else{
                draggingCurve=null;
            }
        }
        else{
            draggingCurve=null;
        }
        return null;
    }


    public PointF transformDelta(Matrix inverse1, Matrix inverse2) {
        return Layer.originShift(inverse1,inverse2);
    }

    /**
     * Returns the start of the last subpath, logging when more than one subpath exists.
     */
    @Override
    public CubicCurveData getFirst() {
        if(subpaths.size()>0) {
            if(subpaths.size()>1)
            AppLogger.error("MaskItem", "cubicitems > 1 for getfirst");
            return subpaths.get(subpaths.size() - 1).curve;
        }
        return null;
    }

    /**
     * In a closed subpath the last segment ends on the start, so only segments count. For example,
     * a closed square has 4 segments and 4 vertices, while an open path with 3 segments has 4
     * vertices.
     */
    @Override
    public int getVertexCount() {
        int count=0;
        for(ShapePath shapePath:subpaths){
            count+=isClosed()?shapePath.curves.size():shapePath.curves.size()+1;
        }
        return count;
    }


    /**
     * The new point becomes the subpath start, and the old start data is moved to the front of the
     * segment list, keeping its vertexNo. It then acts as the first segment, running from the new
     * start to the old one.
     */
    public CubicCurveData prependVertex(float x, float y) {
       final PointF vertex = new PointF(x, y);
        if(subpaths.size()<1) {
            return startSubpath(vertex);
        }
        else{

            ShapePath shapePath=subpaths.get(subpaths.size()-1);
            moveTo(vertex);
            CubicCurveData firstControl = shapePath.curve;
            shapePath.curve = new CubicCurveData(snapToVertex(vertex),IdGenerator.nextId());
            shapePath.curves.add(0,firstControl);
            refreshShape();
            return shapePath.curve;
        }

    }

    /**
     * Uses a fresh id from IdGenerator.
     */
    public CubicCurveData addCubicTo(PointF control1, PointF control2, PointF vertex) {

       return addCubicTo(control1, control2, vertex,IdGenerator.nextId());
    }

    /**
     * Appends a cubic to the last subpath. Only the end vertex is snapped; the controls are stored
     * as given. Unlike addLine, it returns null instead of starting a subpath when none exists.
     */
    public CubicCurveData addCubicTo(PointF control1, PointF control2, PointF vertex,int id) {
        moveTo(vertex);
        moveTo(control1);
        moveTo(control2);
        vertex=snapToVertex(vertex);
        CubicCurveData curveData=new CubicCurveData(id);
        curveData.setVertexPoint(vertex);
        curveData.setControlPoint1(control1);
        curveData.setControlPoint2(control2);
        CubicCurveData preData=null;
        // The duplicate check below matches addLine: an end equal to the previous segment's end
        // returns that segment unchanged.
        if (subpaths.size() < 1) {
            return  null;
        }
        else{
            ShapePath shapePath=subpaths.get(subpaths.size()-1);
            if (subpaths.size() >= 1) {
                ShapePath shapePath2 = subpaths.get(subpaths.size() - 1);
                if (shapePath2.curves.size() >= 1) {
                    preData = shapePath2.curves.get(shapePath2.curves.size() - 1);
                    if (isSamePoint(preData.vertex, curveData.vertex)) {
                        return preData;
                    }

                }

            }
            shapePath.curves.add(curveData);
        }
        refreshShape();
        return curveData;
    }

    /**
     * Passes the point on unmapped, so x and y must already be local coordinates.
     */
    public void moveControlPoint(NodeState nodeState, boolean snap, float x, float y) {
        applyNode(nodeState, snap, x, y);
    }

    /**
     * Moves the active control point of the node to (x, y) in local coordinates.
     * When snap is set, the neighbouring handle is mirrored while both handles are nearly collinear.
     */
    public void applyNode(NodeState nodeState, boolean snap, float x, float y) {
        // Control point 1 is the handle at this segment's start vertex, whose opposite handle is
        // the previous entry's control 2. Control point 2 sits at this segment's end vertex, and
        // its partner is the next segment's control 1.
        boolean control1Active=nodeState.isControlPoint1Active();
        ShapePath path=null;
        if(control1Active){
            if(snap){
                // The neighbour is only looked up when snapping, so without snap only the dragged
                // handle moves. findSubpath searches segments only, so start data never finds a
                // path.
                path=findSubpath(nodeState.curveData);
            }
            if(path!=null){
                // The previous entry's vertex is the vertex shared by both handles.
                CubicCurveData preData=findPreviousCurve(path,nodeState.curveData);
                if(preData!=null){
                    PointF control2=preData.getControlPoint2();
                    // The angle test uses the handle positions before this move. The native result
                    // times 57.29577951308232 (180/π) gives degrees, and the handles count as
                    // opposite when that is within 10° of 180. For example, 175° gives |180−175| =
                    // 5, so the partner is recomputed; at 160° it is left alone.
                    if(control2!=null&&Math.abs(180.0F
                            -Math.abs((float)(NativeMethods.vectorCrossDegree(control2.x-preData.getVertex().x,
                            control2.y-preData.getVertex().y,nodeState.curveData.getControlPoint1().x-preData.getVertex().x,
                            nodeState.curveData.getControlPoint1().y-preData.getVertex().y)*57.29577951308232)))<10.0F){
                        // The partner keeps its current length from the vertex and is repositioned
                        // from the new point through the native helper.
                        float distance=LineSegment.distance(preData.getVertex(),control2);
                        float[] mirrored=NativeMethods.lineSymmetryPointWithDistance(new float[]{x,y},
                                NativeMethods.pointFToArray(preData.getVertex()),distance);
                        preData.setControlPoint2(mirrored[0],mirrored[1]);
                    }
                }
            }
            // The dragged handle is set after the partner, so the angle test above saw its old
            // position.
            nodeState.curveData.setControlPoint1(x,y);
            refreshShape();
            return;
        }
        // Same as the control 1 case, but the partner is found after this segment's end vertex and
        // wraps to the first segment when closed.
        if(nodeState.isControlPoint2Active()){
            if(snap){
                path=findSubpath(nodeState.curveData);
            }
            if(path!=null){
                // The partner handle is recomputed from the new point and the vertex with
                // LineSegment.translate, at the partner's old distance.
                CubicCurveData nextData=findNextCurve(path,nodeState.curveData);
                if(nextData!=null){
                    PointF control1=nextData.getControlPoint1();
                    if(control1!=null&&Math.abs(180.0F
                            -Math.abs((float)(NativeMethods.vectorCrossDegree(control1.x-nodeState.curveData.getVertex().x,
                            control1.y-nodeState.curveData.getVertex().y,nodeState.curveData.getControlPoint2().x-nodeState.curveData.getVertex().x,
                            nodeState.curveData.getControlPoint2().y-nodeState.curveData.getVertex().y)*57.29577951308232)))<10.0F){
                        float distance=LineSegment.distance(nodeState.curveData.getVertex(),control1);
                        PointF mirrored=new LineSegment(new PointF(x,y),nodeState.curveData.getVertex()).translate(nodeState.curveData.getVertex(),distance);
                        nextData.setControlPoint1(mirrored.x,mirrored.y);
                    }
                }
            }
            nodeState.curveData.setControlPoint2(x,y);
            refreshShape();
        }
    }

    /**
     * Rebuilds the cached geometry without changing any vertex.
     */
    @Override
    public void invalidate(){
        refreshShape();
    }



    /**
     * Returns the segment that leaves data's vertex. For a subpath start this is the first
     * segment; for a segment it is the next one, wrapping to the first only when closed.
     * setCurveData and drawShape use it to reach the outgoing handle.
     */
    @Override
    public CubicCurveData copyCurve(CubicCurveData data){
        boolean start=false;
        for(ShapePath path:subpaths){
            if(data==path.curve){//find vertex from curve
                if(path.curves.size()>0){//get the next link-curve
                        return path.curves.get(0);
                }
                return null;
            }
            for(CubicCurveData cubicCurveData:path.curves){
                if(cubicCurveData==data){
                    start=true;
                }
                else if(start){//find this curve,return next curve
                    return cubicCurveData;
                }
            }
            // start set here means data was this subpath's last segment, so the search stops
            // instead of scanning other subpaths.
            if(start){//this curve is last of the subpath
                if(isClosed()&&path.curves.size()>0){
                    return path.curves.get(0);
                }
                break;
            }
        }
        return null;
    }

    /**
     * Matches by identity against segments only; a subpath start yields null.
     */
    public ShapePath findSubpath(CubicCurveData curveData){
        for(ShapePath path:subpaths){
            for(CubicCurveData cubicCurveData:path.curves){
                if(cubicCurveData==curveData){
                    return path;
                }

            }

        }
        return null;
    }

    /**
     * Inserts a vertex at point on curveData and returns the first of the two resulting segments.
     * The second half keeps the old vertexNo so node ids for the old end stay valid, while the new
     * vertex gets a fresh id. Returns null for a subpath start or any data not in a segment list.
     */
    @Override
    public CubicCurveData splitCurve(float t, PointF point, CubicCurveData curveData){
        PointF splitPoint=new PointF(point.x,point.y);
        moveTo(splitPoint);

        // Read before any change, since the branch chosen depends on the original segment type.
        boolean line=curveData.isLine();
        int vertexIndex=-1;
        int preIndex=-1;
        ShapePath path=null;
        for(int i=0;i<subpaths.size();i++){
            path=subpaths.get(i);
            int j=0;
            for(CubicCurveData cubicCurveData:path.curves){
                if(curveData==cubicCurveData) {
                    vertexIndex = j;
                    preIndex=j-1;
                    break;
                }
                j++;
            }
            if(vertexIndex>=0)
                break;

        }
        // A subpath start has no index in any segment list, so it ends here.
        if(vertexIndex<0){
            AppLogger.error("MaskItem","Not found cubic curve,should not happen");
            return null;
        }

        // A line is replaced by two lines: old start to split point, then split point to the old
        // end. The second is a new object carrying the old id rather than the removed one.
        if(line){//create a new vertex point
            CubicCurveData[] dataList=new CubicCurveData[2];
            CubicCurveData data = path.curves.remove(vertexIndex);// remove the vertex on index
            CubicCurveData data1=new CubicCurveData(IdGenerator.nextId());
            dataList[0]=data1;
            data1.setVertexPoint(splitPoint);
            CubicCurveData data2=new CubicCurveData(data.vertexNo);
            dataList[1]=data2;
            data2.setVertexPoint(data.getVertex());
            path.curves.addAll(vertexIndex,ListUtils.toList(dataList));
            refreshShape();
           return data1;
        }


        PointF startVertex;
        // The split needs the segment's start: the previous segment's end, or the subpath start
        // when the index is 0.
        if(preIndex>=0){
            startVertex= path.curves.get(preIndex).getVertex();
        }
        else{//this is the first cubic curve
            startVertex=path.curve.getVertex();
        }

        if(curveData.isLine()){
            PointF [] mctls=new PointF[3];
            mctls[0]=startVertex;
            mctls[1]=splitPoint;
            mctls[2]= curveData.getVertex();
            Pair<PointF[], PointF[]> pair = BezierMath.smoothControlPoints(mctls);
            curveData.setControlPoint2(pair.first[1]);
            curveData.setControlPoint1(pair.second[1]);
            CubicCurveData data = new CubicCurveData(pair.first[0], pair.second[0], mctls[1],IdGenerator.nextId());

            data.setVertexPoint(splitPoint);

            path.curves.add(vertexIndex, data);
            refreshShape();
            return data;
        }else{

            // t is the curve parameter; outside [0,1] it would describe a point beyond the
            // segment, so nothing is changed.
            if(t<0||t>1) {
                AppLogger.error("MaskItem","tsplit:%f < 0 or > 1,",t);
                return null;
            }

            CubicCurveData[] dataList=new CubicCurveData[2];
            BezierSplit bd1 = new BezierSplit();
            BezierSplit bd2 = new BezierSplit();
            // bd1 receives start→split and bd2 receives split→end, each with its own pair of
            // controls.
            BezierMath.splitCurve(t,startVertex,curveData.getControlPoint1(),curveData.getControlPoint2(),curveData.getVertex(),bd1,bd2);
            CubicCurveData data = path.curves.remove(vertexIndex);
            CubicCurveData data1 = new CubicCurveData(bd1.control1,bd1.control2,bd1.vertex,IdGenerator.nextId());
            dataList[0]=data1;
            data1.setVertexPoint(snapToVertex(bd1.vertex));
            // Both new vertices are snapped, so a split landing on an existing vertex reuses that
            // position.
            CubicCurveData data2 = new CubicCurveData(bd2.control1,bd2.control2,bd2.vertex,data.vertexNo);
            dataList[1]=data2;
            data2.setVertexPoint(snapToVertex(bd2.vertex));
            path.curves.addAll(vertexIndex,ListUtils.toList(dataList));
            refreshShape();
            return data1;
        }



    }

    /**
     * Searches from the last subpath backwards, so when vertices of several subpaths coincide, the
     * newest one's object is returned. It compares each start and then each segment end with
     * isSamePoint. When nothing matches, it returns a new copy so the caller's point is not
     * shared.
     */
    public PointF snapToVertex(PointF pt){
        if(subpaths.size()>0) {
            for (int i = subpaths.size() - 1; i >= 0; i--) {
                ShapePath shapePath = subpaths.get(i);
                if (isSamePoint(pt, shapePath.curve.getVertex()))
                    return shapePath.curve.getVertex();
                for (CubicCurveData data : shapePath.curves) {
                    if (isSamePoint(data.getVertex(), pt))
                        return data.getVertex();
                }
            }
        }
        return new PointF(pt.x,pt.y);

    }

    /**
     * Like findPreviousCurve but over all subpaths: returns the entry before curveData, wrapping
     * to the last segment when closed. drawShape uses it to find the partner handle of an active
     * control 1.
     */
    @Override
    public CubicCurveData flipCurve(CubicCurveData curveData){
        for(ShapePath shapePath:subpaths){
            if(shapePath.curves.size()<=0)
                continue;
            CubicCurveData preData;
            if(closed){
                preData=shapePath.curves.get(shapePath.curves.size()-1);
            }
            else
                preData=shapePath.curve;
            for(CubicCurveData data:shapePath.curves){
                if(data==curveData)
                    return preData;
                preData=data;
            }
        }
        return null;
    }

    /**
     * Looks up by vertexNo instead of identity. Returns the entry before the matching vertex, or
     * null when the id is a subpath start or unknown. The first subpath containing the id wins.
     */
    public CubicCurveData findPreviousById(int vertexNo){

        for(ShapePath shapePath:subpaths){
            CubicCurveData preData=shapePath.curve;
            if(preData.vertexNo==vertexNo){
                return null;
            }
            for(CubicCurveData data1:shapePath.curves){
                if(data1.vertexNo==vertexNo)
                    return preData;
                preData=data1;
            }
        }
        return null;
    }

    /**
     * Always true, so callers treat this shape as having editable curves.
     */
    @Override
    public boolean isCurved() {
        return true;
    }

    /**
     * Gathers the distinct vertex positions in path order. contains uses PointF value equality, so
     * coincident points, such as a closing segment's end on its start, appear once.
     */
    public List<PointF> getAllVertices(){
        List<PointF> vertices=new ArrayList<>();
        for(ShapePath shapePath:subpaths) {
            if(!vertices.contains(shapePath.curve.getVertex()))
                vertices.add(shapePath.curve.getVertex());
            for (CubicCurveData data : shapePath.curves) {
                if(!shapePath.curve.equals(data.getVertex())&&!vertices.contains(data.getVertex()))
                {
                    vertices.add(data.getVertex());
                }
            }
        }
        return vertices;
    }

    /**
     * Moves every vertex matching the node to (sx, sy) mapped into local coordinates.
     * @param pt Set to (sx, sy) when a vertex was moved.
     * @param sx The new position x.
     * @param sy The new position y.
     */
    @Override
    public void updateNode(PointF pt, float sx, float sy, NodeState nodeState) {
        // The anchor fraction is captured before the vertices move.
        updateNormalizedAnchor();
        Matrix inverse = getInverseMatrix();
        PointF newpt = new PointF(sx, sy);
        MiscUtils.mapPoint(newpt, inverse);
        CubicCurveData data=nodeState.curveData;
        // The vertex to match is the node's data vertex or, without data, pt mapped into local
        // space.
        PointF vertex=(data!=null)?data.getVertex():toLocalPoint(pt);
        boolean move = false;
        for(ShapePath path:subpaths) {

            // Every vertex coinciding with the node moves together, which keeps a closed loop's
            // last vertex on its start. Control handles stay where they are, unlike in
            // setCurveData.
            if (isSamePoint(path.curve.getVertex(), vertex)) {
                path.curve.getVertex().set(newpt.x,newpt.y);
                move = true;
            }
            for (CubicCurveData curveData : path.curves) {
                if (isSamePoint(curveData.getVertex(),vertex)) {
                    curveData.setVertex(newpt.x, newpt.y);
                    move = true;
                }
            }
        }
        refreshShape();
        // pt is updated only when something moved, so the caller can tell a missed node from a
        // moved one.
        if (move) {
            pt.set(sx, sy);
        }

    }

    /**
     * Returns one point per subpath, skipping repeats by value. For an open subpath it is the
     * start; for a closed one it is the last segment's end, drawn in place of the start.
     * refreshShape uses the first entry as the anchor when only one vertex exists.
     */
    public List<PointF> getAnchorVertices(){
        List<PointF> vertices=new ArrayList<>();
        for(ShapePath shapePath:subpaths) {
            if(!vertices.contains(shapePath.curve.getVertex()))
            {
                // Depends on isSubpathClosed, so this is geometric closure rather than the closed
                // flag.
                if(!isSubpathClosed(shapePath)){
                    vertices.add(shapePath.curve.getVertex());
                }
                else{
                    vertices.add(shapePath.curves.get(shapePath.curves.size()-1).getVertex());
                }

            }
        }
        return vertices;
    }

    /**
     * Builds the model for storage. With every false, the shape data stays null and only placement
     * is written, such as position, scale, offset, rotation and skew.
     */
    @Override
    public EntityGroupKey createContent(KeyframeContext context,boolean every) {
        MutipleCubicShapeDatas shapeDatas = null;
        MySize layerSize=context.getSize();
        float width=layerSize.width;
        float height=layerSize.height;
        // Each segment is copied before normalising, so the live subpaths keep their pixel
        // coordinates.
        if(every) {
            shapeDatas = new MutipleCubicShapeDatas();
            for (int i = 0; i < subpaths.size(); i++) {
                CubicShapeData cubicShapeData = new CubicShapeData();

                ShapePath shapePath = subpaths.get(i);
                cubicShapeData.setInitialPoint(new PointF(shapePath.curve.getVertex().x, shapePath.curve.getVertex().y), shapePath.curve.vertexNo);
                for (CubicCurveData curveData : shapePath.curves) {
                    cubicShapeData.addCubicCurveData(new CubicCurveData(curveData));
                }

                // The layer size is truncated to ints before normalising.
                cubicShapeData.normalize((int) width, (int) height);

                shapeDatas.addShapeData(cubicShapeData);
            }
            // One closed flag covers the whole group, as fromContent reads it back.
            shapeDatas.setClose(closed);
            shapeDatas.setNormalized(true);
        }
        PointF pt=context.normalizePoint(new PointF(getPosition().x, getPosition().y));
        PointF scale=new PointF(1,1);
        scale.set(this.scale.getScaleX(), this.scale.getScaleY());
        ScaleXY scaleValue=new ScaleXY(scale.x,scale.y);
        PointF offset=context.normalizePoint(new PointF(position.x, position.y));
        EntityGroupKey model=new EntityGroupKey(id,shapeDatas,scaleValue,offset,pt,rotation,skew);
        model.anchor=new PointF(getPosition().x,getPosition().y);
        return  model;
    }

    /**
     * The returned Path is already transformed by getMatrix, so it is drawn outside the canvas
     * matrix in drawShape.
     */
    public Path getShapePath() {
        ensurePath();
        return path;
    }

    /**
     * Toggles the segment that ends at vertex nodeNo between line and cubic. It returns false when
     * the shape has at most one vertex or the id is not found. For a subpath start, only a closed
     * subpath is handled, by using its closing segment; an open start is rejected.
     */
    @Override
    public boolean hasVertex(int nodeNo) {
        if(getVertexCount()<=1) {
            return false;
        }
        int vertexIndex=-1;
        int preIndex=-1;
        CubicCurveData curve=null;
        ShapePath path=null;
        for(int i=0;i<subpaths.size();i++){
            path=subpaths.get(i);
            // For a closed subpath the start shares its position with the last segment's end, so
            // that segment is the one toggled.
            if(path.curve.vertexNo==nodeNo){
                if(isSubpathClosed(path)){
                    vertexIndex=path.curves.size()-1;
                    curve=path.curves.get(vertexIndex);
                    preIndex=vertexIndex-1;
                }
                break;
            }
            int j=0;
            for(CubicCurveData cubicCurveData:path.curves){
                if(nodeNo==cubicCurveData.vertexNo){
                    vertexIndex=j;
                    preIndex=j-1;
                    curve=cubicCurveData;
                    break;
                }
                j++;
            }
            if(vertexIndex>=0)
                break;

        }
        // Reached for an unknown id and for the start of an open subpath.
        if(vertexIndex<0) {
            AppLogger.error("MaskItem","failed to find vertex for changeVertexPointMode,vid:%d",nodeNo);
            return false;
        }
        // The previous entry supplies the vertex where this segment begins: the prior segment, the
        // wrap-around segment when closed, or the start.
        CubicCurveData preCurve=null;
        if(preIndex>=0){
            preCurve=path.curves.get(preIndex);
        }
        else if(isSubpathClosed(path)){
            preCurve=path.curves.get(path.curves.size()-1);
        }
        else{//this is the first cubic curve
            preCurve=path.curve;
        }
        // nextCurve stays null at the end of an open subpath, so later steps check it.
        CubicCurveData nextCurve=null;
        int nextIndex=vertexIndex+1;
        if(nextIndex<path.curves.size()){
            nextCurve=path.curves.get(nextIndex);
        }
        else if(isSubpathClosed(path)){
            nextCurve=path.curves.get(0);
        }

        // Line to cubic: each new control is derived from a neighbouring cubic handle with
        // lineSymmetryPoint so the joins stay smooth. A side without a cubic neighbour gets a
        // control from FitCurves.
        if(curve.isLine()){
            PointF control2,control1;
            control1=control2=null;
            // preCurve is always set here, since every branch above assigns it.
            if(!preCurve.isLine()){
               float[] vector = NativeMethods.lineSymmetryPoint(NativeMethods.pointFToArray(preCurve.getControlPoint2()), NativeMethods.pointFToArray(preCurve.getVertex()), 1);
                if (vector != null) {
                    control1=NativeMethods.arrayToPointF(vector);
                }
            }
            // Control 2 is derived from the next cubic's control 1 around this segment's end
            // vertex.
            if(nextCurve!=null&&!nextCurve.isLine()){
                PointF cp1=nextCurve.getControlPoint1();
                PointF v=curve.getVertex();
                float[] vector = NativeMethods.lineSymmetryPoint(NativeMethods.pointFToArray(cp1), NativeMethods.pointFToArray(v),1);
                if (vector != null) {
                   control2=NativeMethods.arrayToPointF(vector);
                }

            }

             // With only one neighbour-derived control, FitCurves supplies the other. With
             // neither, midpointControlPoints supplies both.
             if(control1!=null) {
                if (control2 == null) {
                    control2 = FitCurves.secondControlPoint(preCurve.getVertex(), curve.getVertex());
                }
            }
            else if(control2!=null){
                control1=FitCurves.firstControlPoint(preCurve.getVertex(), curve.getVertex());
            }
            else{
                PointF[] controls=FitCurves.midpointControlPoints(preCurve.getVertex(), curve.getVertex());
                control1=controls[0];
                control2=controls[1];
            }

            curve.setControlPoint1(control1);
            curve.setControlPoint2(control2);
            //for nextCurve, its control1 mirrors control2 of the curve around the vertex
            if(nextCurve!=null&&nextCurve.isLine()){
                // A following line also receives controls: control 1 is derived from this curve's
                // new control 2. Control 2 is derived either from the next cubic after it or, with
                // no cubic there, from these derived points.
                CubicCurveData afterNext=findNextCurve(path,nextCurve);
                float pt1[] ={curve.getControlPoint2().x,curve.getControlPoint2().y};
                float pt2[] ={curve.getVertex().x,curve.getVertex().y};
                float[] symPoint = NativeMethods.lineSymmetryPoint(pt1,pt2,1);
                // afterNext may wrap to the first segment when the shape is closed.
                if(afterNext!=null&&!afterNext.isLine()){
                    float cp1[] ={afterNext.getControlPoint1().x,afterNext.getControlPoint1().y};
                    float[] symPoint2 = NativeMethods.lineSymmetryPoint(cp1,NativeMethods.pointFToArray(nextCurve.getVertex()),1);
                    nextCurve.setControlPoint1(symPoint[0],symPoint[1]);
                    nextCurve.setControlPoint2(symPoint2[0],symPoint2[1]);

                }
                else {
                    // Without a cubic after it, control 2 is built from this curve's controls
                    // alone.
                    float[] symPoint0 = NativeMethods.lineSymmetryPoint(NativeMethods.pointFToArray(curve.getControlPoint1()), pt1, 1);
                    float[] symPoint2 = NativeMethods.lineSymmetryPoint(symPoint0,symPoint,1);
                    nextCurve.setControlPoint1(symPoint[0],symPoint[1]);
                    nextCurve.setControlPoint2(symPoint2[0],symPoint2[1]);
                }

            }


        }else{
            // Cubic to line: clearing the controls of this segment and the next makes ensurePath
            // draw both with lineTo.
            curve.resetContrlToNull();
            if(nextCurve!=null){
                nextCurve.resetContrlToNull();
            }
        }
        refreshShape();
        return true;
    }



    /**
     * Returns the screen point at parameter t on a segment, or null when the segment's subpath or
     * predecessor is missing. The segment starts at the vertex findPreviousCurve gives, which for
     * a closed path's first segment is the last segment's end at the start position.
     */
    public PointF getPointAt(CubicCurveData curve, float t){
        ShapePath path=findSubpath(curve);
        if(path==null) {
            AppLogger.error("MaskItem","failed find cubicitem");
            return null;
        }
        CubicCurveData preData=findPreviousCurve(path,curve);
        if(preData==null) {
            AppLogger.error("MaskItem","failed to find prevdata");
            return null;
        }
        // LineSegment.pointAlong decides how t maps along the line and may return null.
        if(curve.isLine()){
            Pair<PointF, PointF> key = new Pair<>(preData.getVertex(),curve.getVertex());
            // The segment is cached under its pair of end points, so repeated drags along the same
            // line reuse one LineSegment.
            LineSegment lineSegment = splitCache.get(key);
            if (lineSegment == null) {
                lineSegment = new LineSegment(preData.getVertex(), curve.getVertex());
                splitCache.put(key, lineSegment);
            }
            PointF pt = lineSegment.pointAlong(t);
            if (pt != null) {
                return toScreenPoint(pt);
            }

        }
        else{
            // A cubic is only evaluated for t in [0,1], so, for example, −0.2 becomes 0 and 1.3
            // becomes 1.
            if(t<0|| t>1) {
                t=t<0?0:1;
            }
            PointF pt=BezierMath.cubicPoint(t,preData.getVertex().x,preData.getVertex().y,
                    curve.getControlPoint1().x,curve.getControlPoint1().y,curve.getControlPoint2().x,curve.getControlPoint2().y,curve.getVertex().x,curve.getVertex().y);
            if(pt!=null){
                return toScreenPoint(pt);
            }

        }
        return null;
    }


    /**
     * Builds a Path holding only the segment of nodeState, from its start vertex, for drawShape to
     * overlay in green. Without a node, or for a subpath start, the Path stays empty.
     */
    public Path buildPreviewPath(NodeState nodeState){
        previewPath.reset();
        if(nodeState==null||nodeState.curveData==null)
            return previewPath;

        // preData is not advanced on the match itself, so it still holds the start of the matched
        // segment.
        if(subpaths.size()>0){
            for(ShapePath shapePath:subpaths){
                CubicCurveData preData=shapePath.curve;
                for(CubicCurveData data:shapePath.curves){
                    if(data==nodeState.curveData) {
                        previewPath.moveTo(preData.getVertex().x, preData.getVertex().y);
                        if (data.isLine())
                            previewPath.lineTo(data.getVertex().x, data.getVertex().y);
                        else
                            previewPath.cubicTo(data.getControlPoint1().x, data.getControlPoint1().y, data.getControlPoint2().x, data.getControlPoint2().y, data.getVertex().x, data.getVertex().y);
                    }
                    else {
                        preData=data;
                    }
                }
            }
        }
        // The overlay is transformed like getShapePath so both are drawn in the same screen space.
        Matrix mtrx=getMatrix();
        previewPath.transform(mtrx);
        return previewPath;
    }

    /**
     * Connects the last vertex of the last subpath with its start.
     */
    @Override
    public void closePath() {
        // A second close is rejected so no extra closing segment is appended.
        if(closed) {
            AppLogger.error("MaskItem", "shape is closed already");
            return;
        }
        else if(subpaths.size()>0){
            ShapePath shapePath=subpaths.get(subpaths.size()-1);
            // At least two segments (three vertices) are required, so a closed loop encloses an
            // area.
            if(shapePath.curves.size()>=2) {
                // A closing line is added only when the last end differs by value from the start.
                // Either way, the last segment then ends on the start, which isSubpathClosed and
                // getVertexCount rely on.
                if(!shapePath.curves.get(shapePath.curves.size() - 1).getVertex().equals(shapePath.curve.getVertex())){
                    CubicCurveData data=new CubicCurveData(shapePath.curve.getVertex(),IdGenerator.nextId());
                    shapePath.curves.add(data);
                }
                setClosed(true);
                refreshShape();
            }
            else{
                AppLogger.error("MaskItem","number of vertex <= 2");
            }
        }
        else{
            AppLogger.error("MaskItem", "no vertex");
        }

    }


    /**
     * Stores the anchor divided by the bounds size, e.g. anchor (50,20) in a 100×40 box gives
     * (0.5,0.5). It runs only while unset and only when both sides are positive, avoiding division
     * by zero.
     */
    public void updateNormalizedAnchor(){
        if(normalizedAnchor==null){
            RectF rectF=getBounds();
            if(rectF.width()>0&&rectF.height()>0)
                normalizedAnchor=new PointF(anchorPoint.x/rectF.width(),anchorPoint.y/rectF.height());
        }
    }

    /**
     * Rebuilds the Path only after refreshShape has cleared it. Each subpath is a moveTo followed
     * by cubicTo or lineTo per segment, depending on whether both controls are set. Closure comes
     * from explicit segments, not Path.close. Bounds are measured before the matrix transform, so
     * they stay local, and are left untouched when there are no subpaths.
     */
    public final void ensurePath() {
        if (path == null) {
            path = new Path();
            if(subpaths.size()>0){
                for(ShapePath shapePath:subpaths){
                    path.moveTo(shapePath.curve.getVertex().x,shapePath.curve.getVertex().y);
                    for(CubicCurveData data:shapePath.curves){
                        if(data.getControlPoint1()!=null&&data.getControlPoint2()!=null)
                            path.cubicTo(data.getControlPoint1().x,data.getControlPoint1().y,data.getControlPoint2().x,data.getControlPoint2().y,data.getVertex().x,data.getVertex().y);
                        else{
                            path.lineTo(data.getVertex().x,data.getVertex().y);
                        }
                    }
                }
                path.computeBounds(bounds, true);
                Matrix mtrx=getMatrix();
                path.transform(mtrx);
            }
        }
    }

    /**
     * Copies the box into shapeBounds before updatePath and the base setBounds run, since both
     * read the new size.
     */
    public void applyBounds(RectF newBounds) {
        shapeBounds.set(newBounds);
        updatePath();
        super.setBounds(shapeBounds);
    }

    /**
     * Resets the path so the bounds are recalculated, and keeps the anchor in place.
     */
    public void refreshShape(){
        // Clearing the cache must come first so getBounds below measures the edited geometry.
        path = null;
        RectF br=getBounds();
        // Moving the anchor only shifts the picture when a scale other than 1 or a rotation pivots
        // around it.
        boolean isTransformWithAnchor = !scale.equals(1f, 1f)||rotation!=0 ;
        int count=getVertexCount();
        PointF pt =new PointF(anchorPoint.x,anchorPoint.y);
        // With several vertices, a hovered shape re-centres its anchor on the bounds, e.g. box
        // (0,0,100,40) gives (50,20). A single vertex becomes the anchor itself; with none, the
        // anchor is kept.
        if(count>1) {
            if (hovered&&br.width()>0&&br.height()>0) {
                anchorPoint.x=br.left+br.width()*0.5f;
                anchorPoint.y=br.top+br.height()*0.5f;
            }
        }
        else if(count==1){
            // Non-empty here, since one counted vertex means a subpath exists.
            List<PointF> pts=getAnchorVertices();
            PointF pt2=pts.get(0);
            anchorPoint=new PointF(pt2.x,pt2.y);
        }

        // When the anchor moved under a transform, the difference between the transform built on
        // the old anchor and the one built on the new anchor is added to anchorOffset. This keeps
        // the drawn shape from jumping when its pivot changes.
        if (hovered&&isTransformWithAnchor && !pt.equals(anchorPoint)) {

            transformInverse.reset();
            applyTransform(transformInverse, pt);
            anchorInverse.reset();
            applyTransform(anchorInverse, anchorPoint);
            PointF delta=transformDelta(transformInverse,anchorInverse);
            AppLogger.info("MaskItem", " :anchor adjust:[%f,%f],curanchor:[%f,%f],oldanchor:[%f,%f]",delta.x,delta.y,anchorPoint.x,anchorPoint.y,pt.x,pt.y);

            anchorOffset.x +=delta.x;
            anchorOffset.y += delta.y;

        }
        // The local bounds measured above are pushed to shapeBounds and the base class.
        applyBounds(br);


    }

    /**
     * Hit-tests the two handles of a cubic segment with the same zoom-independent square as
     * hitVertex. It returns the handle object itself so pickVertex can tell which one was hit by
     * identity. Control 1 is tested first and wins when the two overlap; lines have no handles and
     * return null.
     */
    public PointF hitControlPoint(CubicCurveData curve,float x,float y){
        if(curve.getControlPoint1()==null||curve.getControlPoint2()==null)
            return null;

        float sx=MathUtils.getMatrixScale(matrix);
        float s=sx*zoom;
        largeHandleSize=MathUtils.getBaseSize()*10/s;

        PointF pt= curve.getControlPoint1();
        RectF rct=new RectF(pt.x-largeHandleSize,pt.y-largeHandleSize,pt.x+largeHandleSize,pt.y+largeHandleSize);
        if(rct.contains(x,y)) {
            return pt;
        }
        pt= curve.getControlPoint2();
        rct=new RectF(pt.x-largeHandleSize,pt.y-largeHandleSize,pt.x+largeHandleSize,pt.y+largeHandleSize);
        if(rct.contains(x,y)) {
            return pt;
        }
        return  null;
    }

    /**
     * Finds the node under the point, which is first mapped through the inverse matrix.
     * With nodeNo 2 the visible control points are tested as well.
     */
    @Override
    public NodeState pickVertex(float x, float y, int nodeNo) {
        // Touches arrive in screen space; everything below compares in local space.
        Matrix inverse= getInverseMatrix();
        PointF point=new PointF(x,y);
        MiscUtils.mapPoint(point,inverse);
        x =point.x;
        y=point.y;
        // A selected shape is hit-tested as a whole by the base class.
        if(selected){
            return hitTest(x,y);
        }
        // Handles are collected first and NodeStates built only for the winner, so selectedVertex
        // is set for just that one.
        hitCandidates.clear();
        VertexHandle best=null;
        NodeState nodeState=null;
        // nodeNo 0 skips vertex hits and tests only the body; 2 also tests the handles drawn last
        // time.
        if(nodeNo!=0){
            for(final ShapePath path:subpaths){
                // A closed subpath's start is skipped because its last segment's vertex occupies
                // the same spot and is collected below.
                if(!isSubpathClosed(path)&&hitVertex(path.curve.getVertex(),x,y)!=null){
                    VertexHandle handle=new VertexHandle();
                    handle.position=path.curve.getVertex();
                    handle.priority=10;
                    // The factory builds a screen-space NodeState for the start vertex when it is
                    // chosen.
                    handle.factory=new HandleFactory() {
                        @Override
                        public NodeState create() {
                            NodeState state=new NodeState();
                            state.point=toScreenPoint(path.curve.getVertex());
                            state.setStateIdle();
                            state.curveData=path.curve;
                            return state;
                        }
                    };
                    hitCandidates.add(handle);
                }
                for(final CubicCurveData data:path.curves){
                    if(hitVertex(data.getVertex(),x,y)!=null){
                        VertexHandle handle=new VertexHandle();
                        handle.position=data.getVertex();
                        handle.priority=10;
                        handle.factory=new HandleFactory() {
                            @Override
                            public NodeState create() {
                                NodeState state=new NodeState();
                                // The factory records the hit vertex as selectedVertex.
                                selectedVertex=data.getVertex();
                                state.curveData=data;
                                state.point=toScreenPoint(data.getVertex());
                                state.setStateIdle();
                                return state;
                            }
                        };
                        hitCandidates.add(handle);
                    }
                }
            }
            // visibleControls comes from the last drawShape in mode 2, so handles not drawn then
            // cannot be hit.
            if(nodeNo==2&&visibleControls.size()>0){
                for(final CubicCurveData data:visibleControls){
                    final PointF control=hitControlPoint(data,x,y);
                    if(control!=null){
                        VertexHandle handle=new VertexHandle();
                        handle.position=control;
                        handle.priority=10;
                        handle.factory=new HandleFactory() {
                            @Override
                            public NodeState create() {
                                NodeState state=new NodeState();
                                selectedVertex=data.getVertex();
                                state.curveData=data;
                                state.point=toScreenPoint(control);
                                // Identity decides which handle was hit: control 1 gets
                                // setStateOne, control 2 setStateThirteen.
                                if(control==data.getControlPoint1()){
                                    state.setStateOne();
                                    return state;
                                }
                                state.setStateThirteen();
                                return state;
                            }
                        };
                        hitCandidates.add(handle);
                    }
                }
            }
            // A single hit is returned directly and the list emptied.
            if(hitCandidates.size()==1){
                NodeState state=hitCandidates.get(0).factory.create();
                state.shape=this;
                hitCandidates.clear();
                return state;
            }
            // Among several hits, the handle nearest the local touch point wins. Every handle here
            // has priority 10, so the priority test never excludes one, and on equal distance the
            // first found stays.
            if(hitCandidates.size()>1){
                float minDistance=Float.MAX_VALUE;
                for(VertexHandle handle:hitCandidates){
                    float distance=PointDistance.distance(handle.position,point);
                    if(distance<minDistance&&(best==null||best.priority<=handle.priority)){
                        best=handle;
                        minDistance=distance;
                    }
                }
                nodeState=best.factory.create();
                nodeState.shape=this;
            }
            return nodeState;
        }

        // With nodeNo 0, a touch inside the local bounds selects the body with its top-left point
        // as origin. Outside, null is returned.
        if(shapeBounds.contains(x,y)){
            nodeState=new NodeState();
            PointF pt=new PointF(topLeftPoint.x,topLeftPoint.y);
            nodeState.point=pt;
            setOrigin(pt);
            nodeState.setStateFour();
            nodeState.shape=this;
        }
        return nodeState;
    }


    /**
     * Defers building a NodeState until a handle has been chosen.
     */
    public interface HandleFactory {
        NodeState create();
    }

    /**
     * Cleared at the start of each vertex pick; after a multi-hit pick it keeps the candidates
     * until the next call.
     */
    public List<VertexHandle> hitCandidates = new ArrayList<VertexHandle>();

    /**
     * One hit candidate in pickVertex: where it is, how to build its state, and its rank.
     */
    public class VertexHandle {

        /**
         * Geometric position of the handle.
         */
        public PointF position;
        /**
         * Invoked only for the chosen candidate.
         */
        public HandleFactory factory;
        /**
         * Used only when comparing several hits.
         */
        public int priority = 1;
    }

    /**
     * Filled by getPointAt for line segments and never cleared in this class.
     */
    public Map<Pair<PointF,PointF>,LineSegment> splitCache=new HashMap<>();
    /**
     * Last point found by getPointOnCurve while dragging, drawn as the drag marker.
     */
    public PointF draggingPoint=new PointF();
    /**
     * The t of the last drag along a segment.
     */
    public float splitT;
    /**
     * Draws the editing overlay. Inside the canvas matrix it draws vertex squares, anchors, mode-2
     * control handles and lines, the selection frame and the drag marker. After restoring the
     * canvas, it draws the outline and the edited segment in screen space. The mode-2 pass also
     * decides which handles pickVertex may hit next.
     */
    @Override
    public void drawShape(Canvas g, NodeState nodeState, int mode) {
        // All drawing up to restore uses local coordinates, so sizes are divided by scale times
        // zoom to stay constant on screen.
        g.save();
        Matrix mat= getMatrix();

        g.concat(mat);
       float sx=MathUtils.getMatrixScale(mat);
       float s=sx*zoom;
       // For example, base 2 at s=4 gives 1·2/4 = 0.5 local units, while s=8 gives 2·2/8 = 0.5;
       // from 5× up, the nominal width doubles.
       if(s<5)
           strokeWidth=1*MathUtils.getBaseSize()/s;
       else
           strokeWidth=2*MathUtils.getBaseSize()/s;
       controlPaint.setStrokeWidth(strokeWidth);
       paint.setStrokeWidth(strokeWidth);
       outlinePaint.setStrokeWidth(strokeWidth);
       highlightPaint.setStrokeWidth(strokeWidth);
       // Emptied before drawing, so only handles drawn in this pass remain hittable.
       visibleControls.clear();
       PointF selectedPoint=null;
       PointF selectedAnchor;
       // selectedPoint marks the vertex square to fill and selectedAnchor the anchor point to
       // fill. For an active control in mode 2 they differ: the point is the vertex, the anchor is
       // the handle.
       if(nodeState!=null) {
           if (nodeState.isStateZero()) {
               if (nodeState.curveData != null)
                   selectedPoint = nodeState.curveData.getVertex();
               else
                   selectedPoint = toLocalPoint(nodeState.point);
               selectedAnchor = selectedPoint;
           } else if (mode == 2 && nodeState.isControlPointActive()) {
               // A handle position is kept apart from its vertex so the vertex square still shows
               // as selected.
               selectedAnchor = toLocalPoint(nodeState.point);
               if (nodeState.curveData != null)
                   selectedPoint = nodeState.curveData.getVertex();
           }
           else {
               selectedPoint = toLocalPoint(nodeState.point);
               selectedAnchor = selectedPoint;
           }
       }
       else {
           selectedAnchor = selectedPoint;
       }

        // Vertex and anchor squares are drawn only while locked and for the shape owning the node.
        if (locked&&nodeState!=null&&nodeState.shape==this) {
            List<PointF> allVertices = getAllVertices();
            List<PointF> allControls = getAnchorVertices();
            // handleRadius is recomputed per draw to keep the squares a constant screen size.
            handleRadius = MathUtils.getBaseSize() * 6 / s;

            for (PointF vertex : allVertices) {
                // Value equality fills the square at the selected position, including coincident
                // vertices.
                if(vertex.equals(selectedPoint))
                    outlinePaint.setStyle(Paint.Style.FILL);
                else
                    outlinePaint.setStyle(Paint.Style.STROKE);
                handleBounds.set(
                        vertex.x - handleRadius, vertex.y - handleRadius,
                        vertex.x + handleRadius, vertex.y + handleRadius);
                g.drawRect(handleBounds, outlinePaint);

            }

            // Anchors are filled only for a vertex node, not while a handle is active.
            for (PointF control : allControls) {
                if(control.equals(selectedAnchor)&&nodeState.isStateZero())
                    highlightPaint.setStyle(Paint.Style.FILL);
                else
                     highlightPaint.setStyle(Paint.Style.STROKE);
                handleBounds.set(
                        control.x -handleRadius, control.y - handleRadius,
                        control.x + handleRadius, control.y + handleRadius);
                g.drawRect(handleBounds, highlightPaint);

            }

            // Mode 2 shows the handles around the node: the incoming handle of its own segment and
            // the outgoing handle of the next. Each drawn handle's segment is added to
            // visibleControls.
            if (mode == 2) {
                handleRadius2=MathUtils.getBaseSize()*6/s;
                if(nodeState.isStateZero()||nodeState.isControlPointActive()) {
                    // The segment leaving the node's vertex, wrapping when closed; its control 1
                    // is the outgoing handle.
                    CubicCurveData data = copyCurve(nodeState.curveData);

                    // A line node has no handles of its own, so only a cubic successor's control 1
                    // is shown, in red.
                    if (nodeState.curveData.isLine()) {
                        if (data != null && !data.isLine()) {
                            visibleControls.add(data);
                            controlPaint.setColor(Color.RED);
                            g.drawCircle(data.getControlPoint1().x, data.getControlPoint1().y, handleRadius2, controlPaint);
                            g.drawLine(nodeState.curveData.getVertex().x, nodeState.curveData.getVertex().y, data.getControlPoint1().x, data.getControlPoint1().y, paint);


                        }

                    } else {
                        // With control 1 active, its partner is the previous cubic's control 2,
                        // drawn green. The active handle is drawn red and filled with
                        // anchorPaint2.
                        if (nodeState.isControlPoint1Active()) {
                            CubicCurveData preData = flipCurve(nodeState.curveData);

                            // With no previous entry the handle cannot be paired, so the node
                            // falls back to idle.
                            if(preData!=null) {
                                if (!preData.isLine()) {
                                    visibleControls.add(preData);
                                    controlPaint.setColor(Color.GREEN);
                                    g.drawCircle(preData.getControlPoint2().x, preData.getControlPoint2().y, handleRadius2, controlPaint);
                                    g.drawLine(preData.getVertex().x, preData.getVertex().y, preData.getControlPoint2().x, preData.getControlPoint2().y, paint);
                                }
                                visibleControls.add(nodeState.curveData);
                                anchorPaint2.setColor(Color.RED);
                                g.drawCircle(nodeState.curveData.getControlPoint1().x, nodeState.curveData.getControlPoint1().y, handleRadius2, anchorPaint2);
                                int color = paint.getColor();
                                paint.setColor(Color.GREEN);
                                g.drawLine(preData.getVertex().x,preData.getVertex().y,nodeState.curveData.getControlPoint1().x, nodeState.curveData.getControlPoint1().y, paint);
                                paint.setColor(color);
                            }
                            else
                            {
                                // This changes the caller's NodeState during drawing.
                                nodeState.setStateIdle();
                            }

                        } else {
                            // Otherwise the next segment's control 1 is shown in red as the
                            // outgoing handle.
                            if (data != null && !data.isLine()) {
                                visibleControls.add(data);
                                controlPaint.setColor(Color.RED);
                                g.drawCircle(data.getControlPoint1().x, data.getControlPoint1().y, handleRadius2, controlPaint);
                                g.drawLine(nodeState.curveData.getVertex().x, nodeState.curveData.getVertex().y, data.getControlPoint1().x, data.getControlPoint1().y, paint);
                            }
                            // The active control 2 is filled with anchorPaint2, and paint's colour
                            // is restored after its green line.
                            if (nodeState.isControlPoint2Active()) {
                                visibleControls.add(nodeState.curveData);
                                anchorPaint2.setColor(Color.GREEN);
                                g.drawCircle(nodeState.curveData.getControlPoint2().x, nodeState.curveData.getControlPoint2().y, handleRadius2, anchorPaint2);
                                int color = paint.getColor();
                                paint.setColor(Color.GREEN);

                                g.drawLine(nodeState.curveData.getVertex().x, nodeState.curveData.getVertex().y, nodeState.curveData.getControlPoint2().x, nodeState.curveData.getControlPoint2().y, paint);
                                paint.setColor(color);
                            } else {
                                // For a vertex node, control 2 is drawn only as an outline with
                                // controlPaint.
                                visibleControls.add(nodeState.curveData);
                                controlPaint.setColor(Color.GREEN);
                                g.drawCircle(nodeState.curveData.getControlPoint2().x, nodeState.curveData.getControlPoint2().y, handleRadius2, controlPaint);
                                g.drawLine(nodeState.curveData.getVertex().x, nodeState.curveData.getVertex().y, nodeState.curveData.getControlPoint2().x, nodeState.curveData.getControlPoint2().y, paint);
                            }


                        }
                    }
                }
            }
        }

        // drawHandles and the frame use topLeftPoint and bottomRightPoint in local space.
        if (selected&&nodeState!=null&&nodeState.shape==this) {

                drawHandles(g, nodeState);
                selectionRect.set(topLeftPoint.x, topLeftPoint.y, bottomRightPoint.x, bottomRightPoint.y);
                g.drawRect(selectionRect, paint);

        }

        // The marker is a red dot with a white ring, both sized by s, e.g. base 2 at s=2 gives
        // radius 5.
        if(nodeState!=null &&nodeState.shape==this) {
            if(isDraggingCurve()) {
                float pr=MathUtils.getBaseSize()*5/s;
                selectedPaint.setColor(Color.RED);
                selectedPaint.setStyle(Paint.Style.FILL);
                g.drawCircle(draggingPoint.x, draggingPoint.y, pr, selectedPaint);
                selectedPaint.setStyle(Paint.Style.STROKE);
                selectedPaint.setColor(Color.WHITE);
                selectedPaint.setStrokeWidth(2*MathUtils.getBaseSize()/s);
                g.drawCircle(draggingPoint.x,draggingPoint.y,pr,selectedPaint);

            }

        }


        // The canvas matrix is removed before the outline, because getShapePath and
        // buildPreviewPath return paths already transformed.
        g.restore();
        // The outline is drawn in the shape's colour, and the edited segment is drawn over it in
        // green. paint's colour is restored afterwards because it is shared with the drawing
        // above.
        if (locked&&(visible||!closed||!selected)&&nodeState!=null&&nodeState.shape==this) {
            Path shapePath=getShapePath();
            paint.setColor(color);
            g.drawPath(shapePath,paint);
            shapePath=buildPreviewPath(nodeState);
            paint.setColor(Color.GREEN);
            g.drawPath(shapePath,paint);
            paint.setColor(color);
        }
    }
}
