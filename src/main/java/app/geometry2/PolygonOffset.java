/*
 * Grows and shrinks polygon rings by fixed distances using JTS. offsetPolygons runs each ring
 * through offsetPolygon twice, once with +aug and once with -deflate, and pairs the two results.
 * offsetPolygon either buffers the ring as a polygon or builds a plain offset curve. When a buffer
 * comes back empty, it first drops near-duplicate vertices, then moves the distance toward zero
 * one unit at a time through the OffsetStep callbacks. Each result ring is appended to a
 * caller-supplied list, which is the only output besides the boolean.
 */
package app.geometry2;

import android.graphics.PointF;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;

import app.util2.AppLogger;

import org.locationtech.jts.operation.buffer.BufferParameters;

import org.locationtech.jts.operation.buffer.OffsetCurveBuilder;

public class PolygonOffset {

    public static List<Pair<List<List<PointF>>, List<List<PointF>>>>
    offsetPolygons(boolean jtsbuffer, List<List<PointF>> poly, final int aug, final int deflate) {

        // One pair per input ring, holding the grown rings and the shrunk rings. Rings that fail
        // are left out, so indexes need not match the input.
        List<Pair<List<List<PointF>>, List<List<PointF>>>> ret = new ArrayList<>();
        List<PointF> poly_outb = null;
        List<List<PointF>> aug_poly_out_ring = null;
        List<List<PointF>> deflate_poly_out_ring = null;
        for (List<PointF> poly_outb_ : poly) {
            // Empty rings are skipped. When both aug and deflate are zero or below, nothing is
            // offset and an empty list is returned.
            if (poly_outb_.size() > 0 && (aug > 0 || deflate > 0)) {
                poly_outb = poly_outb_;
                //增加的多边形
                List<List<PointF>> aug_poly_out = new ArrayList<>();
                if (aug != 0) {
                    // Retry policy for growing: the distance drops by 1 while it stays positive.
                    // With aug=3, the tries are 3, 2 and 1, and then canRetry(1) is false.
                    PolygonOffset.offsetPolygon(poly_outb, jtsbuffer, aug, aug_poly_out, new PolygonOffset.OffsetStep() {
                        @Override
                        public float nextDistance(float cur) {
                            return cur - 1f;
                        }

                        @Override
                        public boolean canRetry(float cur) {
                            return cur - 1f > 0;
                        }
                    });
                } else {
                    // The new list holds the same PointF objects as the input, so later mutation
                    // of those points shows in both.
                    List<PointF> pts = new ArrayList<>(poly_outb.size());
                    pts.addAll(poly_outb);
                    aug_poly_out.add(pts);
                }
                //减少的多边形
                List<List<PointF>> deflate_poly_out = new ArrayList<>();
                if (deflate != 0) {
                    // A negative distance shrinks the ring. With deflate=3, the tries are -3, -2
                    // and -1, and canRetry(-1) is false because 0 < 0 fails.
                    PolygonOffset.offsetPolygon(poly_outb, jtsbuffer, -deflate, deflate_poly_out, new PolygonOffset.OffsetStep() {
                        @Override
                        public float nextDistance(float cur) {
                            return cur + 1f;
                        }

                        @Override
                        public boolean canRetry(float cur) {
                            return cur + 1f < 0;
                        }
                    });
                } else {
                    List<PointF> pts = new ArrayList<>(poly_outb.size());
                    pts.addAll(poly_outb);
                    deflate_poly_out.add(pts);
                }
                // offsetPolygon's boolean is ignored here. An empty output list is the only
                // failure signal seen, and then the whole pair is dropped and logged.
                if (aug_poly_out.size() > 0 && deflate_poly_out.size() > 0) {
                    aug_poly_out_ring = aug_poly_out;
                    deflate_poly_out_ring = deflate_poly_out;

                    ret.add(new Pair<>(aug_poly_out_ring, deflate_poly_out_ring));
                } else {
                    AppLogger.error("MyMeshUtils", "aug_pt.size:%d == 0 or deflate_pt.size:%d == 0", aug_poly_out.size(), deflate_poly_out.size());
                }
            }
        }

        return ret;
    }


    /**
     * Callbacks consulted only in the jtsbuffer path, after the buffer has come back empty and
     * vertex simplification has already been tried. canRetry is checked before nextDistance
     * supplies the next distance.
     */
    public interface OffsetStep {
        float nextDistance(float cur);

        boolean canRetry(float cur);
    }

    /*
     * 多边形偏移
     */
    public static boolean offsetPolygon(List<PointF> poly, boolean jtsbuffer, float distance, List<List<PointF>> poly_ret, PolygonOffset.OffsetStep offsetStep) {
        try {
            // A zero distance returns new PointF copies without involving JTS, so it never fails.
            if (distance == 0) {
                List<PointF> pts = new ArrayList<>();
                for (PointF pointF : poly) {
                    pts.add(new PointF(pointF.x, pointF.y));
                }
                poly_ret.add(pts);
                return true;
            }

            GeometryFactory gf = new GeometryFactory();

            // One coordinate per input point and no closing point added. In the jtsbuffer path,
            // JTS's createPolygon needs the first and last points equal and at least four points;
            // otherwise it throws and the method returns false from the catch.
            Coordinate[] coordinates = new Coordinate[poly.size()];
            int index = 0;

            int max_x = 0;
            int max_y = 0;
            int min_x = Integer.MAX_VALUE;
            int min_y = Integer.MAX_VALUE;
            for (PointF pt : poly) {
                Coordinate coordinate = new Coordinate(pt.x, pt.y);
                coordinates[index++] = coordinate;
                if (pt.x < min_x)
                    min_x = (int) pt.x;
                if (pt.y < min_y)
                    min_y = (int) pt.y;
                if (pt.x > max_x)
                    max_x = (int) pt.x;
                if (pt.y > max_y)
                    max_y = (int) pt.y;
            }


            if (jtsbuffer) {
                Geometry gm = gf.createPolygon(coordinates);
                Geometry geo_out = null;
                boolean simplify = false;
                // 12 segments per quarter circle and end cap style 1 (round). The loop repeats
                // while the result is empty and ends either with a non-empty geometry or through
                // the break below.
                while ((geo_out = gm.buffer(distance, 12, 1)).isEmpty()) {
                    // The first empty result triggers one simplification pass at the unchanged
                    // distance. Only later empty results change the distance.
                    if (!simplify) {
                        //简化新的多边形
                        List<Coordinate> coor_list = new ArrayList<>(coordinates.length);
                        //简化点坐标
                        coor_list.add(coordinates[0]);
                        // Keeps the first and last points, so the ring stays closed. Point i is
                        // dropped when point i+1 is within 1 on both axes. For
                        // (0,0),(5,0),(5.5,0.5),(5,5),(0,0), (5,0) is dropped and 4 points remain.
                        // Fewer than four remaining points makes createPolygon throw.
                        for (int i = 1; i < coordinates.length - 1; i++) {
                            if (!(Math.abs(coordinates[i].x - coordinates[i + 1].x) <= 1
                                    && Math.abs(coordinates[i].y - coordinates[i + 1].y) <= 1)) {
                                coor_list.add(coordinates[i]);
                            }
                        }
                        coor_list.add(coordinates[coordinates.length - 1]);
                        coordinates = new Coordinate[coor_list.size()];
                        coor_list.toArray(coordinates);

                        gm = gf.createPolygon(coordinates);

                        simplify = true;
                    } else if (!offsetStep.canRetry(distance)) {
                        AppLogger.error("MyMeshUtils", "polygon offset return empty,no more retry cur:%f", distance);
                        break;
                    } else {
                        gm = gf.createPolygon(coordinates);
                        float new_distance = offsetStep.nextDistance(distance);
                        AppLogger.error("MyMeshUtils", "polygon offset return empty,retry next:%f,cur:%f", new_distance, distance);
                        distance = new_distance;
                    }
                }
                // Each part becomes its own list. JTS getCoordinates on a part also appends the
                // coordinates of its holes after the shell, all in one flat list.
                if (geo_out instanceof MultiPolygon) {
                    for (int k = 0; k < ((MultiPolygon) geo_out).getNumGeometries(); k++) {
                        Geometry geometry1 = ((MultiPolygon) geo_out).getGeometryN(k);
                        Coordinate[] list = geometry1.getCoordinates();
                        if (list != null && list.length > 0) {
                            int len = list.length;
                            List<PointF> points = new ArrayList<>(len);
                            for (int i = 0; i < len; i++) {
                                // Any coordinate with a NaN x or y is dropped from the ring.
                                if (Double.isNaN(list[i].x) || Double.isNaN(list[i].y))
                                    continue;
                                points.add(new PointF((float) list[i].x, (float) list[i].y));
                            }
                            poly_ret.add(points);
                        }
                    }
                    return true;
                }
                // For a single Polygon only the exterior ring is kept and its holes are discarded.
                // Any other geometry type contributes all of its coordinates.
                Coordinate[] list = geo_out instanceof Polygon
                        ? ((Polygon) geo_out).getExteriorRing().getCoordinates()
                        : geo_out.getCoordinates();
                if (list != null && list.length > 0) {
                    int len = list.length;
                    List<PointF> points = new ArrayList<>(len);
                    for (int i = 0; i < len; i++) {
                        if (Double.isNaN(list[i].x) || Double.isNaN(list[i].y))
                            continue;
                        points.add(new PointF((float) list[i].x, (float) list[i].y));
                    }
                    poly_ret.add(points);
                }
            } else {
                //不精确的偏移
                BufferParameters bufferParameters = new BufferParameters();
                // Offset curve of the raw point sequence, treated as a line. It does not require a
                // closed ring, uses the same 12 segments and round end cap as the buffer path, and
                // is never retried when the result is empty.
                bufferParameters.setQuadrantSegments(12);
                bufferParameters.setEndCapStyle(1);
                PrecisionModel precisionModel = gf.getPrecisionModel();
                OffsetCurveBuilder offsetCurveBuilder = new OffsetCurveBuilder(precisionModel, bufferParameters);
                Coordinate[] list = offsetCurveBuilder.getOffsetCurve(coordinates, distance);
                if (list != null && list.length > 0) {
                    int len = list.length;
                    List<PointF> points = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        if (Double.isNaN(list[i].x) || Double.isNaN(list[i].y))
                            continue;
                        points.add(new PointF((float) list[i].x, (float) list[i].y));
                    }
                    poly_ret.add(points);
                }
            }
        } catch (Exception e) {
            // Any JTS or indexing exception ends here with false. Nothing is appended after the
            // throw point.
            AppLogger.error("MyMeshUtils", e);
            return false;
        }

        // True only means no exception was thrown; poly_ret may have received no ring at all.
        return true;
    }
}
