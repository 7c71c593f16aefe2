package pointeditor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import app.geometry.SpatialPath;

import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;

import java.util.List;

import layout.ae.ui.view.motionpath.MotionPathEditView;

/**
 * 3D point editor of the motion path view: shows the path in a perspective view that orbits the
 * composition centre, draws x/y/z axis arrows on the selected keyframe and hit-tests them and the
 * keyframes. Coordinates are composition pixels (x right, y down, z into the screen).
 */
public class AttributeBinding {
    private static final float DEFAULT_YAW = -30f;
    private static final float DEFAULT_PITCH = 20f;
    private static final int[] AXIS_COLORS = {0xFFFF5252, 0xFF69F0AE, 0xFF448AFF};

    public final MotionPathEditView view;
    public final Projector projector = new Projector();
    /** Axis arrow last pressed (0 x, 1 y, 2 z), -1 for none. */
    public int activeAxis = -1;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public AttributeBinding(MotionPathEditView view) {
        this.view = view;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0x66FFFFFF);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setColor(0xFFFFFFFF);
        pointPaint.setStyle(Paint.Style.FILL);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Screen pixels per dp: touch moves are measured in it. */
    public float getUnitSize() {
        return view.baseSize;
    }

    /** Back to the default viewing angle. */
    public void resetView() {
        projector.yaw = DEFAULT_YAW;
        projector.pitch = DEFAULT_PITCH;
        activeAxis = -1;
    }

    public void clear() {
        activeAxis = -1;
    }

    public void beginDrag() {
        activeAxis = -1;
    }

    /** The axis arrow of the selected keyframe under (x, y), or -1. */
    public int hitAxis(float x, float y) {
        activeAxis = -1;
        Keyframe<Point3D> selected = view.getSelectedKeyframe();
        if (selected == null || selected.getStartValue() == null) return -1;
        Point3D v = selected.getStartValue();
        float px = v.x * view.getCompositionWidth(), py = v.y * view.getCompositionHeight(), pz = v.z;
        PointF origin = projector.project(px, py, pz);
        float best = hitRadius() * hitRadius();
        for (int axis = 0; axis < 3; axis++) {
            PointF tip = arrowTip(px, py, pz, axis, origin);
            if (tip == null) continue;
            float d2 = distanceToSegment2(x, y, origin, tip);
            // Only the outer part of the arrow counts, so the point itself stays pickable.
            if (d2 < best && squared(x - origin.x, y - origin.y) > squared(getUnitSize() * 8f, 0)) {
                best = d2;
                activeAxis = axis;
            }
        }
        return activeAxis;
    }

    /** The keyframe whose point is nearest (x, y) within the touch radius, or -1. */
    public int hitPoint(float x, float y) {
        List<Keyframe<Point3D>> keyframes = view.getKeyframes();
        int hit = -1;
        float best = hitRadius() * hitRadius();
        for (int i = 0; i < keyframes.size(); i++) {
            Point3D v = keyframes.get(i).getStartValue();
            if (v == null) continue;
            PointF p = projectPoint(v);
            float d2 = squared(x - p.x, y - p.y);
            if (d2 < best) {
                best = d2;
                hit = i;
            }
        }
        return hit;
    }

    public PointF projectCoordinates(float x, float y, float z) {
        return projector.project(x, y, z);
    }

    /** A stored position: x and y normalized to the composition size, z in pixels. */
    public PointF projectPoint(Point3D point) {
        return projector.project(point.x * view.getCompositionWidth(), point.y * view.getCompositionHeight(), point.z);
    }

    public void draw(Canvas canvas) {
        float unit = getUnitSize();
        float w = view.getCompositionWidth(), h = view.getCompositionHeight();
        framePaint.setStrokeWidth(unit);
        pathPaint.setStrokeWidth(1.5f * unit);
        axisPaint.setStrokeWidth(2f * unit);

        // The composition frame at depth 0.
        path.reset();
        PointF c0 = projector.project(0, 0, 0);
        path.moveTo(c0.x, c0.y);
        PointF c1 = projector.project(w, 0, 0);
        path.lineTo(c1.x, c1.y);
        PointF c2 = projector.project(w, h, 0);
        path.lineTo(c2.x, c2.y);
        PointF c3 = projector.project(0, h, 0);
        path.lineTo(c3.x, c3.y);
        path.close();
        canvas.drawPath(path, framePaint);

        List<Keyframe<Point3D>> keyframes = view.getKeyframes();
        if (keyframes.size() >= 2) {
            SpatialPath[] curves = view.getCurves();
            path.reset();
            PointF first = projectPoint(keyframes.get(0).getStartValue());
            path.moveTo(first.x, first.y);
            for (SpatialPath curve : curves) {
                for (int j = 1; j <= 32; j++) {
                    float[] p = curve.sampleAt(j / 32f);
                    if (p == null) continue;
                    PointF q = projector.project(p[0], p[1], p[2]);
                    path.lineTo(q.x, q.y);
                }
            }
            canvas.drawPath(path, pathPaint);
        }

        int selectedIndex = view.getSelectedIndex();
        for (int i = 0; i < keyframes.size(); i++) {
            Point3D v = keyframes.get(i).getStartValue();
            if (v == null) continue;
            PointF p = projectPoint(v);
            pointPaint.setColor(i == selectedIndex ? 0xFF00C8FF : 0xFFFFFFFF);
            canvas.drawCircle(p.x, p.y, (i == selectedIndex ? 6f : 4.5f) * unit, pointPaint);
        }

        Keyframe<Point3D> selected = view.getSelectedKeyframe();
        if (selected != null && selected.getStartValue() != null) {
            Point3D v = selected.getStartValue();
            float px = v.x * w, py = v.y * h, pz = v.z;
            PointF origin = projector.project(px, py, pz);
            for (int axis = 0; axis < 3; axis++) {
                PointF tip = arrowTip(px, py, pz, axis, origin);
                if (tip == null) continue;
                axisPaint.setColor(AXIS_COLORS[axis]);
                axisPaint.setStrokeWidth((axis == activeAxis ? 3.5f : 2f) * unit);
                canvas.drawLine(origin.x, origin.y, tip.x, tip.y, axisPaint);
                // Arrow head: two strokes back from the tip at 30 degrees.
                float dx = tip.x - origin.x, dy = tip.y - origin.y;
                float len = (float) Math.hypot(dx, dy);
                float ux = dx / len, uy = dy / len, head = 8f * unit;
                float cos = 0.866f, sin = 0.5f;
                canvas.drawLine(tip.x, tip.y, tip.x - head * (ux * cos - uy * sin), tip.y - head * (uy * cos + ux * sin), axisPaint);
                canvas.drawLine(tip.x, tip.y, tip.x - head * (ux * cos + uy * sin), tip.y - head * (uy * cos - ux * sin), axisPaint);
            }
        }
    }

    /** End of the fixed-length screen arrow along axis from the point, or null when the axis points at the viewer. */
    private PointF arrowTip(float px, float py, float pz, int axis, PointF origin) {
        PointF dir = projector.axisDirection(px, py, pz, axis);
        float len = (float) Math.hypot(dir.x, dir.y);
        if (!(len > 1e-3f)) return null;
        float arm = 48f * getUnitSize();
        return new PointF(origin.x + dir.x / len * arm, origin.y + dir.y / len * arm);
    }

    private float hitRadius() {
        return 22f * getUnitSize();
    }

    private static float squared(float dx, float dy) {
        return dx * dx + dy * dy;
    }

    private static float distanceToSegment2(float x, float y, PointF a, PointF b) {
        float vx = b.x - a.x, vy = b.y - a.y;
        float l2 = vx * vx + vy * vy;
        float t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * vx + (y - a.y) * vy) / l2));
        return squared(x - (a.x + t * vx), y - (a.y + t * vy));
    }

    /**
     * Perspective projection of composition space into the view: the scene turns about the
     * composition centre by yaw (about the vertical axis) and pitch (about the horizontal axis),
     * and the composition is fitted into the view at two thirds of its size.
     */
    public class Projector {
        public float yaw = DEFAULT_YAW;
        public float pitch = DEFAULT_PITCH;

        /** Turns the view by the given degrees; pitch stays within -89..89. */
        public void rotate(float deltaYaw, float deltaPitch) {
            yaw = (yaw + deltaYaw) % 360f;
            pitch = Math.max(-89f, Math.min(89f, pitch + deltaPitch));
        }

        public PointF project(float x, float y, float z) {
            float w = view.getCompositionWidth(), h = view.getCompositionHeight();
            float cx = x - w / 2f, cy = y - h / 2f;
            double ya = Math.toRadians(yaw), pa = Math.toRadians(pitch);
            float x1 = (float) (cx * Math.cos(ya) + z * Math.sin(ya));
            float z1 = (float) (-cx * Math.sin(ya) + z * Math.cos(ya));
            float y2 = (float) (cy * Math.cos(pa) - z1 * Math.sin(pa));
            float z2 = (float) (cy * Math.sin(pa) + z1 * Math.cos(pa));
            float distance = 2f * Math.max(w, h);
            // Points behind the camera are held just in front of it.
            float perspective = distance / Math.max(distance + z2, distance * 0.05f);
            float vw = view.getWidth(), vh = view.getHeight();
            float fit = Math.min(vw / w, vh / h) * 2f / 3f;
            if (!(fit > 0)) fit = 1f;
            return new PointF(vw / 2f + x1 * perspective * fit, vh / 2f + y2 * perspective * fit);
        }

        /** On-screen change per composition pixel moved along axis (0 x, 1 y, 2 z) at the point. */
        public PointF axisDirection(float x, float y, float z, int axis) {
            float step = Math.max(view.getCompositionWidth(), view.getCompositionHeight()) / 100f;
            PointF a = project(x, y, z);
            PointF b = project(axis == 0 ? x + step : x, axis == 1 ? y + step : y, axis == 2 ? z + step : z);
            return new PointF((b.x - a.x) / step, (b.y - a.y) / step);
        }

        /**
         * How far (composition pixels) to move the point along axis so that its projection
         * follows the screen drag (dx, dy) along the axis' on-screen direction. Not finite when
         * the axis points at the viewer.
         */
        public float dragAlongAxis(float x, float y, float z, int axis, float dx, float dy) {
            PointF dir = axisDirection(x, y, z, axis);
            return (dx * dir.x + dy * dir.y) / (dir.x * dir.x + dir.y * dir.y);
        }
    }
}
