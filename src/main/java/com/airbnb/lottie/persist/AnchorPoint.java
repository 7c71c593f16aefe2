/*
 * Holds a 3D anchor position plus an accumulated adjustment offset, both starting out as the
 * shared Point3D.zeroPoint sentinel. Every setter and adder checks by identity whether a field
 * still points at that sentinel. If it does, the field gets a new Point3D; otherwise the field's
 * own instance is changed, so nothing is ever written through the shared zero point. The copy
 * constructor keeps this invariant by copying owned points and re-using only the sentinel.
 */
package com.airbnb.lottie.persist;

import android.graphics.PointF;

public class AnchorPoint {
    protected Point3D anchorPoint;
    protected Point3D adjustValue;

    public AnchorPoint() {
        this.anchorPoint = Point3D.zeroPoint;
        this.adjustValue = Point3D.zeroPoint;
    }

    public void addAdjustValue(Point3D adjustValue) {
        // This is an identity check, not equals, so a field that holds its own Point3D with zero
        // coordinates is still updated in place.
        if (this.adjustValue != Point3D.zeroPoint) {
            this.adjustValue.add(adjustValue);
        } else {
            // On the first adjustment, zero plus the argument is just a copy of the argument.
            this.adjustValue = new Point3D(adjustValue);
        }
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnchorPoint)) return false;

        AnchorPoint that = (AnchorPoint) o;

        if (anchorPoint != null ? !anchorPoint.equals(that.anchorPoint) : that.anchorPoint != null) return false;
        return adjustValue != null ? adjustValue.equals(that.adjustValue) : that.adjustValue == null;
    }

    /**
     * Returns the shared zeroPoint instance when no adjustment has been set, and otherwise the
     * live internal point rather than a copy.
     */
    public Point3D getAdjustValue() {
        return adjustValue;
    }

    public float getAdjustX() {
        return adjustValue.x;
    }

    public float getAdjustY() {
        return adjustValue.y;
    }

    public float getAdjustZ() {
        return adjustValue.z;
    }

    public Point3D getAnchorPoint() {
        return anchorPoint;
    }

    public float getAnchorX() {
        return anchorPoint.x;
    }

    public float getAnchorY() {
        return anchorPoint.y;
    }

    public float getAnchorZ() {
        return anchorPoint.z;
    }

    @Override public int hashCode() {
        int result = anchorPoint != null ? anchorPoint.hashCode() : 0;
        result = 31 * result + (adjustValue != null ? adjustValue.hashCode() : 0);
        return result;
    }

    /**
     * Example: on a fresh AnchorPoint(), set(1, 2, 0) allocates a new Point3D(1, 2, 0); a second
     * call to set then overwrites that same object.
     */
    public void set(float anchorX, float anchorY, float anchorZ) {
        if (anchorPoint != Point3D.zeroPoint) {
            anchorPoint.set(anchorX, anchorY, anchorZ);
        } else {
            anchorPoint = new Point3D(anchorX, anchorY, anchorZ);
        }
    }

    public void setAdjustValue(float adjustX, float adjustY, float adjustZ) {
        if (adjustValue != Point3D.zeroPoint) {
            adjustValue.set(adjustX, adjustY, adjustZ);
        } else {
            this.adjustValue = new Point3D(adjustX, adjustY, adjustZ);
        }
    }

    public void setAnchorPoint(Point3D anchorPoint) {
        if (this.anchorPoint != Point3D.zeroPoint) {
            this.anchorPoint.set(anchorPoint);
        } else {
            this.anchorPoint = new Point3D(anchorPoint);
        }
    }

    @Override public String toString() {
        return "AnchorPoint{" +
                "anchorPoint=" + anchorPoint +
                ", adjustValue=" + adjustValue +
                '}';
    }

    /**
     * PointF carries only x and y, so the z of the resulting anchor comes from Point3D's PointF
     * constructor.
     */
    public AnchorPoint(PointF anchor) {
        this.anchorPoint = new Point3D(anchor);
        this.adjustValue = Point3D.zeroPoint;
    }

    public AnchorPoint(float anchorX, float anchorY, float anchorZ) {
        this.anchorPoint = new Point3D(anchorX, anchorY, anchorZ);
        this.adjustValue = Point3D.zeroPoint;
    }

    public void addAdjustValue(PointF adjustValue) {
        if (this.adjustValue != Point3D.zeroPoint) {
            this.adjustValue.add(adjustValue);
        } else {
            this.adjustValue = new Point3D(adjustValue);
        }
    }

    public AnchorPoint(float anchorX, float anchorY) {
        // The two-value form fixes z at 0.
        this.anchorPoint = new Point3D(anchorX, anchorY, 0);
        this.adjustValue = Point3D.zeroPoint;
    }

    public AnchorPoint(Point3D anchorPoint) {
        this.anchorPoint = new Point3D(anchorPoint);
        this.adjustValue = Point3D.zeroPoint;
    }

    public void setAdjustValue(Point3D adjustValue) {
        if (this.adjustValue != Point3D.zeroPoint) {
            this.adjustValue.set(adjustValue);
        } else {
            this.adjustValue = new Point3D(adjustValue);
        }
    }

    public void setAnchorPoint(PointF anchorPoint) {
        if (this.anchorPoint != Point3D.zeroPoint) {
            this.anchorPoint.set(anchorPoint);
        } else {
            this.anchorPoint = new Point3D(anchorPoint);
        }
    }

    /**
     * A null source yields an anchor from Point3D's no-argument constructor and the zero sentinel
     * for the adjustment.
     */
    public AnchorPoint(AnchorPoint anchorPoint) {
        if (anchorPoint != null) {
            this.anchorPoint = new Point3D(anchorPoint.anchorPoint);
            // The sentinel is shared rather than copied, so the copy's setters still allocate on
            // first write instead of touching zeroPoint.
            if (anchorPoint.adjustValue != Point3D.zeroPoint) {
                this.adjustValue = new Point3D(anchorPoint.adjustValue);
            } else {
                this.adjustValue = Point3D.zeroPoint;
            }
        } else {
            this.anchorPoint = new Point3D();
            this.adjustValue = Point3D.zeroPoint;
        }
    }
}
