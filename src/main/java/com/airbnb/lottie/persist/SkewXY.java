/*
 * Holds a skew as two rotation tangents plus an optional anchor point, with value equality over
 * all three.
 */
package com.airbnb.lottie.persist;

import android.graphics.PointF;

public class SkewXY {
    public float x_rotate_tan;
    public float y_rotate_tan;
    public PointF anchorpoint;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass())
            return false;

        SkewXY skewXY = (SkewXY) o;

        if (Float.compare(skewXY.x_rotate_tan, x_rotate_tan) != 0)
            return false;
        if (Float.compare(skewXY.y_rotate_tan, y_rotate_tan) != 0)
            return false;
        return anchorpoint != null ? anchorpoint.equals(skewXY.anchorpoint) : skewXY.anchorpoint == null;
    }

    public PointF getAnchorpoint() {
        return anchorpoint;
    }

    public float getXRotation() {
        return x_rotate_tan;
    }

    public float getYRotation() {
        return y_rotate_tan;
    }

    @Override
    public int hashCode() {
        int result = (x_rotate_tan != +0.0f ? Float.floatToIntBits(x_rotate_tan) : 0);
        result = 31 * result + (y_rotate_tan != +0.0f ? Float.floatToIntBits(y_rotate_tan) : 0);
        result = 31 * result + (anchorpoint != null ? anchorpoint.hashCode() : 0);
        return result;
    }

    public boolean isEmpty()
    {
        // Empty when both tangents are zero or there is no anchor. SkewXY(0.3f, 0) from the
        // two-argument constructor has a null anchor, so it counts as empty despite its non-zero
        // tangent.
        if((x_rotate_tan==0&&y_rotate_tan==0)||anchorpoint==null)
            return true;
        return false;
    }

    public SkewXY(float x_tan,float y_tan)
    {
        this.x_rotate_tan = x_tan;
        this.y_rotate_tan = y_tan;
        this.anchorpoint = null;
    }

    public SkewXY(float x_tan,float y_tan,PointF point)
    {
        this.x_rotate_tan = x_tan;
        this.y_rotate_tan = y_tan;
        // A null point becomes a new PointF at the origin, so this constructor never leaves the
        // anchor null; a given point is kept, not copied.
        if(point!=null)
        {
            this.anchorpoint = point;
        }else
            anchorpoint = new PointF();
    }

    public SkewXY()
    {
        // Zero tangents with an origin anchor, which isEmpty reports as empty.
        this(0,0,new PointF());
    }

    @Override
    public String toString()
    {
        // Shows the tangents only, for example 0.5x0.0; the anchor is left out.
        String name = getXRotation()+"x"+getYRotation();
        return name;
    }

    public SkewXY(SkewXY xy) {
        super();
        this.x_rotate_tan = xy.x_rotate_tan;
        this.y_rotate_tan = xy.y_rotate_tan;

        // The anchor is copied into a new PointF, and a null one becomes the origin, so the copy
        // never shares or lacks an anchor.
        if (xy.anchorpoint != null) {
            this.anchorpoint = new PointF(xy.anchorpoint.x, xy.anchorpoint.y);
        } else {
            this.anchorpoint = new PointF();
        }
    }
}
