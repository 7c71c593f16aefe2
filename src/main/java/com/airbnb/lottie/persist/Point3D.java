/*
 * Holds a mutable 3D point of public float x, y and z and converts it to and from Android Point
 * and PointF, RenderScript Float3, ScaleXY and RotationValue. The instance add, min, max and set
 * methods change this object in place; add, min and max return it so calls can be chained. The
 * static min and max, clamp, clone and every to* converter build a new object instead. Input types
 * with only two axes leave z at its current or default 0. equals and hashCode compare exact float
 * bits.
 */
package com.airbnb.lottie.persist;

import android.graphics.Point;
import android.graphics.PointF;
import android.renderscript.Float3;

import com.airbnb.lottie.value.ScaleXY;
import com.airbnb.lottie.value.RotationValue;

import java.io.Serializable;


import app.geometry.MathUtils;

public class Point3D implements Serializable {
    /**
     * This is one shared, mutable instance, so add, min, max or set called on it change it for
     * every holder of the reference.
     */
    public static Point3D zeroPoint = new Point3D();
    public   float x;
    public   float y;
    public   float z;
    public Point3D() {
    }

    /**
     * Adds in place and returns this. A null argument throws NullPointerException.
     */
    public Point3D add(Point3D point) {
        this.x += point.x;
        this.y += point.y;
        this.z += point.z;
        return this;
    }
    /**
     * Only x and y change. For example, (1,2,3) plus PointF(4,5) gives (5,7,3).
     */
    public Point3D add(PointF point) {
        this.x += point.x;
        this.y += point.y;
        return this;
    }
    /**
     * Each axis goes through MathUtils.clamp on its own with the same bounds. The result is a new
     * point, and this one is left unchanged.
     */
    public Point3D clamp(float minf, float maxf) {
        return new Point3D(
                MathUtils.clamp(x,minf,maxf),MathUtils.clamp(y,minf,maxf),MathUtils.clamp(z,minf,maxf)
        );
    }


    /**
     * A null argument is ignored, and z is never touched.
     */
    public void set(PointF pointF) {
        if (pointF == null) {
            return;
        }
        this.x = pointF.x;
        this.y = pointF.y;
    }
    public void set(Point3D pointF) {
        if (pointF == null) {
            return;
        }
        this.x = pointF.x;
        this.y = pointF.y;
        this.z = pointF.z;
    }


    /**
     * Keeps the smaller value on each axis, in place. For example, (1,5,2).min((3,0,2)) becomes
     * (1,0,2).
     */
    public Point3D min(Point3D point) {
        this.x = Math.min(point.x, x);
        this.y = Math.min(point.y, y);
        this.z = Math.min(point.z,z);
        return this;
    }

    public Point3D max(Point3D point) {
        this.x = Math.max(point.x, x);
        this.y = Math.max(point.y, y);
        this.z= Math.max(point.z,z);
        return this;
    }
    /**
     * The int cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
     */
    public int[] toIntArray(){
        return new int[]{(int) x,(int)y,(int)z};
    }
    public PointF toPointF() {
        return new PointF(x, y);
    }
    public Point toPoint(){
        return new Point((int)x,(int)y);
    }
    public float[] toFloatArray(){
        return new float[]{x,y,z};
    }
    public Float3 toFloat3(){
        return new Float3(x,y,z);
    }
    /**
     * Sets the same value on all three axes, for example a uniform scale of 1.
     */
    public Point3D(float val){
        this.x=this.y=this.z =val;
    }
    public Point3D(int x,int y, int z){
        this.x=x;
        this.y=y;
        this.z=z;
    }
    public Point3D(PointF point, float z) {
        if (point != null) {
            this.x = point.x;
            this.y = point.y;
        }
        this.z = z;
    }
    /**
     * Narrowing each double to float may round away precision.
     */
    public Point3D(double x,double y, double z){
        this.x=(float)x;
        this.y=(float)y;
        this.z=(float)z;
    }public Point3D(float x,float y, float z){
        this.x=x;
        this.y=y;
        this.z=z;
    }
    /**
     * z keeps its default of 0.
     */
    public Point3D(float x,float y){
        this.x=x;
        this.y=y;
    }
    public Point3D(Point point, float z) {
        if (point != null) {
            this.x = point.x;
            this.y = point.y;
        }
        this.z = z;
    }
    public Point3D(PointF point) {
        if (point != null) {
            this.x = point.x;
            this.y = point.y;
        }
    }
    public Point3D(Point point) {
        if (point != null) {
            this.x = point.x;
            this.y = point.y;
        }
    }
    public Point3D(Point3D point) {
        if (point != null) {
            this.x = point.x;
            this.y = point.y;
            this.z = point.z;
        }
    }
    public void set(float x,float y,float z){
        this.x=x;
        this.y=y;
        this.z=z;
    }
    /**
     * Only z is passed to RotationValue; x and y are dropped.
     */
    public RotationValue toRotationXYZ() {
        return new RotationValue(z);
    }
    public ScaleXY toScaleXY() {
        return new ScaleXY(x, y);
    }
    /**
     * A null scale leaves all axes at 0. z stays 0 in either case.
     */
    public Point3D(ScaleXY scaleValue) {
        if (scaleValue != null) {
            this.x = scaleValue.getScaleX();
            this.y = scaleValue.getScaleY();
        }
    }
    /**
     * Builds a new point from the larger value on each axis, and both inputs stay unchanged. For
     * example, (1,5,2) and (3,0,2) give (3,5,2).
     */
    public static Point3D max(Point3D point3D0, Point3D point3D1) {
        Point3D p = new Point3D(Math.max(point3D0.x, point3D1.x), Math.max(point3D0.y, point3D1.y),Math.max(point3D0.z,point3D1.z));
        return p;
    }

    public static Point3D min(Point3D point3D0, Point3D point3D1) {
        Point3D p = new Point3D(Math.min(point3D0.x, point3D1.x), Math.min(point3D0.y, point3D1.y),Math.min(point3D0.z,point3D1.z));
        return p;
    }

    @Override
    public Point3D clone(){
        return new Point3D(x, y, z);

    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Point3D point3d = (Point3D) o;

        // Float.compare treats NaN as equal to NaN, and 0.0f as different from -0.0f.
        if (Float.compare(point3d.x, x) != 0) return false;
        if (Float.compare(point3d.y, y) != 0) return false;
        return Float.compare(point3d.z, z) == 0;
    }

    @Override
    public int hashCode() {
        // Because -0.0f == +0.0f is true, both zeros hash to 0. Points that are equal still share
        // a hash.
        int result = (x != +0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
        result = 31 * result + (z != +0.0f ? Float.floatToIntBits(z) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Point3D{" +
                "x=" + x +
                ", y=" + y +
                ", z=" + z +
                '}';
    }
}
