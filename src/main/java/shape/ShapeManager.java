package shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import app.shape.EditableShape;
import app.shape.MaskItem;
import app.shape.SvgParser;
import app.util2.AppLogger;
import app.util2.ThreadPools;

import com.elrirel.data.MySize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns SVG outlines (an asset file or SVG text of a shape resource) into editable shapes for a
 * layer. Parsing runs in the background; the shape is handed over on the UI thread unless its id
 * was removed in the meantime.
 */
public final class ShapeManager {
    private static final String TAG = "ShapeManager";
    /** Share of the layer's shorter side the shape's longer side is fitted to. */
    private static final float FIT = 0.6f;
    private static final ShapeManager INSTANCE = new ShapeManager();

    public interface LoadCallback {
        void onLoaded(int id, EditableShape shape);
    }

    private final Set<Integer> pending = new HashSet<>();

    private ShapeManager() {
    }

    public static ShapeManager getInstance() {
        return INSTANCE;
    }

    /** Drops the shape of this id: a load still running for it delivers nothing. */
    public void remove(int id) {
        synchronized (pending) {
            pending.remove(id);
        }
    }

    /**
     * Loads the SVG asset at assetPath as shape id, placed in the middle of a layer of the given
     * size, under the layer's parentMatrix; scale is the view zoom the outline is drawn at.
     * oldState (the replaced shape's saved state, may be null) is applied by the caller.
     */
    public void loadFromAssets(int id, Matrix parentMatrix, float scale, Context context, MySize size, String assetPath,
                               Map<String, Object> oldState, LoadCallback callback) {
        load(id, parentMatrix, scale, context, size, callback, () -> SvgParser.fromAsset(context.getAssets(), assetPath));
    }

    /** As loadFromAssets, from the SVG text of a downloaded shape resource. */
    public void loadFromJson(int id, Matrix parentMatrix, float scale, Context context, MySize size, String json,
                             Map<String, Object> oldState, LoadCallback callback) {
        if (json == null) {
            AppLogger.error(TAG, "no shape data for " + id);
            return;
        }
        load(id, parentMatrix, scale, context, size, callback, () -> SvgParser.fromString(json));
    }

    private interface Source {
        SvgParser open() throws Exception;
    }

    private void load(int id, Matrix parentMatrix, float scale, Context context, MySize size, LoadCallback callback, Source source) {
        synchronized (pending) {
            pending.add(id);
        }
        ThreadPools.runInBackground(() -> {
            MaskItem shape;
            try {
                shape = build(id, parentMatrix, scale, context, size, source.open());
            } catch (Exception e) {
                AppLogger.error(TAG, "failed to load shape " + id + ": " + e);
                remove(id);
                return;
            }
            ThreadPools.runOnUiThread(() -> {
                synchronized (pending) {
                    if (!pending.remove(id)) return;
                }
                if (shape != null) callback.onLoaded(id, shape);
            });
        });
    }

    /** One outline as read: its points (start, then control 1, control 2, end per segment) and whether it closes. */
    private static final class Outline {
        final List<PointF> points = new ArrayList<>();
        boolean closed;
    }

    static MaskItem build(int id, Matrix parentMatrix, float scale, Context context, MySize size, SvgParser parser) throws Exception {
        List<Outline> outlines = new ArrayList<>();
        parser.parse(context, () -> new SvgParser.PathCallback() {
            Outline current;

            @Override
            public void onMoveTo(float x, float y) {
                current = new Outline();
                current.points.add(new PointF(x, y));
                outlines.add(current);
            }

            @Override
            public void onCubicTo(PointF cp1, PointF cp2, PointF end) {
                if (current == null || current.closed) return;
                current.points.add(cp1);
                current.points.add(cp2);
                current.points.add(end);
            }

            @Override
            public void onClosePath() {
                if (current != null) current.closed = true;
            }

            @Override
            public void onPathEnd(boolean closed) {
                current = null;
            }
        });
        RectF bounds = null;
        for (Outline outline : outlines) {
            for (PointF p : outline.points) {
                if (bounds == null) bounds = new RectF(p.x, p.y, p.x, p.y);
                else bounds.union(p.x, p.y);
            }
        }
        if (bounds == null || (bounds.width() <= 0 && bounds.height() <= 0)) {
            AppLogger.error(TAG, "svg has no outline");
            return null;
        }
        RectF box = parser.getViewBox() != null ? parser.getViewBox() : bounds;
        float fit = FIT * Math.min(size.width, size.height) / Math.max(box.width(), box.height());
        Matrix place = new Matrix();
        place.setTranslate(-box.centerX(), -box.centerY());
        place.postScale(fit, fit);
        place.postTranslate(size.width / 2f, size.height / 2f);

        MaskItem item = new MaskItem(id, context);
        item.setSelected(true);
        outlines.removeIf(outline -> outline.points.size() < 4);
        if (outlines.isEmpty()) return null;
        for (Outline outline : outlines) {
            float[] xy = new float[outline.points.size() * 2];
            for (int i = 0; i < outline.points.size(); i++) {
                xy[2 * i] = outline.points.get(i).x;
                xy[2 * i + 1] = outline.points.get(i).y;
            }
            place.mapPoints(xy);
            item.startSubpath(new PointF(xy[0], xy[1]));
            for (int i = 2; i + 5 < xy.length; i += 6) {
                item.addCubicTo(new PointF(xy[i], xy[i + 1]), new PointF(xy[i + 2], xy[i + 3]), new PointF(xy[i + 4], xy[i + 5]));
            }
        }
        if (!outlines.isEmpty() && outlines.get(outlines.size() - 1).closed) item.closePath();
        RectF local = item.getBounds();
        item.applyMatrix(parentMatrix);
        if (local.width() >= 1 && local.height() >= 1) item.applyBounds(new RectF(local));
        item.setWidth(scale);
        return item;
    }
}
