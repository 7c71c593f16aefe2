/*
 * An ellipse described only by a width and height, centered on the origin and drawn as four cubic
 * Bézier segments. Sizes may be stored normalized, divided by a canvas size through normalize, and
 * scaled back with realize. Interpolation, copying and equality work on the width, the height and
 * the normalized flag. Every vertex-editing operation is refused.
 */
package com.airbnb.lottie.model.content;

import android.graphics.Path;

import com.airbnb.lottie.persist.CubicCurveData;

import app.geometry.MiscUtils;

import app.util2.AppLogger;

public class CircleShapeData implements IShapeData {
    static final String TAG = "CircleShapeData";
    float width;
    float height;
    /**
     * Set by normalize and setNormalized, and copied by clone and setShapeData. realize does not
     * carry it, so a realized copy reports false.
     */
    boolean isnormalized = false;

    public CircleShapeData() {

    }

    public CircleShapeData(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public IShapeData create() {
        return new CircleShapeData();
    }

    @Override
    public int getVertexCount() {
        // Matches the four on-curve points that addIntoPath places at the top, right, bottom and
        // left.
        return 4;
    }

    @Override
    public void interpolateBetween(IShapeData shapeData1, IShapeData shapeData, float percentage) {
        // Both sides must be ellipses; otherwise this shape is left unchanged and only an error is
        // logged. The normalized flag is not interpolated.
        if (shapeData1 instanceof CircleShapeData && shapeData instanceof CircleShapeData) {
            CircleShapeData ell1 = (CircleShapeData) shapeData1;
            CircleShapeData ell2 = (CircleShapeData) shapeData;
            this.width = MiscUtils.lerp(ell1.width, ell2.width, percentage);
            this.height = MiscUtils.lerp(ell1.height, ell2.height, percentage);
        } else {
            AppLogger.error(TAG
                    , String.format("shapedata1 is type of:%s,shapedate is the differet type of %s"
                            , shapeData1.getClass(), shapeData.getClass()));
        }
    }

    @Override
    public boolean isNormalized() {
        return isnormalized;
    }

    @Override
    public IShapeData clone() {
        CircleShapeData c = new CircleShapeData();
        c.height = this.height;
        c.width = this.width;
        c.isnormalized = this.isnormalized;
        return c;
    }

    @Override
    public boolean shapeEquals(IShapeData ell) {
        if (!(ell instanceof CircleShapeData)) {
            return false;
        }
        CircleShapeData data = (CircleShapeData) ell;
        // Exact float comparison, so sizes that differ only by rounding count as different shapes.
        return data.width == this.width && data.height == this.height && data.isnormalized == this.isnormalized;
    }

    @Override
    public void reset() {

    }

    @Override
    public void setClose(boolean isClosed) {

    }

    /**
     * An ellipse is always closed, and setClose above ignores its argument.
     */
    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public void addIntoPath(Path path) {
        float w = this.width / 2;
        float h = this.height / 2;
        // 0.55228 is the usual control-point factor for approximating a quarter ellipse with a
        // cubic Bézier; for a width of 100, w is 50 and a1 is about 27.6.
        float a1 = 0.55228f * w;
        float a2 = 0.55228f * h;
        // Clears whatever the caller's path held, so afterwards it holds only this ellipse.
        path.reset();

        float x = 0;
        float y = 0;

        // start at the top of the ellipse and approximate it with 4 cubic segments
        path.moveTo(x - 0, y - h);

        path.cubicTo(x + 0 + a1, y - h,
                x + w, y - 0 - a2, x + w, y - 0);

        path.cubicTo(x + w, y + 0 + a2,
                x + 0 + a1, y + h,
                x - 0, y + h);

        path.cubicTo(x - 0 - a1, y + h,
                x - w, y + 0 + a2,
                x - w, y - 0);

        path.cubicTo(x - w, y - 0 - a2,
                x - 0 - a1, y - h,
                x - 0, y - h);

        path.close(); // the end point equals to the starting point, then close.
    }

    /**
     * Vertex editing is unsupported: this method and the vertex methods after it return false or
     * null and change nothing.
     */
    @Override
    public boolean addVertexAfterVertexId(int id, CubicCurveData cubicCurveData1) {
        return false;
    }

    @Override
    public boolean addVertexAfterVertexIdWithSplit(int id, float percentage, int size) {
        return false;
    }

    @Override
    public boolean removeVertex(int id) {
        //the circle has 4 vertexs, but can't be deleted. at least have to remain 3 vertexs.
        return false;
    }

    @Override
    public CubicCurveData findVeretxById(int id) {
        return null;
    }

    @Override
    public boolean ensureIdUnique() {
        return false;
    }

    @Override
    public void setNormalized(boolean normalized) {
        isnormalized = normalized;
    }

    @Override
    public void setShapeData(IShapeData shapeData) {
        if (shapeData instanceof CircleShapeData) {
            CircleShapeData ellipse = (CircleShapeData) shapeData;
            this.width = ellipse.width;
            this.height = ellipse.height;
            this.isnormalized = ellipse.isnormalized;
        }
    }

    /**
     * Multiplies the stored sizes, normally normalized, into a new object: width 0.5 realized at
     * 200 gives 100. This shape is left untouched.
     */
    @Override
    public IShapeData realize(int width, int height) {
        CircleShapeData data1 = new CircleShapeData();
        data1.width = this.width * width;
        data1.height = this.height * height;
        return data1;
    }

    /**
     * Divides in place and marks the shape normalized. Calling it twice divides twice, and a zero
     * size yields infinity or NaN.
     */
    @Override
    public void normalize(int width, int hight) {
        this.width /= width;
        this.height /= hight;
        isnormalized = true;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
