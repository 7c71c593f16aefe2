package geometry;

import android.graphics.PointF;

import app.animation.animatable.Point3DAnimatable;
import app.geometry.BezierUtils;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.utils.UserAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Undoable edits of a layer's motion path (its position keyframes).
 */
public final class MotionPathActions {
    private static final float EPSILON = 1e-4f;

    private MotionPathActions() {
    }

    /**
     * Makes the motion path start at a point on segment segmentIndex: fraction is the curve
     * parameter of that point, influence its share of the segment's time. The path is taken as a
     * loop (an open path is closed by a straight segment from its last point back to its first,
     * lasting one average segment) and is walked from the picked point once round, back to it.
     * Every point keeps the time it was reached after the picked point, scaled so the new path
     * spans the old first and last keyframe times. The change is applied before returning; the
     * returned action undoes and redoes it. Returns null when the layer has fewer than two
     * keyframes or the segment does not exist.
     */
    public static UserAction createEaseAction(Layer layer, int segmentIndex, float fraction, float influence) {
        if (layer == null) return null;
        Point3DAnimatable position = layer.getPositionAnimatable();
        List<Keyframe<Point3D>> before = position.copyKeyframes();
        int n = before.size();
        if (n < 2 || segmentIndex < 0 || segmentIndex >= n - 1) return null;
        double t0 = before.get(0).getStartTime(), tLast = before.get(n - 1).getStartTime();
        if (!(tLast > t0)) return null;

        boolean closed = samePoint(before.get(0).getStartValue(), before.get(n - 1).getStartValue());
        // Loop nodes: each starts a segment to the next node; the last segment returns to node 0.
        List<Keyframe<Point3D>> nodes = new ArrayList<>(before.subList(0, closed ? n - 1 : n));
        List<Double> durations = new ArrayList<>();
        for (int i = 0; i < n - 1; i++) durations.add(before.get(i + 1).getStartTime() - before.get(i).getStartTime());
        if (!closed) {
            durations.add((tLast - t0) / (n - 1));
            setHandles(nodes.get(n - 1), null, null);
        }
        double period = 0;
        for (double d : durations) period += d;

        Keyframe<Point3D> seg = before.get(segmentIndex), segEnd = before.get(segmentIndex + 1);
        int startNode;
        Keyframe<Point3D> start = null, end = null;
        double startOffset;
        if (fraction <= EPSILON) {
            startNode = segmentIndex;
            startOffset = 0;
        } else if (fraction >= 1 - EPSILON) {
            startNode = (segmentIndex + 1) % nodes.size();
            startOffset = 0;
        } else {
            // The segment is cut in two; the picked point begins the new path and ends it again.
            Point3D a = seg.getStartValue(), b = segEnd.getStartValue();
            PointF out = new PointF(), lo1 = new PointF(), lo2 = new PointF(), ro1 = new PointF(), ro2 = new PointF();
            BezierUtils.splitCubic(new PointF(a.x, a.y), new PointF(b.x, b.y), seg.getPathCp1(), seg.getPathCp2(),
                    fraction, out, lo1, lo2, ro1, ro2);
            Point3D cut = new Point3D(out.x, out.y, a.z + influence * (b.z - a.z));
            start = seg.clone(seg.getProvider());
            start.setValue(cut);
            setHandles(start, ro1, ro2);
            end = seg.clone(seg.getProvider());
            end.setValue(cut.clone());
            setHandles(end, null, null);
            setHandles(seg, lo1, lo2);
            startNode = (segmentIndex + 1) % nodes.size();
            startOffset = durations.get(segmentIndex) * (1 - influence);
        }

        double scale = (tLast - t0) / period;
        List<Keyframe<Point3D>> after = new ArrayList<>();
        double elapsed = 0;
        if (start != null) {
            start.setStartTime(t0);
            after.add(start);
            elapsed = startOffset;
        }
        for (int k = 0; k < nodes.size(); k++) {
            int index = (startNode + k) % nodes.size();
            Keyframe<Point3D> node = nodes.get(index);
            node.setStartTime(t0 + elapsed * scale);
            after.add(node);
            elapsed += durations.get(index);
        }
        if (end != null) {
            end.setStartTime(tLast);
            after.add(end);
        } else {
            // Back at the starting node: it ends the loop as well as starting it.
            Keyframe<Point3D> first = after.get(0);
            Keyframe<Point3D> last = first.clone(first.getProvider());
            last.setValue(first.getStartValue().clone());
            setHandles(last, null, null);
            last.setStartTime(tLast);
            after.add(last);
        }
        if (start == null && startNode == 0) return null;

        final List<Keyframe<Point3D>> original = position.copyKeyframes();
        UserAction action = new UserAction() {
            @Override
            public void perform() {
                position.updateKeyframes(copy(after));
                layer.markChanged(true, 32);
            }

            @Override
            public void undo() {
                position.updateKeyframes(copy(original));
                layer.markChanged(true, 32);
            }
        };
        action.perform();
        return action;
    }

    private static List<Keyframe<Point3D>> copy(List<Keyframe<Point3D>> keyframes) {
        List<Keyframe<Point3D>> list = new ArrayList<>(keyframes.size());
        for (Keyframe<Point3D> keyframe : keyframes) {
            Keyframe<Point3D> c = keyframe.clone(keyframe.getProvider());
            c.setValue(keyframe.getStartValue().clone());
            list.add(c);
        }
        return list;
    }

    private static void setHandles(Keyframe<Point3D> keyframe, PointF cp1, PointF cp2) {
        keyframe.getState().setPathCp1(cp1 == null ? null : new PointF(cp1.x, cp1.y));
        keyframe.getState().setPathCp2(cp2 == null ? null : new PointF(cp2.x, cp2.y));
    }

    private static boolean samePoint(Point3D a, Point3D b) {
        return a != null && b != null && Math.abs(a.x - b.x) < EPSILON && Math.abs(a.y - b.y) < EPSILON
                && Math.abs(a.z - b.z) < EPSILON;
    }
}
