/*
 * Repairs invalid JTS polygons and converts PointF rings to and from JTS geometries. For an
 * invalid geometry, makeValid feeds every shell and hole ring through collectLines into one
 * Polygonizer. collectLines nodes each ring by a self-union, and symDifferenceAll folds the
 * resulting faces back into a single geometry. validatePolygonRings builds a polygon from the
 * caller's points and runs makeValid on it. It splits the result into point lists and falls back
 * to the original points whenever repair gives nothing usable.
 */
package app.geometry2;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.polygonize.Polygonizer;

import app.util2.AppLogger;

public class PolygonValidator {
    /**
     * Adds the line, unioned with its own start point, to the polygonizer.
     * A LinearRing is first copied into a plain LineString.
     *
     * @param geom        a lineal Geometry
     * @param polygonizer the polygonizer to add the rings to
     */
    public static void collectLines(LineString geom, Polygonizer polygonizer) {
        // check if this line is closed
        if (geom instanceof LinearRing) {
            // convert the ring into a plain line string
            geom = geom.getFactory().createLineString(geom.getCoordinateSequence());
        }
        // The union with a point already on the line makes JTS node the linework, splitting it at
        // every self-crossing. Polygonizer only forms faces from properly noded edges.
        polygonizer.add(geom.union(geom.getFactory().createPoint(geom.getCoordinateN(0))));
    }

    /**
     * 获取外环和内环
     */
    public static void collectPolygonRings(Polygon geom, Polygonizer polygonizer) {
        // All rings of the polygon, shell first and then holes, go into the same polygonizer, so
        // faces are formed across all of them together.
        collectLines(geom.getExteriorRing(), polygonizer);
        for (int i = geom.getNumInteriorRing() - 1; i >= 0; i--) {
            collectLines(geom.getInteriorRingN(i), polygonizer);
        }
    }

    public static Geometry symDifferenceAll(Collection<Polygon> list,GeometryFactory factory) {
        // No faces gives null, which callers must handle. A single face is returned as is.
        switch (list.size()) {
            case 0:
                return null;
            case 1:
                return list.iterator().next();
        }
        Iterator<Polygon> iterator=list.iterator();
        Geometry ret=iterator.next();
        // Folds left to right, so for faces A, B and C the result is (A xor B) xor C. Areas
        // covered an odd number of times survive.
        while (iterator.hasNext()){
            ret=ret.symDifference(iterator.next());
        }
        return ret;
    }

    public static Geometry makeValid(Geometry geometry, boolean preserveType) {
        if (geometry instanceof Polygon) {
            // An invalid polygon is rebuilt from its noded rings, and the result may be a Polygon,
            // a MultiPolygon, another collection, or null.
            if (!geometry.isValid()) {
                Polygonizer polygonizer = new Polygonizer();
                collectPolygonRings((Polygon) geometry, polygonizer);
                geometry = symDifferenceAll(polygonizer.getPolygons(), geometry.getFactory());
            } else if (preserveType) {
                // normalize works in place, so the caller's valid geometry is reordered into
                // canonical vertex order rather than copied.
                geometry.normalize();
            }
            return geometry;
        } else if (geometry instanceof MultiPolygon) {
            if (!geometry.isValid()) {
                Polygonizer polygonizer = new Polygonizer();
                // The rings of every part share one polygonizer, so overlapping parts are resolved
                // against each other.
                for (int i = geometry.getNumGeometries() - 1; i >= 0; i--) {
                    Polygon polygon = (Polygon) geometry.getGeometryN(i);
                    collectPolygonRings(polygon, polygonizer);
                }
                geometry = symDifferenceAll(polygonizer.getPolygons(), geometry.getFactory());
            } else if (preserveType) {
                geometry.normalize();
            }
            return geometry;
        } else {
            // Geometries that are neither Polygon nor MultiPolygon are returned untouched, even
            // when invalid.
            return geometry;
        }
    }

    public static List<List<PointF>> validatePolygon(List<PointF> points, boolean preserveType) {
        // Passing false for omitEnd means makeValid never normalizes a valid polygon on this path.
        return validatePolygonRings(points, preserveType, false);
    }
    public static List<List<PointF>> validatePolygonRings(List<PointF> points, boolean preserveType, boolean omitEnd) {
        List<List<PointF>> pointsRet = new ArrayList<>();
        // Empty input, or preserveType false, returns a list whose only element is the very same
        // input list, with no copy and no repair.
        if (points.size() < 1 || !preserveType) {
            pointsRet.add(points);
            return pointsRet;
        }
        try {
            GeometryFactory factory = new GeometryFactory();
            // Here preserveType is true, so the array holds exactly the input points. The caller's
            // ring must already be closed, or createPolygon throws and the input comes back
            // through the catch.
            Coordinate[] coordinates = new Coordinate[!preserveType ? points.size() + 1 : points.size()];
            int i = 0;
            for (PointF polygon : points) {
                Coordinate coordinate = new Coordinate(polygon.x, polygon.y);
                coordinates[i++] = coordinate;
            }
            Coordinate coordinate = null;
            if (!preserveType) {
                coordinate = new Coordinate(points.get(0).x, points.get(0).y);
                coordinates[coordinates.length - 1] = coordinate;
            }

            // omitEnd is passed as makeValid's preserveType, so it only controls whether a valid
            // polygon gets normalized.
            Geometry geometry = PolygonValidator.makeValid(factory.createPolygon(coordinates), omitEnd);
            // Null comes from symDifferenceAll when the polygonizer found no faces; the input is
            // returned unchanged.
            if (geometry == null) {
                pointsRet.add(points);
                return pointsRet;
            }

            //拆分修复的多边形
            if (geometry instanceof MultiPolygon) {
                for (int j = 0; j < ((MultiPolygon) geometry).getNumGeometries(); j++) {
                    // getCoordinates of each part includes its holes' coordinates after the shell
                    // and keeps each ring's closing point.
                    Coordinate[] coors = ((MultiPolygon) geometry).getGeometryN(j).getCoordinates();
                    List<PointF> pointFS = new ArrayList<>(coors.length);
                    for (Coordinate coor : coors) {
                        pointFS.add(new PointF((float) coor.x, (float) coor.y));
                    }
                    if (pointFS.size() > 0) {
                        //修复后丢弃起始重复点
                        if (!preserveType) {
                            PointF pointF0 = pointFS.get(0);
                            PointF pointFe = pointFS.get(pointFS.size() - 1);
                            if (pointF0.x == coordinate.x && pointF0.y == coordinate.y
                                    && pointF0.equals(pointFe)) {
                                pointFS.remove(pointFS.size() - 1);
                            }
                        }
                        pointsRet.add(pointFS);
                    }
                }
            } else if (geometry instanceof Polygon) {
                // As with each part above, holes are flattened into the same list after the shell.
                Coordinate[] coors = geometry.getCoordinates();
                List<PointF> pointFS = new ArrayList<>(coors.length);
                for (Coordinate coor : coors) {
                    pointFS.add(new PointF((float) coor.x, (float) coor.y));
                }
                if (pointFS.size() > 0) {
                    //修复后丢弃起始重复点
                    if (!preserveType) {
                        PointF pointF0 = pointFS.get(0);
                        PointF pointFe = pointFS.get(pointFS.size() - 1);
                        if (pointF0.x == coordinate.x && pointF0.y == coordinate.y
                                && pointF0.equals(pointFe)) {
                            pointFS.remove(pointFS.size() - 1);
                        }
                    }
                    pointsRet.add(pointFS);
                }
            }
            // Any other result type, such as a geometry collection, adds no list, so the original
            // points are returned instead.
            if (pointsRet.size() < 1) {
                pointsRet.add(points);
            }
        } catch (Exception e) {
            // Lists collected before the exception are kept. The input is added only when nothing
            // was collected.
            AppLogger.error("PolygonValidate", e);
            if (pointsRet.size() < 1) {
                pointsRet.add(points);
            }
        }
        return pointsRet;
    }
}
