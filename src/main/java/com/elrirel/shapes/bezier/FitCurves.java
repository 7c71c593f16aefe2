/*
 * Computes helper points between a begin and an end point from fixed fractions of their x and y
 * spans.
 */
package com.elrirel.shapes.bezier;

import android.graphics.PointF;

public class FitCurves {
    private static float sgBezierCurveinglexA = 0.06f;
    private static float sgBezierCurvingAngleB = 0.62f;
    private static float sgBezierCurvingAngleC = 0.37f;
    private static float sgBezierCurvingAngleD = 0.87f;
    /**
     * 求第一个控制点
     *
     * @param endPoint 结束点
     */

    public static PointF firstControlPoint(PointF beginPoint, PointF endPoint) {
        // For begin (0,0) and end (100,200) this gives (6,124): 6% of the x span and 62% of the y
        // span.
        float xL = endPoint.x - beginPoint.x;
        return new PointF(beginPoint.x + xL * sgBezierCurveinglexA, beginPoint.y + (endPoint.y - beginPoint.y) * sgBezierCurvingAngleB);
    }

    /**
     * 求第二个控制点
     *
     * @param endPoint 结束点
     */
    public static PointF secondControlPoint(PointF beginPoint, PointF endPoint) {

        // The same inputs give (37,174), using 37% of the x span and 87% of the y span.
        float xL = endPoint.x - beginPoint.x;
        return new PointF(beginPoint.x + xL * sgBezierCurvingAngleC, beginPoint.y + (endPoint.y - beginPoint.y) * sgBezierCurvingAngleD);
    }

    /**
     * 求中点的中垂线的上下顶点坐标
     *
     * @param endPoint 结束点
     */
    public static PointF[] midpointControlPoints(PointF beginPoint, PointF endPoint)
    {
        PointF []midpoint = new PointF[2];
        // Both points share the x midway between the ends; the first keeps the begin y and the
        // second the end y, e.g. (50,0) and (50,200).
        midpoint[0]=new PointF((beginPoint.x + endPoint.x) / 2, beginPoint.y);
        midpoint[1]= new PointF((beginPoint.x + endPoint.x) / 2, endPoint.y);
        return midpoint;
    }

    public static class PointE extends PointF {
    }
}
