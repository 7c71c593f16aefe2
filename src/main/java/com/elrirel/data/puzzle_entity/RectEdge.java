/*
 * Describes an edge as two Coordinates and a type string. Its static helpers test whether points
 * are collinear by comparing cross products, so they need no division and no special case for
 * vertical lines.
 */
package com.elrirel.data.puzzle_entity;

public class RectEdge {
    public Coordinates point1;
    public Coordinates point2;

    /**
     * Endpoints are compared in order, so an edge with swapped endpoints does not match. The edge
     * passed in, its two points and its type must be non-null.
     */
    public boolean equals(RectEdge edge){
        return edge.point1.equals(point1)&&edge.point2.equals(point2)&&edge.getEdgetype().equals(edgeType);
    }

    String edgeType;

    public RectEdge(){

    }
    public RectEdge(Coordinates point1, Coordinates point2,String edgetype){
        this.point1=point1;
        this.point2=point2;
        this.edgeType=edgetype;
    }

    /**
     * 检测三个点是否在同一条直线上
     *
     * @param point1 点1
     * @param point2 点2
     * @param point3 点3
     * @return true 在
     */
    public static boolean check3PointSameOnLine(Coordinates point1, Coordinates point2, Coordinates point3)
    {
        // The points are collinear when the cross product of (p3-p1) and (p2-p1) is zero. For
        // example, (0,0), (1,1), (2,2) gives 2*1 == 2*1.
        if ((point3.getX() - point1.getX()) * (point2.getY() - point1.getY()) == (point3.getY() - point1.getY())
                * (point2.getX() - point1.getX())) {
            return true;
        }
        return false;
    }

    /**
     * 检测四个点是否在同一条直线上
     */
    public static boolean check4PointSameOnLine(Coordinates point1, Coordinates point2, Coordinates point3, Coordinates point4){
        // Tests point1 and then point2 against the line through point3 and point4. If point3 and
        // point4 coincide, both products are zero and the result is always true.
        boolean ok1= check3PointSameOnLine(point3,point4,point1);
        if(ok1){
            return check3PointSameOnLine(point3,point4,point2);
        }
        return  ok1;//四点不在同一条直线上
    }

    public String getEdgetype() {
        return edgeType;
    }

    public void setEdgetype(String mEdgetype) {
        edgeType = mEdgetype;
    }
}
