/*
 * RectShapeData stores a rectangle as width, height and corner radius and draws it into a Path as
 * a rounded rectangle whose top-left sits at (0,0). normalize divides the values by a reference
 * size, and realize multiplies a clone back; in both directions the radius is scaled by width.
 * interpolateBetween blends two rectangles into this instance. Vertex editing is refused: those
 * methods return false or null and leave the data untouched.
 */
package com.airbnb.lottie.model.content;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.airbnb.lottie.persist.CubicCurveData;

import app.geometry.MiscUtils;

import app.util2.AppLogger;

public class RectShapeData implements IShapeData{
    static final String TAG = "RectShapeData";
    float width;
    float height;
    float radius;
    /**
     * Only setNormalized changes it; a clone, and therefore the result of realize, starts at
     * false.
     */
    boolean isnormalized = false;
    boolean isClosed;
    public RectShapeData(){
        isClosed = true;
    }
    public RectShapeData(float x,float y,float r){
        this.width = x;
        this.height = y;
        this.radius = r;
        isClosed = true;
    }
    /**
     * Copies only width, height and radius through setShapeData; isClosed is forced true and the
     * normalized flag stays false in the copy.
     */
    public RectShapeData(RectShapeData rectShapeData) {
        isClosed = true;
        setShapeData(rectShapeData);
    }
    /**
     * The centre is placed at (halfWidth, halfHeight), so the rectangle spans (0,0) to
     * (width,height). The radius is clamped to half the shorter side; e.g. width 100, height 40,
     * radius 30 gives halfWidth 50, halfHeight 20 and radius 20, a start at (100,20), and a first
     * corner arc inside (60,0,100,40). The outline runs down the right edge and then clockwise,
     * each arcTo sweeping 90 degrees and joined to the previous edge by a line.
     */
    @Override
    public void addIntoPath(Path path) {
        float halfWidth = width/2f;
        float halfHeight = height/2f;
        float  _radius = radius;
        float radiusMax = Math.min(halfWidth,halfHeight);
        if(_radius>radiusMax){
            _radius = radiusMax;
        }
        PointF origin = new PointF(halfWidth, halfHeight);
        path.moveTo(origin.x+halfWidth,origin.y-halfHeight+_radius);
        path.lineTo(origin.x + halfWidth, origin.y + halfHeight - _radius);
        RectF localRectF = new RectF();
        // With a zero radius the arcs are skipped and the straight lines alone meet at the
        // corners.
        if (_radius > 0.0F)
        {
            float f200 = origin.x + halfWidth - 2.0F * _radius;
            float f201 = origin.y + halfHeight - 2.0F * _radius;
            localRectF.set(f200, f201, origin.x + halfWidth, origin.y + halfHeight);
            path.arcTo(localRectF, 0.0F, 90.0F, false);
        }
        path.lineTo(origin.x - halfWidth + _radius, origin.y + halfHeight);
        if (_radius > 0.0F)
        {
            float f198 = origin.x - halfWidth;
            float f199 = origin.y + halfHeight - 2.0F * _radius;
            localRectF.set(f198, f199, origin.x - halfWidth + 2.0F * _radius, origin.y + halfHeight);
            path.arcTo(localRectF, 90.0F, 90.0F, false);
        }
        path.lineTo(origin.x - halfWidth, origin.y - halfHeight + _radius);
        if (_radius > 0.0F)
        {
            float f196 = origin.x - halfWidth;
            float f197 = origin.y - halfHeight;
            localRectF.set(f196, f197, origin.x - halfWidth + 2.0F * _radius, origin.y - halfHeight + 2.0F * _radius);
            path.arcTo(localRectF, 180.0F, 90.0F, false);
        }
        path.lineTo(origin.x + halfWidth - _radius, origin.y - halfHeight);
        if (_radius > 0.0F)
        {
            float f194 = origin.x + halfWidth - 2.0F * _radius;
            float f195 = origin.y - halfHeight;
            localRectF.set(f194, f195, origin.x + halfWidth, origin.y - halfHeight + 2.0F * _radius);
            path.arcTo(localRectF, 270.0F, 90.0F, false);
        }
    }

    @Override
    public boolean isNormalized() {
        return isnormalized;
    }

    @Override
    public void setNormalized(boolean normalized) {
        isnormalized = normalized;
    }

    /**
     * Scales a clone and leaves this instance normalized; radius is multiplied by width, mirroring
     * normalize.
     */
    @Override
    public IShapeData realize(int width,int height){
        RectShapeData shapeData = (RectShapeData) clone();
        shapeData.height = shapeData.height *height;
        shapeData.width = shapeData.width *width;
        shapeData.radius = shapeData.radius *width;
        return shapeData;
    }
    /**
     * e.g. width 200, height 100, radius 20 with normalize(400, 200) gives 0.5, 0.5 and 0.05, and
     * realize(400, 200) restores 200, 100, 20. Float division by zero yields infinity or NaN
     * rather than an exception.
     */
    @Override
    public void normalize(int width,int height){
        this.radius = this.radius/width;
        this.width = this.width/width;
        this.height = this.height/height;
    }

    @Override
    public IShapeData create() {
        return new RectShapeData();
    }

    @Override
    public void setClose(boolean close) {
        this.isClosed = close;
    }

    /**
     * Silently ignores any other IShapeData type; isClosed and the normalized flag are not copied.
     */
    @Override
    public void setShapeData(IShapeData shapeData) {
        if(shapeData instanceof RectShapeData){
            RectShapeData rectShapeData = (RectShapeData) shapeData;
            this.radius = rectShapeData.radius;
            this.width = rectShapeData.width;
            this.height = rectShapeData.height;
        }
    }
    @Override
    public IShapeData clone(){
        return new RectShapeData(this);
    }

    /**
     * Writes the blend into this instance: percentage 0 gives shapeData1's values and 1 gives
     * shapedate's. Mismatched types only log an error and keep the current values.
     */
    @Override
    public void interpolateBetween(IShapeData shapeData1, IShapeData shapedate, float percentage) {
        if(shapeData1 instanceof RectShapeData && shapedate instanceof RectShapeData){
            RectShapeData data = (RectShapeData) shapedate;
            RectShapeData data2 = (RectShapeData) shapeData1;
            radius = MiscUtils.lerp(data2.radius, data.radius, percentage);
            width = MiscUtils.lerp(data2.width, data.width, percentage);
            height = MiscUtils.lerp(data2.height, data.height, percentage);
        }else{
            AppLogger.error(TAG,"shapedata1 is type of:%s,shapedate is the differet type of %s",shapeData1.getClass(),shapedate.getClass());
        }
    }

    /**
     * Compares width, height and the normalized flag with exact float equality; radius is not
     * compared, so rectangles differing only in corner radius count as equal.
     */
    @Override
    public boolean shapeEquals(IShapeData data) {
        if(data instanceof RectShapeData){
            RectShapeData data1 = (RectShapeData) data;
            if(data1.width == width && data1.height==height && data1.isnormalized==isnormalized){
                return  true;
            }
        }
        return false;
    }

    /**
     * Zeroes the dimensions only; isClosed and the normalized flag keep their values.
     */
    @Override
    public void reset() {
        this.width = 0;
        this.height = 0;
        this.radius = 0;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Always 4, independent of size or radius.
     */
    @Override
    public int getVertexCount() {
        return 4;
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Vertex editing is unsupported: this and the following methods return false or null and
     * change nothing.
     */
    @Override
    public boolean addVertexAfterVertexId(int vertexId, CubicCurveData newVertex) {
        return false;
    }

    @Override
    public boolean addVertexAfterVertexIdWithSplit(int vertexId, float segmentPointRatio, int time) {
        return false;
    }

    @Override
    public boolean removeVertex(int vertexId) {
        return false;
    }

    @Override
    public CubicCurveData findVeretxById(int vertexId) {
        return null;
    }

    @Override
    public boolean ensureIdUnique() {
        return false;
    }
}
