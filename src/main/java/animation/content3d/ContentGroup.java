/*
 * Groups a shape model's child contents, built through createContents, under an optional transform
 * animation held in the opacity field, which supplies both the group matrix and an opacity
 * percentage. Drawing, bounds, path and render-model methods walk the children, combine their
 * results and apply that matrix or opacity on top. Each change to the child list (constructor,
 * addContent, removeContent, setContent) is followed by setContents, so every child is told again
 * what lies around it. getTransform and getMask build proxies lazily, and clearCaches drops them
 * so they are rebuilt on next use.
 */
package animation.content3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import com.airbnb.lottie.animation.keyframe.MultiKeyframeAnimation;
import com.airbnb.lottie.model.content.ShapeFill;
import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.sellelix.math.Matrix4;

import animation.keyframe.WorldCoordinates;

import app.animation.animatable.TransformValue;
import app.animation.timeline.RenderLayer2;
import app.render.PbrMaterial;
import app.util2.AppLogger;
import app.util2.BitmapUtils;
import app.util2.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentGroup
        extends BaseContent
        implements DrawingContent, PathContent {

    /**
     * Transform animation built from the group's TransformValue. It is null when the model has
     * none, and matrix and opacity handling is then skipped; getOpacityAlpha and applyOpacity need
     * it non-null.
     */
    @Nullable
    public MultiKeyframeAnimation opacity;

    public final String name;

    public BaseLayer layer;

    /**
     * Children in model order; the index order drives drawing, insertion and setContents wiring.
     */
    public final List<Content> contents;

    /**
     * Last gradient stroke found by drawChildren, or null when it found none.
     */
    public GradientStrokeContent repeater = null;

    public ContentGroup(BaseLayer layer, ShapeGroup shapeGroup) {
        this(shapeGroup,
                layer,
                shapeGroup.getName(),
                createContents(layer,
                        shapeGroup.getContents()), shapeGroup.transform);
    }

    /**
     * Models whose createContent returns null are dropped, so the result can be shorter than the
     * input.
     */
    public static List<Content> createContents(
            BaseLayer layer,
            List<? extends com.airbnb.lottie.model.content.Content> contentModels) {

        List<Content> contents = new ArrayList<>(contentModels.size());

        for (int i = 0; i < contentModels.size(); i++) {

            Content content = contentModels.get(i).createContent(layer);

            if (content != null) {
                contents.add(content);
            }
        }

        return contents;
    }

    public ShapeGroup getModel() {
        return (ShapeGroup) model;
    }

    /**
     * Writes into matrix only when a transform exists; otherwise the caller's matrix is left as
     * given. true takes the animation's current transform, while false uses getTransformAt with
     * both extra arguments set to 0.
     */
    public void applyTransform(WorldCoordinates coordinates, Matrix4 matrix, boolean transform) {

        RectF rectF = layer.getLayer().getLayerRect();

        if (opacity != null) {
            if (transform) {
                matrix.set(opacity.getTransform((com.airbnb.lottie.model.layer.ShapeLayer) layer.getLayer(),
                        coordinates,
                        rectF,
                        layer.getLayer().getScreenContext()));
            } else {
                matrix.set(opacity.getTransformAt((com.airbnb.lottie.model.layer.ShapeLayer) layer.getLayer(),
                        coordinates,
                        rectF,
                        0f,
                        0f,
                        layer.getLayer().getScreenContext()));
            }
        }
    }

    public Matrix getMatrix() {
        if (opacity != null) {
            return opacity.getMatrix(((com.airbnb.lottie.model.layer.ShapeLayer) layer.getLayer()).getScreenContext(),
                    ((com.airbnb.lottie.model.layer.ShapeLayer) layer.getLayer()).getScreenContext());
        }
        // Shared fallback matrix from BitmapUtils, used when the group has no transform.
        return BitmapUtils.matrix;
    }

    /**
     * True when at least one child draws and is not a stroke. Any exception during the scan is
     * logged and reported as false.
     */
    public boolean hasContents() {
        try {
            for (int i = contents.size() - 1; i >= 0; i--) {
                Content content = contents.get(i);
                if (content instanceof DrawingContent
                        && !(content instanceof BaseStrokeContent)) {
                    return true;
                }
            }
        } catch (Exception e) {
            AppLogger.error("ContentGroup", e);
        }

        return false;
    }

    public boolean isHidden() {

        // Any opacity below 100 counts as hidden, whatever the fills are.
        if (opacity != null && opacity.getOpacity().getCurrentValue() < 100f) {
            return true;
        }

        // Scans from the end, so only the last solid or gradient fill decides. Example: for
        // [solid, gradient] only the gradient's transparency is checked; with no fill at all the
        // group is reported hidden.
        for (int i = contents.size() - 1; i >= 0; i--) {

            Content content = contents.get(i);

            if (content instanceof SolidFillContent) {
                SolidFillContent solidFillContent = (SolidFillContent) content;
                return solidFillContent.hasTransparency();
            } else if (content instanceof GradientFillContent) {
                GradientFillContent gradientFillContent = (GradientFillContent) content;
                return gradientFillContent.hasTransparency();
            }
        }

        return true;
    }

    public boolean hasModifiers() {

        for (int i = contents.size() - 1; i >= 0; i--) {

            Content content = contents.get(i);

            // Only trim paths count here, and one active trim is enough for true.
            if (content instanceof TrimPathContent) {

                TrimPathContent trimPathContent = (TrimPathContent) content;

                if (!trimPathContent.isInactive()) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Built lazily by getTransform and dropped by clearCaches.
     */
    public ContentGroup3DCurveProxy transform;

    /**
     * Built lazily by getMask and dropped by clearCaches.
     */
    public ContentGroup3DImageProxy mask;

    public void clearCaches() {
        this.transform = null;
        mask = null;
    }

    public ContentGroup(ShapeContent ShapeLayer,
                        BaseLayer layer,
                        String name,
                        List<Content> contents,
                        @Nullable TransformValue transformValue) {
        super(ShapeLayer);
        this.name = name;
        this.layer = layer;
        this.contents = contents;

        if (transformValue != null) {
            opacity = new MultiKeyframeAnimation(transformValue);
            opacity.addAnimations(layer);
        }

        // Wires the children once they are stored; the outer lists are empty because the group has
        // no siblings at this point.
        setContents(Collections.<Content>emptyList(), Collections.<Content>emptyList());
    }

    public Content removeContent(ShapeContent content) {
        int index = 0;
        for (Content currentContent : contents) {
            // Matches by model identity, not equality; only the first match is removed.
            if (currentContent.getContentModel() == content) {
                // Returning right after the remove keeps the for-each loop from moving on over the
                // changed list.
                contents.remove(index);
                setContents(Collections.emptyList(), Collections.emptyList());
                return currentContent;
            }
            index++;
        }
        return null;
    }

    /**
     * Combines the layer alpha (0-255), the parent opacity factor and the group opacity into one
     * 0-1 material alpha.
     */
    public void applyOpacity(PbrMaterial material) {

        float parentAlpha = layer.getAlpha();

        float alpha = layer.getParentOpacity();

        // The parent factor is applied only when it differs from 1 by more than 0.001.
        if (Math.abs(alpha - 1f) > 0.001) {
            parentAlpha /= 255f;
            parentAlpha *= alpha;
            parentAlpha *= 255f;
        }

        if (parentAlpha > 255f) {
            parentAlpha = 255f;
        }

        // Example: layer alpha 200 with parent opacity 0.5 gives 100, so val is 100/255 ≈ 0.392;
        // with group opacity 50, getOpacityAlpha returns 127 and the final alpha is ≈ 0.195.
        float val = parentAlpha / 255f;

        val *= getOpacityAlpha();
        val /= 255f;

        material.setAlpha(val);
    }

    @Override
    public void setProgress(float progress) {
        for (int i = 0; i < contents.size(); i++) {
            contents.get(i).setProgress(progress);
        }
    }

    @Override
    public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
        // Children are visited last to first. Each one gets the outer contents plus all later
        // siblings as contentsBefore, and the earlier siblings as contentsAfter. Example for
        // [A,B,C]: C gets (outer, [A,B]), B gets (outer+C, [A]) and A gets (outer+C+B, []). The
        // same growing list object is passed to each child.
        List<Content> myContentsBefore = new ArrayList<>(contentsBefore.size() + contents.size());
        myContentsBefore.addAll(contentsBefore);
        for (int i = contents.size() - 1; i >= 0; i--) {
            Content content = contents.get(i);
            content.setContents(myContentsBefore, contents.subList(0, i));
            myContentsBefore.add(content);
        }
    }

    @Override
    public ContentRender toContentModel(WorldCoordinates coordinates) {

        ContentGroupDataPerFrame model = new ContentGroupDataPerFrame(getId());

        for (int i = 0; i < contents.size(); i++) {

            Content content = contents.get(i);

            model.getChildren().add(content.toContentModel(coordinates));
        }

        // Scale carries the group opacity as a fraction, e.g. opacity 40 gives 102/255 = 0.4; it
        // is 1 when there is no transform.
        model.setScale(opacity != null ? getOpacityAlpha() / 255f : 1f);

        Matrix4 matrix = new Matrix4();

        // true selects the current transform; the matrix stays identity when the group has none.
        applyTransform(coordinates, matrix, true);

        model.setValues(matrix.getValues());

        return model;
    }

    @Override
    public void getBounds(RectF outBounds, Matrix parentMatrix) {

        android.graphics.Matrix matrix = new android.graphics.Matrix();

        // Reset first so results from earlier calls do not leak into the union.
        outBounds.set(0, 0, 0, 0);

        matrix.set(parentMatrix);

        // preConcat makes the group matrix act on points before the parent matrix does.
        if (opacity != null) {
            matrix.preConcat(opacity.getMatrix(((com.airbnb.lottie.model.layer.ShapeLayer) layer.getLayer()).getScreenContext(),
                    ((com.airbnb.lottie.model.layer.ShapeLayer) layer.getLayer()).getScreenContext()));
        }

        RectF contentBounds = new RectF();

        for (int i = 0; i < contents.size(); i++) {

            Content content = contents.get(i);

            if (content instanceof DrawingContent) {

                ((DrawingContent) content).getBounds(contentBounds, matrix);

                // An empty rect is replaced rather than unioned, so a starting zero rect does not
                // pull the result to the origin; a child whose bounds are empty is likewise
                // replaced by the next one.
                if (outBounds.isEmpty()) {
                    outBounds.set(contentBounds);
                } else {
                    outBounds.union(contentBounds);
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas,
                     Bitmap parentMatrix) {

        GradientStrokeContent repeater = null;

        // Children draw in list order. The last gradient stroke's handles are drawn after all of
        // them, so they sit on top.
        for (int i = 0; i < contents.size(); i++) {

            Object content = contents.get(i);

            if (content instanceof DrawingContent) {

                ((DrawingContent) content).draw(canvas, parentMatrix);
            }

            if (content instanceof GradientStrokeContent) {

                repeater = (GradientStrokeContent) content;
            }
        }

        //绘制控制点
        if (repeater != null) {

            repeater.drawDebugHandles(canvas);
        }
    }

    @Override
    public void drawWithOpacity(Canvas canvas, Bitmap parentAnchor, android.graphics.Matrix parentMatrix, int parentAlpha) {

        android.graphics.Matrix matrix = new android.graphics.Matrix();

        matrix.set(parentMatrix);

        if (this.opacity != null) {

            android.graphics.Matrix matrixID = this.opacity.getMatrix(((com.airbnb.lottie.model.layer.ShapeLayer) layer.getLayer()).getScreenContext(),
                    ((com.airbnb.lottie.model.layer.ShapeLayer) layer.getLayer()).getScreenContext());

            matrix.preConcat(matrixID);

            float transformOpacity = opacity.getOpacity().getCurrentValue() / 100.0f;
            // Example: opacity 50 with parentAlpha 200 gives 0.5*200/255*255 = 100; the cast drops
            // any fraction.
            int alpha = (int) (transformOpacity * parentAlpha / 255f * 255f);

            parentAlpha = alpha;
        }

        GradientStrokeContent repeater = null;

        for (int i = 0; i < contents.size(); i++) {

            Object content = contents.get(i);

            if (content instanceof DrawingContent) {

                ((DrawingContent) content).drawWithOpacity(canvas, parentAnchor, matrix, parentAlpha);
            }

            if (content instanceof GradientStrokeContent) {

                repeater = (GradientStrokeContent) content;
            }
        }

        //绘制控制点
        if (repeater != null) {

            repeater.drawDebugHandles(canvas);
        }
    }

    @Override
    public void getBoundsAtFrame(RectF outBounds, double frame) {

        // outBounds is not reset here; callers pass an empty rect to start fresh, otherwise the
        // results are unioned with what it already holds.
        RectF contentBounds = new RectF();

        for (int i = 0; i < this.contents.size(); i++) {

            Content content = this.contents.get(i);

            if (content instanceof DrawingContent) {

                ((DrawingContent) content).getBoundsAtFrame(contentBounds, frame);

                if (outBounds.isEmpty()) {
                    outBounds.set(contentBounds);
                } else {
                    outBounds.union(contentBounds);
                }

            }
        }
    }

    @Override
    public void invalidate() {
        // Forwards only to path children; other contents are not invalidated.
        for (int i = contents.size() - 1; i >= 0; i--) {

            Content content = contents.get(i);

            if (content instanceof PathContent) {
                ((PathContent) content).invalidate();
            }
        }
    }

    @Override
    public Path getPath(RectF outBounds) {

        android.graphics.Matrix matrix = new android.graphics.Matrix();

        if (opacity != null) {
            matrix.set(opacity.getMatrix(((com.airbnb.lottie.model.layer.ShapeLayer) layer.getLayer()).getScreenContext(),
                    ((com.airbnb.lottie.model.layer.ShapeLayer) layer.getLayer()).getScreenContext()));
        }

        Path skPath = new Path();

        skPath.reset();

        RectF pathBounds = new RectF();

        // Children are combined last to first, each transformed by the group matrix. Each child's
        // bounds are mapped through the same matrix before merging, then pathBounds is cleared for
        // the next child. outBounds is not reset first.
        for (int i = contents.size() - 1; i >= 0; i--) {

            Content content = contents.get(i);

            if (content instanceof PathContent) {

                Path content2 = ((PathContent) content).getPath(pathBounds);

                skPath.addPath(content2, matrix);

                if (outBounds != null) {

                    matrix.mapRect(pathBounds);

                    if (outBounds.isEmpty()) {

                        outBounds.set(pathBounds);
                    } else {
                        outBounds.union(pathBounds);
                    }

                }
                pathBounds.setEmpty();

            }
        }
        return skPath;
    }

    @Override
    public Path getPathAtFrame(RectF outBounds, double frame) {

        android.graphics.Matrix matrix = new android.graphics.Matrix();

        // The container parent's timing converts the frame for the group matrix, while the
        // children receive the raw frame and convert it themselves.
        float progress = this.layer.getLayer().getContainerParent().timeToProgress(frame);

        if (this.opacity != null) {

            android.graphics.Matrix matrix1 = this.opacity.getMatrixAtProgress(((com.airbnb.lottie.model.layer.ShapeLayer) layer.getLayer()).getScreenContext(),
                    ((com.airbnb.lottie.model.layer.ShapeLayer) layer.getLayer()).getScreenContext(), progress);

            matrix.set(matrix1);
        }

        Path skPath = new Path();

        skPath.reset();

        RectF pathBounds = new RectF();

        for (int i = this.contents.size() - 1; i >= 0; i--) {

            Content content = this.contents.get(i);

            if (content instanceof PathContent) {

                Path content2 = ((PathContent) content).getPathAtFrame(pathBounds, frame);

                skPath.addPath(content2, matrix);

                if (outBounds != null) {

                    matrix.mapRect(pathBounds);

                    if (outBounds.isEmpty()) {

                        outBounds.set(pathBounds);
                    } else {
                        outBounds.union(pathBounds);
                    }

                }
                pathBounds.setEmpty();

            }
        }
        return skPath;
    }

    @Override
    public String getName() {

        return name;
    }

    /**
     * The model must yield a content, since list.get(0) needs one entry. Models of type s_2 or
     * ShapeFill go in front of the last gradient stroke or modifier when one exists. Everything else is
     * appended.
     */
    public Content addContent(ShapeContent content) {

        List<Content> list = ContentGroup.createContents(layer, ListUtils.listOf(content));

        Content first = list.get(0);

        int index = -1;

        if (content instanceof com.airbnb.lottie.model.content.GradientFillContent) {

            index = findInsertIndex();

        }  else if (content instanceof ShapeFill) {

            index = findInsertIndex();
        }

        // Both branches add the single child made from one model; the index branch places it
        // before the last gradient stroke or modifier.
        if (index < 0) {

            contents.addAll(list);

        } else {
            contents.add(index, first);
        }

        setContents(Collections.emptyList(), Collections.emptyList());

        return first;
    }

    /**
     * Strokes are skipped here. Anti-aliasing is turned off when hasVolume() is true, and the previous
     * draw filter is put back at the end. The last gradient stroke is kept in this.repeater, or
     * the field is cleared.
     */
    public void drawChildren(Canvas canvas, Bitmap parentAnchor) {
        DrawFilter oldDrawFilter = canvas.getDrawFilter();
        if (layer.getLayer().hasVolume()) {
            // A PaintFlagsDrawFilter that clears ANTI_ALIAS_FLAG strips anti-aliasing from every
            // paint drawn while it is set.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, 0));
        }

        GradientStrokeContent repeater = null;

        for (int i = 0; i < contents.size(); i++) {

            Object content = contents.get(i);

            if (content instanceof DrawingContent
                    && !(content instanceof BaseStrokeContent)) {
                ((DrawingContent) content).draw(canvas, parentAnchor);
            }

            if (content instanceof GradientStrokeContent) {

                repeater = (GradientStrokeContent) content;
            }
        }

        //绘制控制点
        if (repeater != null) {

            repeater.drawDebugHandles(canvas);

            this.repeater = repeater;
        } else {

            this.repeater = null;
        }

        canvas.setDrawFilter(oldDrawFilter);
    }

    public void drawWithMatrix(Canvas canvas, Bitmap parentAnchor, android.graphics.Matrix matrix) {

        // Draws every drawing child, strokes included, at full alpha 255 with the given matrix.
        // The gradient stroke's points are updated with that matrix before its handles are drawn.
        GradientStrokeContent repeater = null;

        for (int i = 0; i < contents.size(); i++) {

            Object content = contents.get(i);

            if (content instanceof DrawingContent) {

                ((DrawingContent) content).drawWithOpacity(canvas, parentAnchor, matrix, 255);
            }

            if (content instanceof GradientStrokeContent) {

                repeater = (GradientStrokeContent) content;
            }
        }

        //绘制控制点
        if (repeater != null) {

            repeater.updateGradientPoints(matrix);

            repeater.drawDebugHandles(canvas);
        }
    }

    /**
     * Replaces the child built from the model with the same id by one built from content, as
     * ShapeGroup.replaceContent does for the models. Returns false when no child has that id.
     */
    public boolean setContent(ShapeContent content) {
        for (int i = 0; i < contents.size(); i++) {
            if (contents.get(i).getId() == content.getId()) {
                contents.set(i, ContentGroup.createContents(layer, ListUtils.listOf(content)).get(0));
                setContents(Collections.emptyList(), Collections.emptyList());
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first child with that id, or null.
     */
    public Content getContentById(double id) {

        for (Content content : contents) {

            if (content.getId() == id) {
                return content;
            }
        }

        return null;
    }

    /**
     * Returns the index of the last gradient stroke or modifier, or -1. Example: [fill,
     * gradientStroke, trim, fill2] returns 2, so a new fill goes just before the trim.
     */
    public int findInsertIndex() {

        for (int i = contents.size() - 1; i >= 0; i--) {
            Content content = contents.get(i);

            if (content instanceof GradientStrokeContent
                    || content instanceof ModifierContent) {
                return i;
            }
        }

        return -1;
    }

    public RectF getStrokeBounds() {

        List<Content> strokesInGroup = getStrokes();

        RectF bounds = new RectF();

        getPathWithBounds(bounds);

        float strokeWidth = 0.0F;

        for (int i = strokesInGroup.size() - 1; i >= 0; i--) {

            // The cast holds because getStrokes returns only BaseStrokeContent.
            BaseStrokeContent strokeContent = (BaseStrokeContent) strokesInGroup.get(i);

            float width = strokeContent.getWidthValue();

            if (width > strokeWidth) {
                strokeWidth = width;
            }
        }

        // Example: path bounds (10,10,50,50) with stroke widths 4 and 6 grow by 3 to (7,7,53,53);
        // a layer rect at left 100, top 20 then moves them to (107,27,153,73).
        float widthOffset = strokeWidth / 2.0F;

        bounds.left -= widthOffset;
        bounds.top -= widthOffset;
        bounds.right += widthOffset;
        bounds.bottom += widthOffset;

        RectF mRect = layer.getLayer().getLayerRect();

        bounds.offset(mRect.left, mRect.top);

        return bounds;
    }

    public List<Content> getStrokes() {
        List<Content> strokes = new ArrayList<>();
        for (Content content : contents) {

            if (content instanceof BaseStrokeContent) {

                BaseStrokeContent strokeContent = (BaseStrokeContent) content;

                // Strokes narrower than 1 are left out, so they never widen the stroke bounds.
                if (!(strokeContent.getWidthValue() < 1)) {

                    strokes.add(content);
                }

            }
        }
        return strokes;
    }

    /**
     * Needs opacity non-null. Example: 40 gives (int)102.0 = 102; values above 100 are capped at
     * 255.
     */
    public int getOpacityAlpha() {

        int result = (int) (opacity.getOpacity().getCurrentValue() / 100f * 255f);

        return result > 255 ? 255 : result;
    }

    public ContentGroup3DCurveProxy getTransform() {

        if (transform == null) {

            // Casts the layer to RenderLayer2, so this needs the group to sit on such a layer.
            transform = new ContentGroup3DCurveProxy(this, (RenderLayer2) layer);
        }

        return transform;
    }

    /**
     * Like toContentModel but covers only the children; no scale or matrix is set.
     */
    public ContentRender toDrawingModel(WorldCoordinates coordinates) {

        ContentGroupDataPerFrame model = new ContentGroupDataPerFrame(getId());

        for (int i = 0; i < contents.size(); i++) {

            Content shape = contents.get(i);

            model.getChildren().add(shape.toContentModel(coordinates));
        }

        return model;
    }

    public ContentGroup3DImageProxy getMask() {

        if (mask == null) {

            mask = new ContentGroup3DImageProxy(this);
        }

        return mask;
    }

    /**
     * DataFactory is checked first and wins. Other children count only if they are path or trim
     * contents; the rest are skipped.
     */
    public ContentRender createModel(WorldCoordinates coordinates) {

        ContentGroupDataPerFrame model = new ContentGroupDataPerFrame(getId());

        for (int i = 0; i < contents.size(); i++) {

            Content shape = contents.get(i);

            if (shape instanceof DataFactory) {

                Content mask = shape;

                model.getChildren().add(((DataFactory) mask).create(coordinates));
            } else if (shape instanceof PathContent) {

                model.getChildren().add(shape.toContentModel(coordinates));
            } else if (shape instanceof TrimPathContent) {

                model.getChildren().add(shape.toContentModel(coordinates));
            }
        }

        return model;
    }

    /**
     * Unlike getPath, no group matrix is applied and outBounds is reset to zero first, which gives
     * getStrokeBounds local bounds.
     */
    public Path getPathWithBounds(RectF outBounds) {

        Path skPath = new Path();

        skPath.reset();

        RectF pathBounds = new RectF();

        if (outBounds != null) {
            outBounds.set(0, 0, 0, 0);
        }

        for (int i = contents.size() - 1; i >= 0; i--) {

            Content content = contents.get(i);

            if (content instanceof PathContent) {

                Path content2 = ((PathContent) content).getPath(pathBounds);

                skPath.addPath(content2);

                if (outBounds != null) {

                    if (outBounds.isEmpty()) {

                        outBounds.set(pathBounds);

                    } else {

                        outBounds.union(pathBounds);
                    }

                }

                pathBounds.setEmpty();
            }
        }

        return skPath;
    }
}
