/*
 * Builds an elliptical Path from an animated size value and caches it between calls, with an
 * optional trim applied on top. The constructor registers the size animation with the layer and a
 * bounds listener with the composition, and finalize removes that listener. setContents picks up a
 * trim-path sibling. isCacheValid compares that trim's current start, end and offset with stored
 * copies, so getPath rebuilds only when the size or the trim changed. getPathAtFrame builds an
 * uncached path for any frame, and toContentModel exports the shape as ellipse frame data.
 */
package animation.content3d;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.content.CircleContent;
import com.airbnb.lottie.persist.TrimPathType;

import animation.keyframe.WorldCoordinates;

import app.geometry.MathUtils;

import java.util.List;

public class CircleDrawable
        extends BaseContent
        implements PathContent, Content {

    /**
     * Cached ellipse returned by getPath; it is rebuilt in place, so every caller gets this same
     * instance.
     */
    public final Path path = new Path();

    public com.airbnb.lottie.model.layer.BaseLayer layer;

    public final CircleContent shapeData;

    /**
     * Built from circleContent.getSize(); toPixelPoint turns its value into the ellipse's width
     * (x) and height (y).
     */
    public final com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation<?, PointF> position;

    /**
     * Pixel size the cached path was last built for; it is null until the first getPath call,
     * which forces a build.
     */
    public PointF lastSize;

    public LottieComposition.v_2 listener = new LottieComposition.v_2() {

        public void a(RectF oldBounds, RectF newBounds) {

            invalidate();
        }
    };

    /**
     * Set by isCacheValid to record whether a trim was present at the last check; together with
     * the trim fields it forms the trim part of the cache key.
     */
    public boolean hasTrimPath = false;

    /**
     * Trim values used at the last build; getPath divides start and end by 100 and offset by 360
     * before trimming.
     */
    public float trimStart;
    public float trimEnd;
    public float trimOffset;

    /**
     * Bounds of the untrimmed cached ellipse, copied out again on cache hits.
     */
    public RectF bounds = new RectF();

    @Nullable
    public TrimPathContent trimPath;

    public CircleDrawable(com.airbnb.lottie.model.layer.BaseLayer layer, CircleContent circleContent) {
        super(circleContent);
        this.layer = layer;
        position = circleContent.getSize().createAnimation();
        shapeData = circleContent;

        // The size animation is registered with the layer, and the listener with the composition;
        // finalize removes only the listener.
        layer.addKeyframe(position);
        layer.composition.addBoundsListener(listener);
    }

    @Override
    public void setContents(List<Content> contentsBefore, List<Content> newContent) {
        // Scans everything ahead of this shape. When several simultaneous trims exist, the last
        // one in the list wins; with none, the field keeps its previous value.
        for (int i = 0; i < contentsBefore.size(); i++) {
            Content content = contentsBefore.get(i);
            if (content instanceof TrimPathContent) {
                TrimPathContent trimPath = (TrimPathContent) content;
                if (trimPath.getType() == TrimPathType.Simultaneously) {
                    this.trimPath = trimPath;
                }
            }
        }
    }

    @Override
    public ContentRender toContentModel(WorldCoordinates coordinates) {

        EllipseFrameData ellipseFrameData = new EllipseFrameData(getId());

        // The center is set to the current value of the size animation.
        ellipseFrameData.setCenter(position.getCurrentValue());

        ellipseFrameData.setReversed(shapeData.isReversed());

        if (trimPath != null) {
            ellipseFrameData.setSourceData(trimPath.toContentModel(coordinates));
        }

        return ellipseFrameData;
    }

    @Override
    public void finalize() throws Throwable {

        this.layer.composition.removeBoundsListener(this.listener);

        super.finalize();
    }

    @Override
    public void invalidate() {

    }

    public synchronized Path getPath(RectF outBounds) {

        com.airbnb.lottie.model.layer.ShapeLayer shapeLayer = (com.airbnb.lottie.model.layer.ShapeLayer) layer.getLayer();
        PointF size = shapeLayer.getScreenContext().toPixelPoint(position.getCurrentValue());

        // isCacheValid is evaluated first and refreshes the stored trim values as a side effect,
        // so they are current when the trim is applied below, even on the very first call.
        if (isCacheValid()
                && lastSize != null) {
            if (lastSize.equals(size)) {

                if (outBounds != null) {
                    outBounds.set(bounds);
                }

                return path;
            }
        }

        lastSize = new PointF(size.x, size.y);

        path.reset();

        // Example: size 100x60 gives halfWidth 50, halfHeight 30, cp 27.614 and cp2 16.568; four
        // cubic arcs then run around the origin starting at the top point (0,-30).
        float halfWidth = size.x / 2f;
        float halfHeight = size.y / 2f;
        // Bezier control-point factor for approximating a quarter ellipse
        float cp = 0.55228f * halfWidth;
        float cp2 = 0.55228f * halfHeight;

        path.reset();
        // Reversed runs top, left, bottom, right; otherwise the order is top, right, bottom, left,
        // which is clockwise on Android's y-down canvas.
        if (shapeData.isReversed()) {
            path.moveTo(0f, -halfHeight);
            path.cubicTo(0f - cp, -halfHeight, -halfWidth, 0f - cp2, -halfWidth, 0f);
            path.cubicTo(-halfWidth, 0f + cp2, 0f - cp, halfHeight, 0f, halfHeight);
            path.cubicTo(0f + cp, halfHeight, halfWidth, 0f + cp2, halfWidth, 0f);
            path.cubicTo(halfWidth, 0f - cp2, 0f + cp, -halfHeight, 0f, -halfHeight);

        } else {

            path.moveTo(0f, -halfHeight);
            path.cubicTo(0f + cp, -halfHeight, halfWidth, 0f - cp2, halfWidth, 0f);
            path.cubicTo(halfWidth, 0f + cp2, 0f + cp, halfHeight, 0f, halfHeight);
            path.cubicTo(0f - cp, halfHeight, -halfWidth, 0f + cp2, -halfWidth, 0f);
            path.cubicTo(-halfWidth, 0f - cp2, 0f - cp, -halfHeight, 0f, -halfHeight);
        }

        // Moves the ellipse from being centered on the origin to the box from (0,0) to the size,
        // e.g. (0,0)-(100,60) in the example.
        path.offset(halfWidth, halfHeight);
        path.close();

        // Bounds are taken before trimming, so they always cover the whole ellipse.
        path.computeBounds(bounds, true);

        if (outBounds != null) {
            outBounds.set(bounds);
        }

        if (hasTrimPath) {
            // Example: start 25, end 75 and offset 90 become 0.25, 0.75 and 0.25.
            MathUtils.applyTrimPath(path, trimStart / 100f, trimEnd / 100f,
                    trimOffset / 360f);
        }

        return path;
    }

    @Override
    public Path getPathAtFrame(RectF outBounds, double frame) {

        // A fresh path is built on each call; the cached path, lastSize and bounds are left
        // untouched.
        Path skPath = new Path();

        // The frame is converted to layer progress, which drives both the size sample and the
        // trim.
        float progress = layer.getLayer().timeToProgress(frame);

        PointF size = ((com.airbnb.lottie.model.layer.ShapeLayer) layer.getLayer()).getScreenContext().toPixelPoint(position.getValueAt(progress));

        float halfWidth = size.x / 2f;
        float halfHeight = size.y / 2f;
        // Bezier control-point factor for approximating a quarter ellipse
        float cp = 0.55228f * halfWidth;
        float cp2 = 0.55228f * halfHeight;

        skPath.reset();
        if (shapeData.isReversed()) {
            skPath.moveTo(0f, -halfHeight);
            skPath.cubicTo(0f - cp, -halfHeight, -halfWidth, 0f - cp2, -halfWidth, 0f);
            skPath.cubicTo(-halfWidth, 0f + cp2, 0f - cp, halfHeight, 0f, halfHeight);
            skPath.cubicTo(0f + cp, halfHeight, halfWidth, 0f + cp2, halfWidth, 0f);
            skPath.cubicTo(halfWidth, 0f - cp2, 0f + cp, -halfHeight, 0f, -halfHeight);

        } else {

            skPath.moveTo(0f, -halfHeight);
            skPath.cubicTo(0f + cp, -halfHeight, halfWidth, 0f - cp2, halfWidth, 0f);
            skPath.cubicTo(halfWidth, 0f + cp2, 0f + cp, halfHeight, 0f, halfHeight);
            skPath.cubicTo(0f - cp, halfHeight, -halfWidth, 0f + cp2, -halfWidth, 0f);
            skPath.cubicTo(-halfWidth, 0f - cp2, 0f - cp, -halfHeight, 0f, -halfHeight);
        }

        skPath.offset(halfWidth, halfHeight);
        skPath.close();

        if (outBounds != null) {
            skPath.computeBounds(outBounds, true);
        }

        // trimPath is used directly, whatever hasTrimPath says, and only after the bounds are
        // taken.
        if (trimPath != null) {
            trimPath.applyAt(skPath, progress);
        }

        return skPath;
    }

    /**
     * Returns true only when the trim state matches the last check. Example: while hasTrimPath is
     * true, the trim start moves from 0 to 10; the new start is stored and false is returned, so
     * getPath rebuilds. When hasTrimPath and trimPath disagree because a trim appeared or went
     * away, the flag is synced, the values are captured and false is returned.
     */
    public boolean isCacheValid() {

        if (!hasTrimPath && trimPath == null) {
            return true;
        }

        if (hasTrimPath && trimPath != null) {

            float start = trimPath.getStart().getCurrentValue();
            float end = trimPath.getEnd().getCurrentValue();
            float offset = trimPath.getOffset().getCurrentValue();

            if (end != trimEnd ||
                    start != trimStart ||
                    offset != trimOffset) {

                trimStart = start;
                trimEnd = end;
                trimOffset = offset;

                return false;
            }

            return true;
        }

        hasTrimPath = trimPath != null;

        if (trimPath != null) {

            trimStart = trimPath.getStart().getCurrentValue();
            trimEnd = trimPath.getEnd().getCurrentValue();
            trimOffset = trimPath.getOffset().getCurrentValue();
        }

        return false;
    }
}
