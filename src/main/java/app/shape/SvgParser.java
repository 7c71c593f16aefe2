package app.shape;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads the outlines of an SVG document (path, rect, circle, ellipse, line, polyline, polygon,
 * with the transform attributes of them and their groups) or of bare path data, and reports each
 * outline as moves, cubic segments (lines and quadratic curves are raised to cubics) and closes.
 * Coordinates are user units of the document; getViewBox gives the box they are meant to fill.
 */
public class SvgParser {

    /** Receives one outline's commands; onPathEnd ends every element. */
    public interface PathCallback {
        void onMoveTo(float x, float y);

        void onCubicTo(PointF cp1, PointF cp2, PointF end);

        void onClosePath();

        void onPathEnd(boolean closed);
    }

    /** Gives the callback for each outline of the document, in document order. */
    public interface CallbackFactory {
        PathCallback create();
    }

    private final String document;
    private final String pathData;
    private RectF viewBox;

    private SvgParser(String document, String pathData) {
        this.document = document;
        this.pathData = pathData;
    }

    public static SvgParser fromAsset(AssetManager assets, String path) throws IOException {
        try (InputStream in = assets.open(path)) {
            return fromString(readAll(in));
        }
    }

    public static SvgParser fromString(String svg) {
        return new SvgParser(svg, null);
    }

    /** Bare path data (the d attribute of a path). */
    public static SvgParser fromPathData(String d) {
        return new SvgParser(null, d);
    }

    /**
     * The document's viewBox, else its width and height, else null; known once parse has run
     * (null for bare path data).
     */
    public RectF getViewBox() {
        return viewBox;
    }

    public void parse(Context context, CallbackFactory factory) throws Exception {
        if (pathData != null) {
            new PathDataReader(pathData, new Matrix(), factory.create()).read();
            return;
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(document));
        Deque<Matrix> transforms = new ArrayDeque<>();
        transforms.push(new Matrix());
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.END_TAG) {
                transforms.pop();
                continue;
            }
            if (event != XmlPullParser.START_TAG) continue;
            Matrix m = new Matrix(transforms.peek());
            String transform = parser.getAttributeValue(null, "transform");
            if (transform != null) m.preConcat(parseTransform(transform));
            transforms.push(m);
            String name = parser.getName();
            if ("svg".equals(name) && viewBox == null) {
                readViewBox(parser);
            } else if ("path".equals(name)) {
                String d = parser.getAttributeValue(null, "d");
                if (d != null) new PathDataReader(d, m, factory.create()).read();
            } else if ("rect".equals(name)) {
                float x = attr(parser, "x"), y = attr(parser, "y"), w = attr(parser, "width"), h = attr(parser, "height");
                if (w > 0 && h > 0) polygon(new float[]{x, y, x + w, y, x + w, y + h, x, y + h}, true, m, factory.create());
            } else if ("circle".equals(name) || "ellipse".equals(name)) {
                float cx = attr(parser, "cx"), cy = attr(parser, "cy");
                float rx = "circle".equals(name) ? attr(parser, "r") : attr(parser, "rx");
                float ry = "circle".equals(name) ? rx : attr(parser, "ry");
                if (rx > 0 && ry > 0) ellipse(cx, cy, rx, ry, m, factory.create());
            } else if ("line".equals(name)) {
                polygon(new float[]{attr(parser, "x1"), attr(parser, "y1"), attr(parser, "x2"), attr(parser, "y2")}, false, m, factory.create());
            } else if ("polyline".equals(name) || "polygon".equals(name)) {
                String points = parser.getAttributeValue(null, "points");
                if (points != null) {
                    float[] values = numbers(points);
                    if (values.length >= 4) polygon(values, "polygon".equals(name), m, factory.create());
                }
            }
        }
    }

    private void readViewBox(XmlPullParser parser) {
        String box = parser.getAttributeValue(null, "viewBox");
        if (box != null) {
            float[] v = numbers(box);
            if (v.length == 4 && v[2] > 0 && v[3] > 0) {
                viewBox = new RectF(v[0], v[1], v[0] + v[2], v[1] + v[3]);
                return;
            }
        }
        float w = attr(parser, "width"), h = attr(parser, "height");
        if (w > 0 && h > 0) viewBox = new RectF(0, 0, w, h);
    }

    private static float attr(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        if (value == null) return 0;
        float[] v = numbers(value);
        return v.length > 0 ? v[0] : 0;
    }

    private static void polygon(float[] xy, boolean closed, Matrix m, PathCallback callback) {
        PointF start = map(m, xy[0], xy[1]);
        callback.onMoveTo(start.x, start.y);
        PointF last = start;
        for (int i = 2; i + 1 < xy.length; i += 2) {
            PointF p = map(m, xy[i], xy[i + 1]);
            callback.onCubicTo(new PointF(last.x, last.y), new PointF(p.x, p.y), p);
            last = p;
        }
        if (closed) {
            callback.onCubicTo(new PointF(last.x, last.y), new PointF(start.x, start.y), new PointF(start.x, start.y));
            callback.onClosePath();
        }
        callback.onPathEnd(closed);
    }

    /** Four quarter arcs, each a cubic with the usual 0.5523 handle ratio. */
    private static void ellipse(float cx, float cy, float rx, float ry, Matrix m, PathCallback callback) {
        final float k = 0.5522848f;
        float[][] q = {{cx + rx, cy}, {cx, cy + ry}, {cx - rx, cy}, {cx, cy - ry}};
        PointF start = map(m, q[0][0], q[0][1]);
        callback.onMoveTo(start.x, start.y);
        for (int i = 0; i < 4; i++) {
            float[] a = q[i], b = q[(i + 1) % 4];
            // Tangent at a is perpendicular to its radius, pointing toward b.
            float t1x = (a[1] - cy) / ry * -rx, t1y = (a[0] - cx) / rx * ry;
            float t2x = (b[1] - cy) / ry * -rx, t2y = (b[0] - cx) / rx * ry;
            callback.onCubicTo(map(m, a[0] + t1x * k, a[1] + t1y * k), map(m, b[0] - t2x * k, b[1] - t2y * k), map(m, b[0], b[1]));
        }
        callback.onClosePath();
        callback.onPathEnd(true);
    }

    private static PointF map(Matrix m, float x, float y) {
        float[] p = {x, y};
        m.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    /** matrix, translate, scale, rotate, skewX and skewY, applied left to right. */
    static Matrix parseTransform(String value) {
        Matrix result = new Matrix();
        int i = 0;
        while (i < value.length()) {
            int open = value.indexOf('(', i), close = value.indexOf(')', open + 1);
            if (open < 0 || close < 0) break;
            String name = value.substring(i, open).replace(",", " ").trim();
            float[] a = numbers(value.substring(open + 1, close));
            Matrix t = new Matrix();
            if ("matrix".equals(name) && a.length == 6) {
                t.setValues(new float[]{a[0], a[2], a[4], a[1], a[3], a[5], 0, 0, 1});
            } else if ("translate".equals(name) && a.length >= 1) {
                t.setTranslate(a[0], a.length > 1 ? a[1] : 0);
            } else if ("scale".equals(name) && a.length >= 1) {
                t.setScale(a[0], a.length > 1 ? a[1] : a[0]);
            } else if ("rotate".equals(name) && a.length >= 1) {
                if (a.length >= 3) t.setRotate(a[0], a[1], a[2]);
                else t.setRotate(a[0]);
            } else if ("skewX".equals(name) && a.length == 1) {
                t.setSkew((float) Math.tan(Math.toRadians(a[0])), 0);
            } else if ("skewY".equals(name) && a.length == 1) {
                t.setSkew(0, (float) Math.tan(Math.toRadians(a[0])));
            }
            result.preConcat(t);
            i = close + 1;
        }
        return result;
    }

    /** The numbers of a list separated by spaces and/or commas (a sign or second dot also separates). */
    static float[] numbers(String s) {
        float[] out = new float[8];
        int count = 0;
        NumberScanner scanner = new NumberScanner(s);
        Float v;
        while ((v = scanner.next()) != null) {
            if (count == out.length) out = java.util.Arrays.copyOf(out, count * 2);
            out[count++] = v;
        }
        return java.util.Arrays.copyOf(out, count);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static final class NumberScanner {
        final String s;
        int pos;

        NumberScanner(String s) {
            this.s = s;
        }

        boolean atNumber() {
            skipSeparators();
            if (pos >= s.length()) return false;
            char c = s.charAt(pos);
            return Character.isDigit(c) || c == '-' || c == '+' || c == '.';
        }

        void skipSeparators() {
            while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) pos++;
        }

        /** A single 0/1 digit (arc flags may be written without separators). */
        Float nextFlag() {
            skipSeparators();
            if (pos < s.length() && (s.charAt(pos) == '0' || s.charAt(pos) == '1')) return (float) (s.charAt(pos++) - '0');
            return next();
        }

        Float next() {
            skipSeparators();
            int start = pos;
            if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) pos++;
            boolean dot = false, digits = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isDigit(c)) {
                    digits = true;
                } else if (c == '.' && !dot) {
                    dot = true;
                } else if ((c == 'e' || c == 'E') && digits) {
                    pos++;
                    if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) pos++;
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                    break;
                } else {
                    break;
                }
                pos++;
            }
            if (!digits) {
                pos = start;
                return null;
            }
            return Float.parseFloat(s.substring(start, pos));
        }
    }

    /** Path data (M L H V C S Q T A Z, absolute and relative). */
    private static final class PathDataReader {
        final NumberScanner in;
        final Matrix m;
        final PathCallback callback;
        float x, y, startX, startY, lastCx, lastCy, lastQx, lastQy;
        char lastCommand;
        boolean open, closed;

        PathDataReader(String d, Matrix m, PathCallback callback) {
            this.in = new NumberScanner(d);
            this.m = m;
            this.callback = callback;
        }

        void read() {
            char command = 0;
            while (true) {
                in.skipSeparators();
                if (in.pos >= in.s.length()) break;
                char c = in.s.charAt(in.pos);
                if (Character.isLetter(c) && c != 'e' && c != 'E') {
                    command = c;
                    in.pos++;
                } else if (command == 0 || Character.toUpperCase(command) == 'Z' || !in.atNumber()) {
                    break;
                } else if (command == 'M') {
                    command = 'L';
                } else if (command == 'm') {
                    command = 'l';
                }
                if (!step(command)) break;
                lastCommand = command;
            }
            if (open) callback.onPathEnd(closed);
        }

        boolean step(char command) {
            boolean rel = Character.isLowerCase(command);
            float ox = rel ? x : 0, oy = rel ? y : 0;
            switch (Character.toUpperCase(command)) {
                case 'M': {
                    Float px = in.next(), py = in.next();
                    if (px == null || py == null) return false;
                    if (open) callback.onPathEnd(closed);
                    x = ox + px;
                    y = oy + py;
                    startX = x;
                    startY = y;
                    PointF p = map(m, x, y);
                    callback.onMoveTo(p.x, p.y);
                    open = true;
                    closed = false;
                    lastCx = x;
                    lastCy = y;
                    lastQx = x;
                    lastQy = y;
                    return true;
                }
                case 'L': {
                    Float px = in.next(), py = in.next();
                    if (px == null || py == null) return false;
                    line(ox + px, oy + py);
                    return true;
                }
                case 'H': {
                    Float px = in.next();
                    if (px == null) return false;
                    line(ox + px, y);
                    return true;
                }
                case 'V': {
                    Float py = in.next();
                    if (py == null) return false;
                    line(x, oy + py);
                    return true;
                }
                case 'C': {
                    float[] a = take(6);
                    if (a == null) return false;
                    cubic(ox + a[0], oy + a[1], ox + a[2], oy + a[3], ox + a[4], oy + a[5]);
                    return true;
                }
                case 'S': {
                    float[] a = take(4);
                    if (a == null) return false;
                    boolean follows = "CcSs".indexOf(lastCommand) >= 0;
                    float c1x = follows ? 2 * x - lastCx : x, c1y = follows ? 2 * y - lastCy : y;
                    cubic(c1x, c1y, ox + a[0], oy + a[1], ox + a[2], oy + a[3]);
                    return true;
                }
                case 'Q': {
                    float[] a = take(4);
                    if (a == null) return false;
                    quad(ox + a[0], oy + a[1], ox + a[2], oy + a[3]);
                    return true;
                }
                case 'T': {
                    float[] a = take(2);
                    if (a == null) return false;
                    boolean follows = "QqTt".indexOf(lastCommand) >= 0;
                    quad(follows ? 2 * x - lastQx : x, follows ? 2 * y - lastQy : y, ox + a[0], oy + a[1]);
                    return true;
                }
                case 'A': {
                    Float rx = in.next(), ry = in.next(), rotation = in.next();
                    Float large = in.nextFlag(), sweep = in.nextFlag();
                    Float px = in.next(), py = in.next();
                    if (rx == null || ry == null || rotation == null || large == null || sweep == null || px == null || py == null) return false;
                    arc(Math.abs(rx), Math.abs(ry), rotation, large != 0, sweep != 0, ox + px, oy + py);
                    return true;
                }
                case 'Z': {
                    if (!open) return true;
                    if (x != startX || y != startY) line(startX, startY);
                    callback.onClosePath();
                    closed = true;
                    x = startX;
                    y = startY;
                    return true;
                }
                default:
                    return false;
            }
        }

        float[] take(int count) {
            float[] a = new float[count];
            for (int i = 0; i < count; i++) {
                Float v = in.next();
                if (v == null) return null;
                a[i] = v;
            }
            return a;
        }

        void line(float nx, float ny) {
            cubic(x, y, nx, ny, nx, ny);
        }

        void quad(float qx, float qy, float nx, float ny) {
            float c1x = x + 2f / 3f * (qx - x), c1y = y + 2f / 3f * (qy - y);
            float c2x = nx + 2f / 3f * (qx - nx), c2y = ny + 2f / 3f * (qy - ny);
            cubic(c1x, c1y, c2x, c2y, nx, ny);
            lastQx = qx;
            lastQy = qy;
        }

        void cubic(float c1x, float c1y, float c2x, float c2y, float nx, float ny) {
            callback.onCubicTo(map(m, c1x, c1y), map(m, c2x, c2y), map(m, nx, ny));
            lastCx = c2x;
            lastCy = c2y;
            lastQx = nx;
            lastQy = ny;
            x = nx;
            y = ny;
        }

        /** Elliptical arc by the endpoint-to-centre conversion of the SVG specification, in pieces of at most 90 degrees. */
        void arc(float rx, float ry, float angle, boolean largeArc, boolean sweep, float nx, float ny) {
            if (rx == 0 || ry == 0 || (nx == x && ny == y)) {
                line(nx, ny);
                return;
            }
            double phi = Math.toRadians(angle), cos = Math.cos(phi), sin = Math.sin(phi);
            double dx = (x - nx) / 2.0, dy = (y - ny) / 2.0;
            double x1 = cos * dx + sin * dy, y1 = -sin * dx + cos * dy;
            double lambda = (x1 * x1) / (rx * rx) + (y1 * y1) / (ry * ry);
            double rxd = rx, ryd = ry;
            if (lambda > 1) {
                rxd *= Math.sqrt(lambda);
                ryd *= Math.sqrt(lambda);
            }
            double num = rxd * rxd * ryd * ryd - rxd * rxd * y1 * y1 - ryd * ryd * x1 * x1;
            double den = rxd * rxd * y1 * y1 + ryd * ryd * x1 * x1;
            double coef = (largeArc == sweep ? -1 : 1) * Math.sqrt(Math.max(0, num / den));
            double cxp = coef * rxd * y1 / ryd, cyp = -coef * ryd * x1 / rxd;
            double cx = cos * cxp - sin * cyp + (x + nx) / 2.0, cy = sin * cxp + cos * cyp + (y + ny) / 2.0;
            double theta = Math.atan2((y1 - cyp) / ryd, (x1 - cxp) / rxd);
            double end = Math.atan2((-y1 - cyp) / ryd, (-x1 - cxp) / rxd);
            double delta = end - theta;
            if (sweep && delta < 0) delta += 2 * Math.PI;
            if (!sweep && delta > 0) delta -= 2 * Math.PI;
            int pieces = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-9);
            double step = delta / pieces, k = 4.0 / 3.0 * Math.tan(step / 4);
            for (int i = 0; i < pieces; i++) {
                double a1 = theta + i * step, a2 = a1 + step;
                double e1x = -rxd * Math.sin(a1), e1y = ryd * Math.cos(a1);
                double e2x = -rxd * Math.sin(a2), e2y = ryd * Math.cos(a2);
                double p1x = rxd * Math.cos(a1), p1y = ryd * Math.sin(a1);
                double p2x = rxd * Math.cos(a2), p2y = ryd * Math.sin(a2);
                double c1x = p1x + k * e1x, c1y = p1y + k * e1y, c2x = p2x - k * e2x, c2y = p2y - k * e2y;
                boolean last = i == pieces - 1;
                cubic((float) (cx + cos * c1x - sin * c1y), (float) (cy + sin * c1x + cos * c1y),
                        (float) (cx + cos * c2x - sin * c2y), (float) (cy + sin * c2x + cos * c2y),
                        last ? nx : (float) (cx + cos * p2x - sin * p2y), last ? ny : (float) (cy + sin * p2x + cos * p2y));
            }
        }
    }
}
