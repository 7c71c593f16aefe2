/*
 * Builds motion-path presets for a layer's position animation and writes them back as keyframes.
 * readEndpoints takes the first and last position keyframes in layer pixels. A generator then
 * turns them into PathVertex lists: the chord shapes, an orbit or spiral, a parsed SVG path, or a
 * text outline. assignTimes spreads the endpoint times along each path by segment length.
 * applyPreset replaces the position keyframes through an undoable UserAction. Text presets take
 * two steps: createTextPreset captures a TextPathSpec from the layer on the main thread, and
 * buildTextPath works from that spec alone, without the layer.
 */
package layout.ae.ui.motionpath;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Typeface;

import androidx.annotation.UiThread;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.animation.keyframe.KeyframeContext;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.utils.UserAction;

import java.util.ArrayList;
import java.util.List;

import interpolation.Interpolators;

import app.shape.SvgParser;

import app.util2.AppLogger;
import app.util2.ThreadPools;

/**
 * 运动路径预设生成器：根据图层首尾关键帧生成路径点、控制点与时间，并写回图层。
 */
public class MotionPathPresetGenerator {

    /** 位移预设图层端点描述（均为图层空间 px，时间为关键帧时间）。 */
    public static class PathEndpoints {
        /**
         * start and end come from the first and last keyframes, but generatePath may move end onto
         * the chord's default length, so the path can stop short of the last keyframe.
         */
        public PointF start;
        public PointF end;
        public double startTime;
        public double endTime;
        public float startZ;
        public float endZ;
    }

    /**
     * Immutable snapshot for buildTextPath; centerX, centerY and radius are the values
     * computeCenter produced when the spec was made.
     */
    public static final class TextPathSpec {
        public final String text;
        public final Typeface typeface;
        public final float centerX;
        public final float centerY;
        public final float radius;
        public final float startZ;
        public final float endZ;
        public final double startTime;
        public final double endTime;

        public TextPathSpec(String text, Typeface typeface, float centerX, float centerY, float radius,
                     float startZ, float endZ, double startTime, double endTime) {
            // The text is trimmed here too, so a spec built directly still holds the same text
            // that isValidText checks.
            this.text = text == null ? null : text.trim();
            this.typeface = typeface;
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
            this.startZ = startZ;
            this.endZ = endZ;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * Built through success or failed, exactly one of points and failure is non-null; the public
     * constructor does not enforce this.
     */
    public static final class PathResult {
        public final List<PathVertex> points;
        public final TextPathGenerationFailure failure;
        public PathResult(List<PathVertex> points, TextPathGenerationFailure failure) {
            this.points = points;
            this.failure = failure;
        }

        public static PathResult success(List<PathVertex> points) {
            return new PathResult(points, null);
        }

        public static PathResult failed(TextPathGenerationFailure failure) {
            return new PathResult(null, failure);
        }
    }

    /** 文字轮廓转路径的失败类型。 */
    public enum TextPathGenerationFailure { NO_OUTLINE, GENERATION_FAILED }

    /** 路径点（图层空间 px）：位置、前后控制点、时间与可选的 z。 */
    public static class PathVertex {
        /**
         * The reference is final but the PointF stays mutable; generateOrbitPath moves the closing
         * vertex with set().
         */
        public final PointF point;
        /**
         * Offset of the segment's first handle from this vertex, as generateSvgPath stores cp1
         * minus the segment start; null on the final vertex of most generators.
         */
        public PointF controlIn;
        /**
         * Offset of the segment's second handle from the next vertex, as generateSvgPath stores
         * cp2 minus the segment end.
         */
        public PointF controlOut;
        /**
         * Filled by assignTimes; it stays 0 until that call succeeds.
         */
        public double time;
        /**
         * When null, applyPreset interpolates z linearly by index between the layer's current
         * endpoint z values.
         */
        public Float z;

        public PathVertex(float x, float y) {
            this.point = new PointF(x, y);
        }
    }

    public static class PathCenter {
        public float centerX;
        public float centerY;
        public float radius;
    }

    /**
     * Rejects calls made off the main thread, because the layer's keyframes and composition are
     * read here and nowhere else in the text flow.
     */
    @UiThread
    public static TextPathSpec createTextPreset(Layer layer, String text, Typeface typeface) {
        if (!ThreadPools.isOnMainThread()) {
            return null;
        }
        String presetText = text == null ? null : text.trim();
        // The raw text is checked for null, and its trimmed form is checked for length, so
        // whitespace-only text returns null.
        if (text == null || typeface == null || !isValidText(presetText) || layer == null) {
            return null;
        }
        PathEndpoints ep = readEndpoints(layer);
        if (ep == null) {
            return null;
        }
        PathCenter pc = computeCenter(layer, ep);
        // Any NaN or infinite coordinate, z or time rejects the preset, as does a last keyframe
        // that is not strictly later than the first.
        if (!isFiniteFloat(ep.start.x) || !isFiniteFloat(ep.start.y) || !isFiniteFloat(ep.end.x)
                || !isFiniteFloat(ep.end.y) || !isFiniteFloat(ep.startZ) || !isFiniteFloat(ep.endZ)
                || !isFiniteDouble(ep.startTime) || !isFiniteDouble(ep.endTime)
                || ep.endTime <= ep.startTime
                || !isFiniteFloat(pc.centerX) || !isFiniteFloat(pc.centerY)
                || !isFiniteFloat(pc.radius) || pc.radius <= 0f) {
            return null;
        }
        return new TextPathSpec(presetText, typeface, pc.centerX, pc.centerY, pc.radius,
                ep.startZ, ep.endZ, ep.startTime, ep.endTime);
    }

    /**
     * Needs at least two points and a non-null layer. The whole replacement list is built before
     * perform, so perform and undo each swap complete lists. The returned action has already been
     * performed once.
     */
    public static UserAction applyPreset(Layer layer, List<PathVertex> points) {
        if (points == null || points.size() < 2) {
            return null;
        }
        // 图层空间与关键帧空间的坐标换算
        final KeyframeContext sm = layer.getKeyframeContext();
        // 保存原始关键帧列表，撤销时整列表替换回去
        List<Keyframe<Point3D>> originalKeyframes = layer.getPositionAnimatable().copyKeyframes();
        // Endpoint z values are read before the keyframes are replaced, so the fallback z follows
        // the layer's current first and last keyframes.
        PathEndpoints ep = readEndpoints(layer);
        final float z0 = ep != null ? ep.startZ : 0f;
        final float z1 = ep != null ? ep.endZ : 0f;
        // 预构建新关键帧列表
        final List<Keyframe<Point3D>> newKeyframes = new ArrayList<>(points.size());
        int n = points.size();
        for (int k = 0; k < n; k++) {
            PathVertex v = points.get(k);
            // Example: with 5 points, z0 0 and z1 100, the vertex at k 2 gets 0 + 100 * 2 / 4 =
            // 50.
            float z = v.z != null ? v.z : z0 + (z1 - z0) * k / Math.max(1, n - 1);
            Keyframe<Point3D> kf = new Keyframe<>(
                    layer.a,
                    layer.getPositionAnimatable(),
                    new Point3D(sm.toNormalizedX(v.point.x), sm.toNormalizedY(v.point.y), z),
                    Interpolators.LINEAR,
                    v.time);
            // Handles on the last vertex are dropped because no segment follows it. Handles go
            // through the same normalized conversion as positions.
            if (k < n - 1 && v.controlIn != null) {
                kf.getState().setPathCp1(new PointF(sm.toNormalizedX(v.controlIn.x), sm.toNormalizedY(v.controlIn.y)));
            }
            if (k < n - 1 && v.controlOut != null) {
                kf.getState().setPathCp2(new PointF(sm.toNormalizedX(v.controlOut.x), sm.toNormalizedY(v.controlOut.y)));
            }
            newKeyframes.add(kf);
        }
        // perform 应用新关键帧，undo 恢复原列表
        UserAction action = new UserAction() {
            @Override
            public void perform() {
                layer.getPositionAnimatable().updateKeyframes(newKeyframes);
                // perform and undo call markChanged with identical arguments, so both directions
                // refresh the layer alike.
                layer.markChanged(true, 32);
            }

            @Override
            public void undo() {
                layer.getPositionAnimatable().updateKeyframes(originalKeyframes);
                layer.markChanged(true, 32);
            }
        };
        action.perform();
        return action;
    }

    /**
     * 按各段路径长度比例给每个点分配时间，保证时间严格递增。失败返回 false。
     */
    public static boolean assignTimes(List<PathVertex> points, double startTime, double endTime) {
        // Example: three points with segment lengths 30 and 10 between times 0 and 4 give a total
        // of 40 and a ratio of 0.75 for the middle point, so times are 0, 3 and 4.
        int n = points.size();
        if (n < 2 || !isFiniteDouble(startTime) || !isFiniteDouble(endTime) || endTime <= startTime) {
            return false;
        }
        float[] lengths = new float[n - 1];
        double totalLength = 0;
        for (int i = 0; i < n - 1; i++) {
            lengths[i] = app.geometry.BezierUtils.approximateCubicLength(points.get(i).point,
                    points.get(i + 1).point,
                    points.get(i).controlIn,
                    points.get(i).controlOut);
            // z adds to a segment's length only when both of its ends carry z; mixed or absent z
            // leaves the planar length.
            if (points.get(i).z != null && points.get(i + 1).z != null) {
                lengths[i] = (float) Math.hypot(lengths[i],
                        points.get(i + 1).z - points.get(i).z);
            }
            if (!isFiniteFloat(lengths[i])
                    || lengths[i] < 0f) {
                return false;
            }
            totalLength += lengths[i];
        }
        if (!isFiniteDouble(totalLength)) {
            return false;
        }
        double[] times = new double[n];
        times[0] = startTime;
        times[n - 1] = endTime;
        double previous = startTime;
        double accumulated = 0;
        for (int i = 1; i < n - 1; i++) {
            accumulated += lengths[i - 1];
            // If every segment has zero length, times fall back to even spacing by index.
            double ratio = totalLength > 0
                    ? accumulated / totalLength
                    : (double) i / (n - 1);
            double interpolated = startTime + (endTime - startTime) * ratio;
            if (!isFiniteDouble(interpolated)) {
                // (endTime - startTime) can overflow to infinity for huge times of opposite sign;
                // the weighted form avoids that difference.
                interpolated = (1 - ratio) * startTime + ratio * endTime;
            }
            // previous moves one ulp past the prior time. maximum steps down one ulp from endTime
            // for each interior point still to come, so every later point has room to stay
            // strictly increasing.
            previous = Math.nextUp(previous);
            double maximum = endTime;
            for (int suffix = n - 1 - i; suffix > 0; suffix--) {
                maximum = Math.nextDown(maximum);
            }
            // Fails when the span holds fewer representable doubles than points need.
            if (!isFiniteDouble(previous)
                    || !isFiniteDouble(maximum)
                    || previous > maximum) {
                return false;
            }
            // 夹到 [previous, maximum]，保证时间严格递增
            previous = interpolated < previous
                    ? previous : (interpolated > maximum ? maximum : interpolated);
            // A time outside [previous, maximum] is clamped into it, so bunched points can move
            // off their exact length ratio.
            times[i] = previous;
        }
        if (previous >= endTime) {
            return false;
        }
        // Times are written only after every check passes; on failure the vertices are left
        // untouched.
        for (int i = 0; i < n; i++) {
            points.get(i).time = times[i];
        }
        return true;
    }

    // ==================== 位移预设 ====================

    public static List<PathVertex> generatePath(Layer layer, int shape) {
        // Shape 1 is a bowed line, 2 an arc, 3 an S curve, 4 a zigzag and 5 a heart; any other
        // code gives a straight two-point path. Returns null if the layer has fewer than two
        // keyframes or timing fails.
        PathEndpoints ep = readEndpoints(layer);
        if (ep == null) {
            return null;
        }
        float dx = ep.end.x - ep.start.x;
        float dy = ep.end.y - ep.start.y;
        float len = (float) Math.hypot(dx, dy);
        float bx, by;
        LottieComposition comp = layer.getComposition();
        float defaultSize = comp != null && comp.getSize().width > 0 && comp.getSize().height > 0
                ? Math.min(comp.getSize().width, comp.getSize().height) * 0.35f : 64f;
        // A chord shorter than the default size is replaced by a horizontal one of that size.
        // Example: a 1000x800 composition gives 280, so endpoints 100 px apart become start and
        // start plus (280, 0).
        if (len < defaultSize) {
            ep.end = new PointF(ep.start.x + defaultSize, ep.start.y);
            dx = defaultSize;
            dy = 0;
            len = defaultSize;
        }
        // (bx, by) is the unit normal to the chord, flipped so by is never positive, i.e. toward
        // smaller y. Example: a chord of (280, 0) gives (0, 1), flipped to (0, -1). The dx and dy
        // passed on as ux and uy are the raw, unnormalized chord.
        bx = -dy / len;
        by = dx / len;
        if (by > 0) {
            bx = -bx;
            by = -by;
        }
        List<PathVertex> pts;
        switch (shape) {
            case 1:
                pts = linePath(ep, dx, dy, bx, by, len);
                break;
            case 2:
                pts = arcPath(ep);
                break;
            case 3:
                pts = cubicPath(ep, dx, dy, bx, by, len);
                break;
            case 4:
                pts = zigzagPath(ep, dx, dy, bx, by, len);
                break;
            case 5:
                pts = heartPath(ep, len);
                break;
            default:
                pts = new ArrayList<>();
                pts.add(new PathVertex(ep.start.x, ep.start.y));
                pts.add(new PathVertex(ep.end.x, ep.end.y));
                break;
        }
        return assignTimes(pts, ep.startTime, ep.endTime) ? pts : null;
    }

    /**
     * One curved segment whose start handles both sit 0.55·len along the normal, spread by ±0.25
     * of the chord. Example: len 280 with normal (0, -1) gives h 154, controlIn (70, -154) and
     * controlOut (-70, -154).
     */
    public static List<PathVertex> linePath(PathEndpoints ep, float ux, float uy, float bx, float by, float len) {
        float h = len * 0.55f;
        List<PathVertex> pts = new ArrayList<>();
        PathVertex s = new PathVertex(ep.start.x, ep.start.y);
        s.controlIn = new PointF(bx * h + ux * 0.25f, by * h + uy * 0.25f);
        s.controlOut = new PointF(bx * h - ux * 0.25f, by * h - uy * 0.25f);
        pts.add(s);
        pts.add(new PathVertex(ep.end.x, ep.end.y));
        return pts;
    }

    /** 弧线：以起终点连线为直径，从起点沿圆周每 90° 取一点共 5 点，控制点沿切线方向。*/
    public static List<PathVertex> arcPath(PathEndpoints ep) {
        // The four quarter steps cover a full 360°, so the path ends back at the start point and
        // passes the end point at i 2. k = 0.5523·r is the usual handle length for a cubic
        // approximating a quarter circle.
        final int N = 4;
        float cx = (ep.start.x + ep.end.x) / 2;
        float cy = (ep.start.y + ep.end.y) / 2;
        float r = (float) Math.hypot(ep.end.x - ep.start.x, ep.end.y - ep.start.y) / 2;
        // When both endpoints coincide, atan2 is taken of a near-zero vector, so the starting
        // angle is arbitrary.
        if (r < 1) {
            r = 64f; // 端点重合退化保护
        }
        double startAngle = Math.atan2(ep.start.y - cy, ep.start.x - cx);
        float k = 0.5523f * r;
        List<PathVertex> pts = new ArrayList<>();
        for (int i = 0; i <= N; i++) {
            double angle = startAngle + i * (Math.PI / 2);
            float px = cx + (float) Math.cos(angle) * r;
            float py = cy + (float) Math.sin(angle) * r;
            PathVertex v = new PathVertex(px, py);
            float tx = -(float) Math.sin(angle);
            float ty = (float) Math.cos(angle);
            v.controlIn = new PointF(tx * k, ty * k);
            v.controlOut = new PointF(-tx * k, -ty * k);
            pts.add(v);
        }
        // 每点的 controlOut 取下一点的 controlOut（相对段终点的切线控制）
        for (int i = 0; i < pts.size() - 1; i++) {
            pts.get(i).controlOut = new PointF(pts.get(i + 1).controlOut.x,
                    pts.get(i + 1).controlOut.y);
        }
        pts.get(pts.size() - 1).controlIn = null;
        pts.get(pts.size() - 1).controlOut = null;
        return pts;
    }

    /** 心形：参数方程采样 13 点后自动平滑切线，按端点距离缩放。*/
    public static List<PathVertex> heartPath(PathEndpoints ep, float len) {
        // The heart is centred on the chord midpoint and passes through neither endpoint. At t = π
        // the parametric point is (0, -17), so sampling starts and ends, at t = 3π, on the tip cy
        // + 17·scale; y is negated for a y-down canvas.
        final int N = 12;
        float cx = (ep.start.x + ep.end.x) / 2;
        float cy = (ep.start.y + ep.end.y) / 2;
        // Example: len 280 gives a scale of about 8.24, putting the tip 140 px below the midpoint.
        // Chords under 64 use 64.
        float scale = Math.max(len, 64f) / 34f;
        // 先生成路径点
        List<PointF> rawPts = new ArrayList<>();
        for (int i = 0; i <= N; i++) {
            double t = 2 * Math.PI * i / N + Math.PI;
            float hx = (float) (16 * Math.pow(Math.sin(t), 3));
            float hy = (float) (13 * Math.cos(t) - 5 * Math.cos(2 * t)
                    - 2 * Math.cos(3 * t) - Math.cos(4 * t));
            hx = hx * scale;
            hy = hy * scale;
            rawPts.add(new PointF(cx + hx, cy - hy));
        }
        // 自动平滑切线
        List<PathVertex> pts = new ArrayList<>();
        for (PointF pt : rawPts) {
            pts.add(new PathVertex(pt.x, pt.y));
        }
        smoothHandles(pts);
        return pts;
    }

    /**
     * 自动平滑贝塞尔控制句柄
     */
    public static void smoothHandles(List<PathVertex> epos) {
        // The list must hold at least one vertex, or the arrays below get a negative size and
        // throw. raw shares the vertices' PointF objects. Handles are reassigned for every vertex
        // but the last, which keeps its own.
        List<PointF> raw = new ArrayList<PointF>(epos.size());
        // 准备平滑点集
        for (PathVertex epo : epos) {
            raw.add(epo.point);
        }
        // 创建好存储贝塞尔句柄的容器
        PointF[] i = new PointF[epos.size() - 1];
        PointF[] o = new PointF[epos.size() - 1];
        // 执行平滑算法计算出点集中每一个点上两根贝塞尔句柄应有的坐标
        app.geometry2.BezierMath.computeSmoothHandles(raw, 1f, i, o);
        // 将平滑结果赋值回点集供后续应用
        for (int j = 0; j < epos.size() - 1; j++) {
            epos.get(j).controlIn = i[j];
            epos.get(j).controlOut = o[j];
        }
    }

    /** 三次（S 形）：起点与中点的控制点沿法线反向偏移形成 S 弯。*/
    public static List<PathVertex> cubicPath(PathEndpoints ep, float ux, float uy, float bx, float by, float len) {
        // Two segments meeting at the chord midpoint. The start handles lean +h along the normal
        // and the midpoint handles −h, so the halves bow to opposite sides. Example: len 280 gives
        // h 112.
        float h = len * 0.40f;
        List<PathVertex> pts = new ArrayList<>();
        PathVertex s = new PathVertex(ep.start.x, ep.start.y);
        s.controlIn = new PointF(bx * h + ux * 0.15f, by * h + uy * 0.15f);
        s.controlOut = new PointF(bx * h - ux * 0.15f, by * h - uy * 0.15f);
        pts.add(s);
        PathVertex mid = new PathVertex(ep.start.x + ux * 0.5f, ep.start.y + uy * 0.5f);
        mid.controlIn = new PointF(ux * 0.15f - bx * h, uy * 0.15f - by * h);
        mid.controlOut = new PointF(-ux * 0.15f - bx * h, -uy * 0.15f - by * h);
        pts.add(mid);
        pts.add(new PathVertex(ep.end.x, ep.end.y));
        return pts;
    }

    /**
     * Five vertices without handles. The interior ones sit at quarter points of the chord, offset
     * +amp, −amp, +amp along the normal. Example: start (0,0), end (280,0) and normal (0,-1) give
     * (70,-70), (140,70) and (210,-70).
     */
    public static List<PathVertex> zigzagPath(PathEndpoints ep, float ux, float uy, float bx, float by, float len) {
        final int N = 4;
        float amp = len * 0.25f;
        List<PathVertex> pts = new ArrayList<>();
        pts.add(new PathVertex(ep.start.x, ep.start.y));
        for (int i = 1; i < N; i++) {
            float t = (float) i / N;
            float sign = (i % 2 == 1) ? 1f : -1f;
            pts.add(new PathVertex(ep.start.x + ux * t + bx * amp * sign,
                    ep.start.y + uy * t + by * amp * sign));
        }
        pts.add(new PathVertex(ep.end.x, ep.end.y));
        return pts;
    }

    /** 圆形/螺旋：以全部关键帧包围盒中心为圆心，在 x-z 平面绕行；螺旋时 y 随圈数线性变化。*/
    public static List<PathVertex> generateOrbitPath(Layer layer, boolean spiral, float radius, float height, float turns) {
        // Null for fewer than two keyframes, radius outside (0, 10000], |height| above 10000, or
        // turns outside [0.25, 8]. Turns and height apply only to a spiral.
        PathEndpoints ep = readEndpoints(layer);
        if (ep == null || !Float.isFinite(radius) || radius <= 0f || radius > 10000f
                || !Float.isFinite(height) || Math.abs(height) > 10000f
                || !Float.isFinite(turns) || turns < 0.25f || turns > 8f) {
            return null;
        }
        // Example: a circle always uses 32 segments. A spiral of 3 turns uses 96, and 0.25 turns
        // is raised to the 16 minimum; step is the total swept angle over the segment count.
        int segments = spiral ? Math.max(16, (int) Math.ceil(32f * turns)) : 32;
        double step = (spiral ? turns : 1f) * (2 * Math.PI) / segments;
        final KeyframeContext sm = layer.getKeyframeContext();
        float maxX = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        // The centre is the bounding box of every keyframe's start value, not only the endpoints,
        // with z included.
        for (Keyframe<Point3D> kf : layer.getPositionAnimatable().getKeyframes()) {
            Point3D value = kf.getStartValue();
            float x = sm.toPixelX(value.x);
            float y = sm.toPixelY(value.y);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            minZ = Math.min(minZ, value.z);
            maxZ = Math.max(maxZ, value.z);
        }
        float cx = (minX + maxX) / 2f;
        float cy = (minY + maxY) / 2f;
        float cz = (minZ + maxZ) / 2f;
        List<PathVertex> pts = new ArrayList<>();
        for (int i = 0; i <= segments; i++) {
            double angle = i * step;
            // For a spiral, y climbs linearly from cy − height/2 to cy + height/2; a circle keeps
            // y at cy.
            float y = (spiral ? ((float) i / segments - 0.5f) * height : 0f) + cy;
            // x uses cos and z uses sin, so on screen the orbit swings horizontally while depth
            // changes.
            PathVertex v = new PathVertex((float) Math.cos(angle) * radius + cx, y);
            v.z = (float) Math.sin(angle) * radius + cz;
            if (i < segments) {
                // Handles carry only x and y. Their x follows the circle's tangent scaled by
                // radius·step/3, and their y is a third of the per-segment rise. controlOut points
                // back from the next vertex, and the z-direction tangent is not represented.
                float rise = spiral ? height / segments / 3f : 0f;
                float arc = (float) step;
                v.controlIn = new PointF(-radius * (float) Math.sin(angle) * arc / 3f, rise);
                v.controlOut = new PointF((float) Math.sin(angle + step) * radius * arc / 3f, -rise);
            }
            pts.add(v);
        }
        if (!spiral) {
            // 闭合圆：末点与首点重合
            pts.get(segments).point.set(pts.get(0).point);
            pts.get(segments).z = pts.get(0).z;
        }
        // Only the endpoint times are used; the orbit does not pass through the keyframe
        // positions.
        return assignTimes(pts, ep.startTime, ep.endTime) ? pts : null;
    }

    /** 从资源文件或路径数据解析路径，缩放到图层中心与半径；点数超过 48 时抽稀并重新平滑。*/
    public static List<PathVertex> generateSvgPath(Layer layer, Context context, String assetPath, String pathData) {
        // The composition must be non-null. Every subpath is appended to one list in parse order,
        // so a new subpath's move point follows the previous subpath's last vertex as the next
        // vertex.
        PathEndpoints ep = readEndpoints(layer);
        if (ep == null) {
            return null;
        }
        LottieComposition comp = layer.getComposition();
        if (comp == null) {
            return null;
        }
        int width = comp.getSize().width;
        int height = comp.getSize().height;
        List<PathVertex> collected = new ArrayList<>();
        SvgParser.PathCallback callback = new SvgParser.PathCallback() {
            public PointF subpathStart;

            @Override
            public void onPathEnd(boolean closed) {
                // closeSubpath adds the start only when the last vertex is not already there, so
                // onClosePath followed by onPathEnd(true) adds it once.
                if (closed) {
                    closeSubpath();
                }
            }

            @Override
            public void onMoveTo(float x, float y) {
                collected.add(new PathVertex(x, y));
                subpathStart = new PointF(x, y);
            }

            @Override
            public void onClosePath() {
                closeSubpath();
            }

            @Override
            public void onCubicTo(PointF cp1, PointF cp2, PointF end) {
                PathVertex last = lastVertex();
                PathVertex next = new PathVertex(end.x, end.y);
                if (last != null && cp1 != null && cp2 != null) {
                    // Example: last (10,10), cp1 (20,10), cp2 (40,30) and end (50,30) store
                    // controlIn (10,0) and controlOut (-10,0).
                    last.controlIn = new PointF(cp1.x - last.point.x, cp1.y - last.point.y);
                    last.controlOut = new PointF(cp2.x - end.x, cp2.y - end.y);
                }
                collected.add(next);
            }

            // 当前点未回到子路径起点时补一个起点
            public void closeSubpath() {
                PathVertex last = lastVertex();
                PointF start = subpathStart;
                if (start != null && last != null
                        && (Math.abs(last.point.x - start.x) > 0.0001f || Math.abs(last.point.y - start.y) > 0.0001f)) {
                    collected.add(new PathVertex(start.x, start.y));
                }
            }

            public PathVertex lastVertex() {
                if (collected.isEmpty()) {
                    return null;
                }
                return collected.get(collected.size() - 1);
            }
        };
        try {
            (assetPath != null ? SvgParser.fromAsset(context.getAssets(), assetPath)
                    : SvgParser.fromPathData(pathData)).parse(context, () -> callback);
        } catch (Exception e) {
            AppLogger.log("MotionPathPreset", e);
            return null;
        }
        if (collected.size() < 2) {
            return null;
        }
        boolean decimated = false;
        // 保留首尾与奇数下标点，直到不超过 48 个
        while (collected.size() > 48) {
            List<PathVertex> kept = new ArrayList<>();
            for (int i = 0; i < collected.size(); i++) {
                if (i == 0 || i == collected.size() - 1 || i % 2 == 1) {
                    kept.add(collected.get(i));
                }
            }
            collected.clear();
            collected.addAll(kept);
            decimated = true;
        }
        float maxX = -Float.MAX_VALUE;
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (PathVertex v : collected) {
            minX = Math.min(minX, v.point.x);
            minY = Math.min(minY, v.point.y);
            maxX = Math.max(maxX, v.point.x);
            maxY = Math.max(maxY, v.point.y);
        }
        // The 0.0001 floor prevents division by zero, so a flat path is scaled by its other side
        // alone.
        float pathWidth = Math.max(0.0001f, maxX - minX);
        float pathHeight = Math.max(0.0001f, maxY - minY);
        PathCenter pc = computeCenter(layer, ep);
        float radius = pc.radius;
        // A uniform scale fits the box's larger side to the radius and keeps the aspect ratio.
        // Example: a 200x100 path with radius 378 scales by 1.89 to 378x189.
        float scale = Math.min(radius / pathWidth, radius / pathHeight);
        float pathCenterX = (minX + maxX) / 2f;
        float pathCenterY = (minY + maxY) / 2f;
        float cx = pc.centerX;
        float cy = pc.centerY;
        List<PathVertex> pts = new ArrayList<>(collected.size());
        for (PathVertex v : collected) {
            PathVertex scaled = new PathVertex((v.point.x - pathCenterX) * scale + cx,
                    (v.point.y - pathCenterY) * scale + cy);
            if (v.controlIn != null) {
                // Handles are offsets, so they are scaled but not shifted.
                scaled.controlIn = new PointF(v.controlIn.x * scale, v.controlIn.y * scale);
            }
            if (v.controlOut != null) {
                scaled.controlOut = new PointF(v.controlOut.x * scale, v.controlOut.y * scale);
            }
            pts.add(scaled);
        }
        // Only decimated paths are re-smoothed; all other paths keep their scaled SVG handles.
        if (decimated) {
            smoothHandles(pts);
        }
        return assignTimes(pts, ep.startTime, ep.endTime) ? pts : null;
    }

    /**
     * Checks the spec again because it can be built without createTextPreset. Bad input or failed
     * steps return GENERATION_FAILED, while an outline with under two samples returns NO_OUTLINE.
     * Vertices carry no z, so applyPreset interpolates z from the layer.
     */
    public static PathResult buildTextPath(TextPathSpec spec) {
        if (spec == null || !isValidText(spec.text) || spec.typeface == null
                || !isFiniteFloat(spec.centerX) || !isFiniteFloat(spec.centerY)
                || !isFiniteFloat(spec.radius) || spec.radius <= 0f
                || !isFiniteFloat(spec.startZ) || !isFiniteFloat(spec.endZ)
                || !isFiniteDouble(spec.startTime) || !isFiniteDouble(spec.endTime)
                || spec.endTime <= spec.startTime) {
            return PathResult.failed(TextPathGenerationFailure.GENERATION_FAILED);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The outline is later scaled to the radius, so this size sets only how many 40-unit
        // samples each contour gets.
        paint.setTextSize(256f);
        paint.setTypeface(spec.typeface);
        Path glyph = new Path();
        try {
            paint.getTextPath(spec.text, 0, spec.text.length(), 0f, 0f, glyph);
        } catch (RuntimeException e) {
            return PathResult.failed(TextPathGenerationFailure.GENERATION_FAILED);
        }
        List<PointF> raw = new ArrayList<>();
        PathMeasure measure = new PathMeasure(glyph, false);
        float[] pos = new float[2];
        // In a do-while, continue jumps to nextContour(), so zero-length contours are skipped
        // without stalling the loop.
        do {
            float length = measure.getLength();
            if (length <= 0f) continue;
            // Example: a contour 1000 long gives 25 samples and 26 positions including both ends;
            // short contours still get 8, long ones at most 48.
            int samples = Math.max(8, Math.min(48, (int) (length / 40f)));
            for (int i = 0; i <= samples; i++) {
                if (measure.getPosTan(length * i / samples, pos, null)) {
                    if (!isFiniteFloat(pos[0]) || !isFiniteFloat(pos[1])) {
                        return PathResult.failed(TextPathGenerationFailure.GENERATION_FAILED);
                    }
                    raw.add(new PointF(pos[0], pos[1]));
                }
            }
        } while (measure.nextContour());
        if (raw.size() < 2) {
            return PathResult.failed(TextPathGenerationFailure.NO_OUTLINE);
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (PointF p : raw) {
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y);
        }
        // The 1-unit floor keeps the scale finite for a degenerate outline.
        float width = Math.max(1f, maxX - minX);
        float height = Math.max(1f, maxY - minY);
        float scale = Math.min(spec.radius / width, spec.radius / height);
        if (!isFiniteFloat(scale) || scale <= 0f) {
            return PathResult.failed(TextPathGenerationFailure.GENERATION_FAILED);
        }
        float glyphCenterX = (minX + maxX) / 2f;
        float glyphCenterY = (minY + maxY) / 2f;
        float cx = spec.centerX;
        float cy = spec.centerY;
        // Sampling works on the concatenated points of all contours, so at most 48 vertices cover
        // the whole text in contour order.
        List<PointF> sampled = sampleEvenly(raw);
        List<PathVertex> pts = new ArrayList<>(sampled.size());
        for (PointF p : sampled) {
            PathVertex vertex = new PathVertex(
                    cx + (p.x - glyphCenterX) * scale,
                    cy + (p.y - glyphCenterY) * scale);
            if (!isFiniteFloat(vertex.point.x) || !isFiniteFloat(vertex.point.y)) {
                return PathResult.failed(TextPathGenerationFailure.GENERATION_FAILED);
            }
            pts.add(vertex);
        }
        if (pts.size() < 2) {
            return PathResult.failed(TextPathGenerationFailure.GENERATION_FAILED);
        }
        smoothHandles(pts);
        // Checked after smoothing because the computed handles could be non-finite.
        if (!isValidPath(pts) || !assignTimes(pts, spec.startTime, spec.endTime)) {
            return PathResult.failed(TextPathGenerationFailure.GENERATION_FAILED);
        }
        return PathResult.success(pts);
    }

    /**
     * Checks positions and handles only, not time or z; a null list throws.
     */
    public static boolean isValidPath(List<PathVertex> path) {
        for (PathVertex p : path) {
            if (!isFiniteFloat(p.point.x) || !isFiniteFloat(p.point.y)) return false;
            if (p.controlIn != null && (!isFiniteFloat(p.controlIn.x) || !isFiniteFloat(p.controlIn.y))) return false;
            if (p.controlOut != null && (!isFiniteFloat(p.controlOut.x) || !isFiniteFloat(p.controlOut.y))) return false;
        }
        return true;
    }

    public static boolean isFiniteFloat(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    public static boolean isFiniteDouble(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Code points are counted, so a surrogate pair counts once toward the 256 limit.
     */
    public static boolean isValidText(String text) {
        return text != null && !text.isEmpty() && text.codePointCount(0, text.length()) <= 256;
    }

    /** 从图层关键帧读取端点（取首尾关键帧，转图层空间 px）。关键帧不足返回 null。*/
    public static PathEndpoints readEndpoints(Layer layer) {
        // The layer must be non-null. Times are the first and last keyframes' start times, and z
        // comes straight from their values without pixel conversion.
        List<Keyframe<Point3D>> kfs = layer.getPositionAnimatable().getKeyframes();
        if (kfs.size() < 2) {
            return null;
        }
        final KeyframeContext sm = layer.getKeyframeContext();
        PathEndpoints ep = new PathEndpoints();
        Point3D startPoint = kfs.get(0).getStartValue();
        Point3D endPoint = kfs.get(kfs.size() - 1).getStartValue();
        ep.start = new PointF(sm.toPixelX(startPoint.x), sm.toPixelY(startPoint.y));
        ep.end = new PointF(sm.toPixelX(endPoint.x), sm.toPixelY(endPoint.y));
        ep.startTime = kfs.get(0).getStartTime();
        ep.endTime = kfs.get(kfs.size() - 1).getStartTime();
        ep.startZ = startPoint.z;
        ep.endZ = endPoint.z;
        return ep;
    }

    /**
     * The radius is at least 0.35 of the composition's smaller side, or 64 without a valid size.
     * Example: a 1920x1080 composition with endpoints (0,0) and (100,0) gives centre (50,0) and
     * radius max(100, 378) = 378.
     */
    public static PathCenter computeCenter(Layer layer, PathEndpoints ep) {
        PathCenter center = new PathCenter();
        center.centerX = (ep.start.x + ep.end.x) / 2;
        center.centerY = (ep.start.y + ep.end.y) / 2;
        float chordLen = (float) Math.hypot(ep.end.x - ep.start.x, ep.end.y - ep.start.y);
        LottieComposition comp = layer.getComposition();
        float defaultSize = comp != null && comp.getSize().width > 0
                && comp.getSize().height > 0
                ? Math.min(comp.getSize().width, comp.getSize().height) * 0.35f
                : 64f;
        center.radius = Math.max(chordLen, defaultSize);
        return center;
    }

    /**
     * Picks at most 48 points evenly by index, always keeping the first and last. Example: 100
     * points give index round(99/47) = 2 for i 1 and 99 for i 47. Lists of 48 or fewer come back
     * whole, in order.
     */
    public static List<PointF> sampleEvenly(List<PointF> raw) {
        final int max = 48;
        int count = Math.min(raw.size(), max);
        List<PointF> sampled = new ArrayList<>(count);
        if (count == 0) return sampled;
        if (count == 1) {
            sampled.add(raw.get(0));
            return sampled;
        }
        for (int i = 0; i < count; i++) {
            int index = (int) Math.round((double) i * (raw.size() - 1) / (count - 1));
            sampled.add(raw.get(index));
        }
        return sampled;
    }

}
