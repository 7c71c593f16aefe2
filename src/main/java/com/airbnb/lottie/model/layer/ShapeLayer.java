package com.airbnb.lottie.model.layer;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.TouchTime;
import com.airbnb.lottie.model.content.BaseStrokeContent;
import com.airbnb.lottie.model.content.CircleContent;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.content.GradientFillContent;
import com.airbnb.lottie.model.content.IShapeData;
import com.airbnb.lottie.model.content.ShapeRectangle;
import com.airbnb.lottie.model.content.ShapeFill;
import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.model.content.CurveShapeData;
import com.airbnb.lottie.model.content.ShapeStroke;
import com.airbnb.lottie.model.content.AlbumMediaFragment;
import com.airbnb.lottie.persist.AnchorPoint;
import com.airbnb.lottie.persist.GradientType;
import com.airbnb.lottie.persist.InterpolatorItem;
import com.airbnb.lottie.persist.LayerState;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.persist.ShapeLayerState;
import com.airbnb.lottie.persist.SkewXY;
import com.airbnb.lottie.persist.TrimPathType;
import com.airbnb.lottie.value.Keyframe;
import com.airbnb.lottie.value.ScaleXY;
import com.airbnb.lottie.value.ShapeKeyframe;
import com.elrirel.data.MySize;

import app.animation.animatable.FloatAnimatable;
import app.animation.animatable.GradientColorAnimatable;
import app.animation.animatable.IntegerAnimatable;
import app.animation.animatable.OpacityAnimatable;
import app.animation.animatable.PointFAnimatable;
import app.animation.animatable.ShapeValue;
import animation.content3d.PathContent;
import app.animation.timeline.RenderLayer2;
import app.async.Predicate;
import interpolation.Interpolators;
import app.lottie.LayerInfo;
import app.util2.ActionDispatcher;
import app.util2.AppLogger;
import app.util2.BitmapUtils;
import app.util2.ListUtils;
import app.util2.ThreadPools;
import analytics.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import layout.ae.persist.IdGenerator;

/**
 * The position of each group in shapeGroups matches the index passed to
 * ShapeLayerState.addShapeGroup, so list and state stay aligned only while every insertion and
 * removal updates both.
 */
public class ShapeLayer extends ExtrudableLayer {
    /**
     * Public and mutable; insertions and removals synchronize on this list, while lookups and
     * loops such as findShapeGroup, needsSaving and getShapeInfos iterate it without the lock.
     */
    public List<ShapeGroup> shapeGroups = new ArrayList<>();
    /**
     * Each dispatch passes a key built by dispatchKey(shape, eventName) and a lambda that runs one
     * ShapeChangeListener callback.
     */
    public ActionDispatcher<ShapeLayer.ShapeChangeListener> shapeListeners = new ActionDispatcher<>();
    /**
     * Reads the path animatable of shape through keyframeAt; shape is dereferenced, so it must not
     * be null here, unlike getShapePathKeyframeFor.
     */
    public Keyframe<IShapeData> getShapePathKeyframe(CurveShapeData shape, double frame){
        return keyframeAt(shape.getPathAnimation(), frame);
    }
    public boolean isShapePath(ShapeContent shape){
        return shape instanceof CurveShapeData;
    }

    /**
     * shape must be a CurveShapeData, or the cast throws ClassCastException. The group is looked
     * up before the removal, listeners hear a size-or-vertex change with LayerChangedFrom.Other,
     * and notifyShapeGroupChanged redraws last.
     */
    public void removeShapePathKeyframe(ShapeContent shape, double frame) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        removeKeyframeAt(((CurveShapeData)shape).getPathAnimation(), frame, 1);
        shapeListeners.dispatch(dispatchKey(shape, "onShapeSizeOrVertexChange"), observer -> observer.onShapeSizeOrVertexChanged(ShapeLayer.this, shape, LayerChangedFrom.Other));
        notifyShapeGroupChanged(shapeGroup);
    }

    /**
     * A null fill yields null; otherwise the keyframe comes from the fill's getOffsetState
     * animatable at frame.
     */
    public Keyframe<Float> getShapeFillKeyframe(BaseStrokeContent fill, double frame) {
        if (fill == null) {
            return null;
        }
        return keyframeAt(fill.getOffsetState(), frame);
    }

    /**
     * Only notifyShapeGroupVisible runs after the removal, which redraws and touches the group's
     * update time; no listener event is dispatched for fill colors.
     */
    public void removeShapeFillColorKeyframe(ShapeFill fill, double frame){
        removeKeyframeAt(fill.getColor(), frame, 1);
        notifyShapeGroupVisible(findShapeGroup(fill));
    }

    public Keyframe<Integer> getShapeFillColorKeyframe(ShapeFill fill, double frame){
        return keyframeAt(fill.getColor(), frame);
    }

    /**
     * A null fill is ignored here, whereas removeShapeFillColorKeyframe dereferences its fill
     * directly.
     */
    public void removeShapeGradientColorKeyframe(GradientFillContent fill, double frame) {
        if (fill != null) {
            removeKeyframeAt(fill.getColor(), frame, 1);
            notifyShapeGroupVisible(findShapeGroup(fill));
        }
    }

    public Keyframe<GradientColor> getShapeGradientColorKeyframe(GradientFillContent fill, double frame) {
        return keyframeAt(fill.getColor(), frame);
    }

    public Keyframe<PointF> getShapeGradientStartKeyframe(GradientFillContent fill, double frame) {
        return keyframeAt(fill.getStart(), frame);
    }

    public Keyframe<Integer> getShapeGradientOpacityKeyframe(GradientFillContent fill, double frame) {
        return keyframeAt(fill.getOpacity(), frame);
    }

    public Keyframe<PointF> getShapeGradientEndKeyframe(GradientFillContent fill, double frame) {
        return keyframeAt(fill.getEnd(), frame);
    }

    /**
     * Null-tolerant front for getShapePathKeyframe that samples at the current keyframe time.
     */
    public Keyframe<IShapeData> getShapePathKeyframeFor(CurveShapeData shape) {
        if (shape != null) {
            return getShapePathKeyframe(shape, getCurrentKeyframeTime());
        }
        return null;
    }

    /**
     * Writes at the current keyframe time; a null shape makes createOrUpdateShapePath build a new
     * group whose id comes from IdGenerator.nextId().
     */
    public CurveShapeData replaceShapePath(CurveShapeData shape, IShapeData shapeData, LayerChangedFrom from) {
        return createOrUpdateShapePath(shape, shape != null ? shape.getId() : IdGenerator.nextId(), shapeData, from,
                getCurrentKeyframeTime(), Interpolators.DEFAULT);
    }

    /**
     * frame only takes effect when the path is animated; a non-animated path is written at the
     * current keyframe time by createOrUpdateShapePath.
     */
    public CurveShapeData updateShapePath(CurveShapeData shape, IShapeData shapeData, double frame, LayerChangedFrom from) {
        return createOrUpdateShapePath(shape, shape != null ? shape.getId() : IdGenerator.nextId(), shapeData, from,
                frame, Interpolators.DEFAULT);
    }

    /**
     * Always creates a new group, because the shape argument is null; the caller-chosen shapeId is
     * what findShapeGroupById later matches.
     */
    public CurveShapeData addShapePath(int shapeId, IShapeData shapeData, LayerChangedFrom from) {
        return createOrUpdateShapePath(null, shapeId, shapeData, from, getCurrentKeyframeTime(), Interpolators.DEFAULT);
    }

    /**
     * The group is found again by the same id to set its order, then a fill and a stroke are
     * appended in that order, so the stroke follows the fill in the group's content list. If two
     * groups share shapeId, findShapeGroupById returns the first one in list order.
     */
    public CurveShapeData addShapePathWithStroke(int shapeId, int zOrder, IShapeData shapeData, int fillColor,
            int strokeColor, float strokeWidth, LayerChangedFrom from) {
        CurveShapeData shape = addShapePath(shapeId, shapeData, from);
        ShapeGroup shapeGroup = findShapeGroupById(shapeId);
        shapeGroup.setOrder(zOrder);
        addShapeFill(shape, fillColor, from);
        addShapeStroke(shape, strokeColor, strokeWidth, from);
        return shape;
    }

    /**
     * Appends only a stroke to the new path, configured from strokeColor and strokeWidth; no fill
     * content is created.
     */
    public CurveShapeData addShapePathWithFill(int shapeId, IShapeData shapeData, int strokeColor, float strokeWidth,
            LayerChangedFrom from) {
        CurveShapeData shape = addShapePath(shapeId, shapeData, from);
        addShapeStroke(shape, strokeColor, strokeWidth, from);
        return shape;
    }

    public void setShapeRotation(ShapeContent shape, Point3D value, double frame, LayerChangedFrom from) {
        applyShapeRotation(shape, value, frame, Interpolators.DEFAULT, from);
    }

    /**
     * A null stroke is ignored; removes from the same getOpacityState animatable that
     * getStrokeGradientOpacityKeyframe reads.
     */
    public void removeStrokeGradientOpacityKeyframe(com.airbnb.lottie.model.content.GradientStroke stroke, double value) {
        if (stroke != null) {
            removeKeyframeAt(stroke.getOpacityState(), value, 1);
            notifyShapeGroupVisible(findShapeGroup(stroke));
        }
    }

    /**
     * Transform-keyframe removals share one shape: a missing group is logged and ignored, then the
     * keyframe is removed, notifyShapeGroupUpdated redraws, and a transform-change event of the
     * matching type (Anchor here) goes to the listeners with LayerChangedFrom.Other.
     */
    public void removeShapeAnchorKeyframe(ShapeContent shape, double value) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        removeKeyframeAt(shapeGroup.transform.getAnchor(), value, 1);
        notifyShapeGroupUpdated(shapeGroup);
        shapeListeners.dispatch(dispatchKey(shape, "onShapeTransformChangedAnchor"),
                observer -> observer.onShapeTransformChanged(ShapeLayer.this, shape, LayerChangedFrom.Other, Layer.eTransformType.Anchor));
    }

    public void removeShapePositionKeyframe(ShapeContent shape, double value) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        removeKeyframeAt(shapeGroup.transform.getTranslate(), value, 1);
        notifyShapeGroupUpdated(shapeGroup);
        shapeListeners.dispatch(dispatchKey(shape, "onShapeTransformChangedTranslate"),
                observer -> observer.onShapeTransformChanged(ShapeLayer.this, shape, LayerChangedFrom.Other, Layer.eTransformType.Translate));
    }

    /**
     * Same as the other transform removals, except that the Rotate event is dispatched before
     * notifyShapeGroupUpdated rather than after it.
     */
    public void removeShapeRotationKeyframe(ShapeContent shape, double value) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        removeKeyframeAt(shapeGroup.transform.getRotation(), value, 1);
        shapeListeners.dispatch(dispatchKey(shape, "onShapeTransformChangedRotate"),
                observer -> observer.onShapeTransformChanged(ShapeLayer.this, shape, LayerChangedFrom.Other, Layer.eTransformType.Rotate));
        notifyShapeGroupUpdated(shapeGroup);
    }

    /**
     * When rotation is animated, value goes in as a keyframe at frame with interpolatorItem.
     * Otherwise it replaces the static value at the current keyframe time, and frame and
     * interpolatorItem are ignored. Listeners, the layer and the group are notified after the
     * write.
     */
    public void applyShapeRotation(ShapeContent shape, Point3D value, double frame, InterpolatorItem interpolatorItem,
            LayerChangedFrom from) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        if (shapeGroup.isRotationAnimated()) {
            putKeyframe(shapeGroup.transform.getRotation(), value, frame, interpolatorItem, g0, 1);
        } else {
            setValueAt(shapeGroup.transform.getRotation(), value, g0, getCurrentKeyframeTime(), 1);
        }
        shapeListeners.dispatch(dispatchKey(shape, "onShapeTransformChangedRotate"),
                observer -> observer.onShapeTransformChanged(ShapeLayer.this, shape, from, Layer.eTransformType.Rotate));
        notifyLayerChanged();
        notifyShapeGroupUpdated(shapeGroup);
    }

    public Point3D getShapeRotation(ShapeContent shape) {
        return getShapeRotationValue(shape, getCurrentKeyframeTime());
    }

    /**
     * Samples rotation at the progress timeToProgress derives from frame; a missing group is
     * logged and a default-constructed Point3D is returned.
     */
    public Point3D getShapeRotationValue(ShapeContent shape, double frame) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return new Point3D();
        }
        return shapeGroup.transform.getRotation().getValueAtProgress(timeToProgress(frame));
    }

    /**
     * Removes the scale keyframe at value, then dispatches a Scale event before the group redraw.
     */
    public void removeShapeScaleKeyframe(ShapeContent shape, double value){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        removeKeyframeAt(shapeGroup.transform.getScale(), value, 1);
        shapeListeners.dispatch(dispatchKey(shape, "onShapeTransformChangedScale"),
                observer -> observer.onShapeTransformChanged(ShapeLayer.this, shape, LayerChangedFrom.Other, Layer.eTransformType.Scale));
        notifyShapeGroupUpdated(shapeGroup);
    }

    public Keyframe<Point3D> getShapeScaleKeyframe(ShapeContent shape){
        return getShapeScaleKeyframe(shape, getCurrentKeyframeTime());
    }

    /**
     * Returns null, after logging, when the shape belongs to no group.
     */
    public Keyframe<Point3D> getShapeScaleKeyframe(ShapeContent shape, double frame){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return null;
        }
        return keyframeAt(shapeGroup.transform.getScale(), frame);
    }

    public Point3D getShapeScale(ShapeContent shape) {
        return getShapeScaleValue(shape, getCurrentKeyframeTime());
    }

    /**
     * Scale sampled at frame; a missing group returns (1, 1, 1), the identity scale, so callers
     * can multiply by it unchanged.
     */
    public Point3D getShapeScaleValue(ShapeContent shape, double frame) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return new Point3D(1.0F, 1.0F, 1.0F);
        }
        return shapeGroup.transform.getScale().getValueAtProgress(timeToProgress(frame));
    }

    /**
     * shape must be a ShapeRectangle or the cast throws ClassCastException; listeners get a
     * size-or-vertex change.
     */
    public void removeShapeSizeKeyframe(ShapeContent shape, double value){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        removeKeyframeAt(((ShapeRectangle)shape).getSize(), value, 1);
        shapeListeners.dispatch(dispatchKey(shape, "onShapeSizeOrVertexChange"), observer -> observer.onShapeSizeOrVertexChanged(ShapeLayer.this, shape, LayerChangedFrom.Other));
        notifyShapeGroupChanged(shapeGroup);
    }

    /**
     * Only rectangles yield a size keyframe here; any other content, including CircleContent, gets
     * null.
     */
    public Keyframe<PointF> getShapeSizeKeyframe(ShapeContent shape, double frame) {
        if (shape instanceof ShapeRectangle) {
            return keyframeAt(((ShapeRectangle)shape).getSize(), frame);
        }
        return null;
    }

    public Keyframe<Point3D> getShapePositionKeyframe(ShapeContent shape){
        return getShapePositionKeyframe(shape, getCurrentKeyframeTime());
    }

    /**
     * Reads the stored translate animatable, in the same normalized form applyShapePosition
     * writes.
     */
    public Keyframe<Point3D> getShapePositionKeyframe(ShapeContent shape, double frame){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return null;
        }
        return keyframeAt(shapeGroup.transform.getTranslate(), frame);
    }

    public Keyframe<Point3D> getShapeRotationKeyframe(ShapeContent shape){
        return getShapeRotationKeyframe(shape, getCurrentKeyframeTime());
    }

    public Keyframe<Point3D> getShapeRotationKeyframe(ShapeContent shape, double frame){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return null;
        }
        return keyframeAt(shapeGroup.transform.getRotation(), frame);
    }

    /**
     * Keyframe values are the stored tangents written by applyShapeSkew, not the degrees
     * getShapeSkewValue returns.
     */
    public Keyframe<SkewXY> getShapeSkewKeyframe(ShapeContent shape, double frame){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return null;
        }
        return keyframeAt(shapeGroup.transform.getSkew(), frame);
    }

    public Keyframe<AnchorPoint> getShapeAnchorKeyframe(ShapeContent shape, double frame){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return null;
        }
        return keyframeAt(shapeGroup.transform.getAnchor(), frame);
    }
    /**
     * Hands value to setShapeAnchorPoint as given, whereas applyShapeGroupPosition first
     * normalizes it through the screen context.
     */
    public void setShapeAnchorGroup(ShapeContent shape, Point3D value, double frame, LayerChangedFrom from){
        setShapeAnchorPoint(shape, value, frame, Interpolators.DEFAULT,  from);
    }

    public void setShapeScale(ShapeContent shape, Point3D value, double frame, LayerChangedFrom from){
        applyShapeScale(shape, value, frame, Interpolators.DEFAULT,  from);
    }

    /**
     * value is in the pixel space getShapeTranslationValue returns; applyShapePosition normalizes
     * it before storing.
     */
    public void setShapePosition(ShapeContent shape, Point3D value, double frame, LayerChangedFrom from){
        applyShapePosition(shape, value, frame, Interpolators.DEFAULT,  from);
    }

    public void setShapePositionAtFrame(ShapeContent shape, Point3D value, LayerChangedFrom from){
        applyShapePosition(shape, value, getCurrentKeyframeTime(), Interpolators.DEFAULT, from);
    }

    /**
     * value is on the 0–255 scale; applyShapeOpacity converts it to the stored 0–100 range.
     */
    public void setShapeOpacity(ShapeContent shape, float value, double frame){
        applyShapeOpacity(shape, value, frame, Interpolators.DEFAULT);
    }

    /**
     * getStrokeGradientStartKeyframe reads the same v0 animatable, so this removes the keyframe
     * that getter returns.
     */
    public void removeStrokeGradientStartKeyframe(com.airbnb.lottie.model.content.GradientStroke stroke, double value){
        if (stroke != null) {
            removeKeyframeAt(stroke.v0(), value, 1);
            notifyShapeGroupVisible(findShapeGroup(stroke));
        }
    }

    /**
     * Works on r0, the animatable getStrokeGradientColorKeyframe reads.
     */
    public void removeStrokeGradientColorKeyframe(com.airbnb.lottie.model.content.GradientStroke stroke, double value){
        if (stroke != null) {
            removeKeyframeAt(stroke.r0(), value, 1);
            notifyShapeGroupVisible(findShapeGroup(stroke));
        }
    }

    /**
     * Opacity removal redraws through notifyShapeGroupHidden and dispatches no listener event,
     * unlike the other transform removals.
     */
    public void removeShapeOpacityKeyframe(ShapeContent shape, double value){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        removeKeyframeAt(shapeGroup.transform.getOpacity(), value, 1);
        notifyShapeGroupHidden(shapeGroup);
    }

    /**
     * Reads r0; removeStrokeGradientColorKeyframe removes from the same animatable.
     */
    public Keyframe<GradientColor> getStrokeGradientColorKeyframe(com.airbnb.lottie.model.content.GradientStroke stroke, double frame){
        if (stroke == null) {
            return null;
        }
        return keyframeAt(stroke.r0(), frame);
    }

    public Keyframe<PointF> getStrokeGradientStartKeyframe(com.airbnb.lottie.model.content.GradientStroke stroke, double frame){
        if (stroke == null) {
            return null;
        }
        return keyframeAt(stroke.v0(), frame);
    }

    public Keyframe<Integer> getStrokeGradientOpacityKeyframe(com.airbnb.lottie.model.content.GradientStroke stroke, double frame){
        if (stroke == null) {
            return null;
        }
        return keyframeAt(stroke.getOpacityState(), frame);
    }

    /**
     * Reads p0, which removeStrokeGradientEndKeyframe also edits.
     */
    public Keyframe<PointF> getStrokeGradientEndKeyframe(com.airbnb.lottie.model.content.GradientStroke stroke, double frame){
        if (stroke == null) {
            return null;
        }
        return keyframeAt(stroke.p0(), frame);
    }

    /**
     * Width of a gradient stroke comes from getWidthState; solid strokes use
     * getStrokeWidthKeyframe instead.
     */
    public Keyframe<Float> getStrokeWidthKeyframeFor(com.airbnb.lottie.model.content.GradientStroke stroke, double frame){
        if (stroke == null) {
            return null;
        }
        return keyframeAt(stroke.getWidthState(), frame);
    }

    public Keyframe<Integer> getStrokeColorKeyframe(ShapeStroke stroke, double frame){
        if (stroke == null) {
            return null;
        }
        return keyframeAt(stroke.getColorAnimatable(), frame);
    }

    public Keyframe<Float> getStrokeWidthKeyframe(ShapeStroke stroke, double frame){
        if (stroke == null) {
            return null;
        }
        return keyframeAt(stroke.getWidthAnimatable(), frame);
    }

    /**
     * Start value of the first trim-path content in the shape's group, or null when the group has
     * none.
     */
    public Keyframe<Float> getTrimStartKeyframe(ShapeContent shape, double frame) {
        AlbumMediaFragment trimPath = findRoundedCornerGroup(shape);
        if (trimPath == null) {
            return null;
        }
        return keyframeAt(trimPath.getStart(), frame);
    }

    public Keyframe<Float> getTrimEndKeyframe(ShapeContent shape, double frame) {
        AlbumMediaFragment trimPath = findRoundedCornerGroup(shape);
        if (trimPath == null) {
            return null;
        }
        return keyframeAt(trimPath.getEnd(), frame);
    }

    public Keyframe<Float> getTrimOffsetKeyframe(ShapeContent shape, double frame) {
        AlbumMediaFragment trimPath = findRoundedCornerGroup(shape);
        if (trimPath == null) {
            return null;
        }
        return keyframeAt(trimPath.getOffset(), frame);
    }

    /**
     * Returns the first entry of the group's getTrimPaths, so with several trim-path contents only
     * the first is reachable through the trim getters. A null shape, a missing group or an empty
     * list yields null.
     */
    public AlbumMediaFragment findRoundedCornerGroup(ShapeContent shape) {
        if (shape == null) {
            return null;
        }
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            return null;
        }
        List<AlbumMediaFragment> trimPaths = shapeGroup.getTrimPaths();
        if (trimPaths.size() > 0) {
            return trimPaths.get(0);
        }
        return null;
    }

    /**
     * Rectangle corner radius only; other content types yield null.
     */
    public Keyframe<Float> getShapeRoundnessKeyframe(ShapeContent shape, double frame){
        if (shape instanceof ShapeRectangle) {
            return keyframeAt(((ShapeRectangle)shape).getCornerRadius(), frame);
        }
        return null;
    }

    /**
     * shape must be a ShapeRectangle for the cast; no listener event follows, only a group redraw.
     */
    public void removeShapeRoundnessKeyframe(ShapeContent shape, double value){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        removeKeyframeAt(((ShapeRectangle)shape).getCornerRadius(), value, 1);
        notifyShapeGroupChanged(shapeGroup);
    }

    /**
     * Removes from the stored tangent skew animatable and dispatches a Skew event.
     */
    public void removeShapeSkewKeyframe(ShapeContent shape, double value) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        removeKeyframeAt(shapeGroup.transform.getSkew(), value, 1);
        shapeListeners.dispatch(dispatchKey(shape, "onShapeTransformChangedSkew"),
                observer -> observer.onShapeTransformChanged(ShapeLayer.this, shape, LayerChangedFrom.Other, Layer.eTransformType.Skew));
        notifyShapeGroupUpdated(shapeGroup);
    }

    public SkewXY getShapeSkew(ShapeContent shape) {
        return getShapeSkewValue(shape, getCurrentKeyframeTime());
    }

    // 返回以角度表示的斜切值
    public SkewXY getShapeSkewValue(ShapeContent shape, double frame) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return new SkewXY(0.0F, 0.0F);
        }
        SkewXY skew = shapeGroup.transform.getSkew().getValueAtProgress(timeToProgress(frame));
        double atanX = Math.atan(skew.getXRotation());
        double atanY = Math.atan(skew.getYRotation());
        double degreesX = Math.toDegrees(atanX);
        double degreesY = Math.toDegrees(atanY);
        return new SkewXY((float) degreesX, (float) degreesY);
    }

    public float getShapeOpacity(ShapeContent shape) {
        return getShapeOpacityValue(shape, getCurrentKeyframeTime());
    }

    /**
     * Stored opacity runs 0–100 and is scaled by 2.55 to the 0–255 API range, so 50 → 127.5. A
     * missing group returns 255, the top of that range.
     */
    public float getShapeOpacityValue(ShapeContent shape, double frame) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return 255.0F;
        }
        return shapeGroup.transform.getOpacity().getValueAtProgress(timeToProgress(frame)).floatValue() * 2.55F;
    }

    /**
     * Maps fractional coordinates inside the group's bounds at frame to a point: bounds left 10,
     * top 20, width 100, height 50 with value (0.5, 0.5) give (60, 45). z is passed through
     * unchanged.
     */
    public Point3D computeShapePointInBounds(ShapeContent shape, double frame, Point3D value){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return new Point3D();
        }
        RectF rectF = new RectF();
        shapeGroup.getBoundsAtFrame(rectF, frame);
        return new Point3D(rectF.left + rectF.width() * value.x, rectF.top + rectF.height() * value.y, value.z);
    }

    /**
     * Samples the anchor at frame, takes its anchor point and converts it to pixels with
     * toPixelPoint3D; a missing group returns a default Point3D.
     */
    public Point3D computeShapeAnchor(ShapeContent shape, double frame) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return new Point3D();
        }
        return getScreenContext().toPixelPoint3D(shapeGroup.transform.getAnchor().getValueAtProgress(timeToProgress(frame)).getAnchorPoint());
    }

    /**
     * Returns clone() of the stored anchor point without the pixel conversion computeShapeAnchor
     * applies.
     */
    public Point3D getShapeAnchorValue(ShapeContent shape, double frame) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return new Point3D();
        }
        return shapeGroup.transform.getAnchor().getValueAtProgress(timeToProgress(frame)).getAnchorPoint().clone();
    }

    /**
     * Normalizes the pixel-space value through the screen context, then stores it via
     * applyShapeTranslation, which keeps values as given.
     */
    public void applyShapePosition(ShapeContent shape, Point3D value, double frame, InterpolatorItem interpolatorItem,  LayerChangedFrom from) {
        applyShapeTranslation(shape, getScreenContext().normalizePoint3D(value), frame, interpolatorItem, from);
    }

    /**
     * Wraps value in a new Point3D, so the caller's object is not the one handed to the scale
     * animatable. Animated scale takes a keyframe at frame; otherwise the static value at the
     * current keyframe time is replaced.
     */
    public void applyShapeScale(ShapeContent shape, Point3D value, double frame, InterpolatorItem interpolatorItem,
            LayerChangedFrom from){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        Point3D newValue = new Point3D(value);
        if (shapeGroup.isScaleAnimated()) {
            putKeyframe(shapeGroup.transform.getScale(), newValue, frame, interpolatorItem, g0, 1);
        } else {
            setValueAt(shapeGroup.transform.getScale(), newValue, g0, getCurrentKeyframeTime(), 1);
        }
        notifyLayerChanged();
        shapeListeners.dispatch(dispatchKey(shape, "onShapeTransformChangedScale"),
                observer -> observer.onShapeTransformChanged(ShapeLayer.this, shape, from, Layer.eTransformType.Scale));
        notifyShapeGroupUpdated(shapeGroup);
    }

    /**
     * Degrees are stored as tangents: 45° → tan(π/4) = 1.0, 0° → 0. Inputs near ±90° produce very
     * large tangents. getShapeSkewValue reverses the conversion on read.
     */
    public void applyShapeSkew(ShapeContent shape, float x, float y, double frame, InterpolatorItem interpolatorItem, LayerChangedFrom from){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        SkewXY value = new SkewXY((float)Math.tan(Math.toRadians(x)), (float)Math.tan(Math.toRadians(y)));
        if (shapeGroup.isSkewAnimated()) {
            putKeyframe(shapeGroup.transform.getSkew(), value, frame, interpolatorItem, g0, 1);
        } else {
            setValueAt(shapeGroup.transform.getSkew(), value, g0, getCurrentKeyframeTime(), 1);
        }
        notifyLayerChanged();
        shapeListeners.dispatch(dispatchKey(shape, "onShapeTransformChangedSkew"),
                observer -> observer.onShapeTransformChanged(ShapeLayer.this, shape, from, Layer.eTransformType.Skew));
        notifyShapeGroupUpdated(shapeGroup);
    }

    public void applyShapeOpacity(ShapeContent shape, float value, double frame, InterpolatorItem interpolatorItem){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        // value is a float, so the division is floating point: 127.5 / 255 = 0.5, then × 100 = 50,
        // and 255 maps to 100.
        value = value/255 * 100;
        if (shapeGroup.isOpacityAnimated()) {
            putKeyframe(shapeGroup.transform.getOpacity(), value, frame, interpolatorItem, g0, 1);
        } else {
            setValueAt(shapeGroup.transform.getOpacity(), value, g0, getCurrentKeyframeTime(), 1);
        }
        notifyLayerChanged();
        notifyShapeGroupHidden(shapeGroup);
    }

    /**
     * Records the anchor at frame (in both branches its adjust value is copied into the new
     * AnchorPoint so accumulated adjustment survives the edit), stores the new anchor, then
     * measures how the group matrix moved between before and after. Listeners, the layer and the
     * group are notified last.
     */
    public void setShapeAnchorPoint(ShapeContent shape, Point3D value, double frame, InterpolatorItem interpolatorItem, LayerChangedFrom from){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        // m has to be read before the anchor is written; read afterwards it would match m1 and
        // originShift would always report no movement.
        Matrix m = shapeGroup.getGroupMatrix();
        AnchorPoint pt = new AnchorPoint(value);
        AnchorPoint anchorInfo = getShapeAnchorAtFrame(shapeGroup, frame);
        if (shapeGroup.isAnchorAnimated()) {
            if (anchorInfo != null) {
                pt.setAdjustValue(anchorInfo.getAdjustValue());
            }
            putKeyframe(shapeGroup.transform.getAnchor(), pt, frame, interpolatorItem, g0, 1);
        } else {
            if (anchorInfo != null) {
                pt.setAdjustValue(anchorInfo.getAdjustValue());
            }
            setValueAt(shapeGroup.transform.getAnchor(), pt, g0, getCurrentKeyframeTime(), 1);
        }
        PathContent pathContent = findShapeRenderer(shape);
        if (pathContent != null) {
            pathContent.invalidate();
        }
        Matrix m1 = shapeGroup.getGroupMatrix();
        // 锚点变化引起的矩阵位移，记入调整量
        PointF pt2 = originShift(m, m1);
        // Only a non-zero shift is added, converted to pixels with toPixelPoint.
        if (pt2.x != 0 || pt2.y != 0) {
            pt.addAdjustValue(getScreenContext().toPixelPoint(pt2));
        }
        shapeListeners.dispatch(dispatchKey(shape, "onShapeTransformChangedAnchor"),
                observer -> observer.onShapeTransformChanged(ShapeLayer.this, shape, from, Layer.eTransformType.Anchor));
        notifyLayerChanged();
        notifyShapeGroupUpdated(shapeGroup);
    }

    public Point3D getShapeAnchorPoint(ShapeContent shape){
        return computeShapeAnchor(shape, getCurrentKeyframeTime());
    }

    /**
     * Takes the group itself, not a content; setShapeAnchorPoint guards against a null result from
     * valueAt.
     */
    public AnchorPoint getShapeAnchorAtFrame(ShapeGroup shape, double frame){
        return valueAt(shape.transform.getAnchor(), frame);
    }

    /**
     * Returns the stored translate as sampled, without the pixel conversion
     * getShapeTranslationValue applies.
     */
    public Point3D getShapePositionValue(ShapeContent shape, double frame) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return new Point3D();
        }
        return shapeGroup.transform.getTranslate().getValueAtProgress(timeToProgress(frame));
    }

    public Point3D getShapeTranslationValue(ShapeContent shape) {
        return getShapeTranslationValue(shape, getCurrentKeyframeTime());
    }

    /**
     * Pixel-space translate at frame via toPixelPoint3D; setRectangleCenter reads this and writes
     * the result back through setShapePosition.
     */
    public Point3D getShapeTranslationValue(ShapeContent shape, double frame) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return new Point3D();
        }
        return getScreenContext().toPixelPoint3D(shapeGroup.transform.getTranslate().getValueAtProgress(timeToProgress(frame)));
    }

    /**
     * Keyframe values are on the stored 0–100 scale, not the 0–255 scale of getShapeOpacityValue.
     */
    public Keyframe<Float> getShapeOpacityKeyframe(ShapeContent shape, double frame){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return null;
        }
        return keyframeAt(shapeGroup.transform.getOpacity(), frame);
    }

    /**
     * Renderer content is looked up only when a renderer exists; the refresh then invalidates it,
     * marks the layer changed, sends onNewShape with LayerChangedFrom.Other, and redraws the
     * group.
     */
    public void notifyShapePathChanged(CurveShapeData shapePath){
        ShapeGroup shapeGroup = findShapeGroup(shapePath);
        PathContent pathContent = null;
        if ((getRenderer() != null)) {
            pathContent = findShapeRenderer(shapePath);
        }
        if (pathContent != null) {
            pathContent.invalidate();
        }
        notifyLayerChanged();
        shapeListeners.dispatch(dispatchKey(shapePath, "onNewShape"),
                observer -> observer.onNewShape(ShapeLayer.this, shapePath, LayerChangedFrom.Other));
        notifyShapeGroupChanged(shapeGroup);
    }

    /**
     * A non-null shape is updated in place: an animated path gets a keyframe at frame, otherwise
     * the static value at the current keyframe time is replaced, both through
     * shapeKeyframeFactory. A null shape builds a new ShapeGroup holding one CurveShapeData with
     * shapeId and appends it. Both paths end with a layer change, an onNewShape event and a group
     * redraw.
     */
    public CurveShapeData createOrUpdateShapePath(CurveShapeData shape, long shapeId, IShapeData shapeData,
            LayerChangedFrom from, double frame, InterpolatorItem interpolatorItem) {
        if (shape != null) {
            ShapeGroup shapeGroup = findShapeGroup(shape);
            if (shape.isPathAnimated()) {
                putKeyframe(shape.getPathAnimation(), shapeData,
                        frame, interpolatorItem, shapeKeyframeFactory, 1);
            } else {
                setValueAt(shape.getPathAnimation(), shapeData, shapeKeyframeFactory, getCurrentKeyframeTime(), 1);
            }
            PathContent pathContent = findShapeRenderer(shape);
            if (pathContent != null) {
                pathContent.invalidate();
            }
            notifyLayerChanged();
            shapeListeners.dispatch(dispatchKey(shape, "onNewShape"),
                    observer -> observer.onNewShape(ShapeLayer.this, shape, from));
            notifyShapeGroupChanged(shapeGroup);
            return shape;
        }
        // The state receives the new group at index shapeGroups.size() before the list append, so
        // both give it the same index: with two groups present, state index 2 and list index 2.
        synchronized (shapeGroups) {
            ShapeGroup shapeGroup = new ShapeGroup(this);
            ShapeValue shapeValue = ShapeValue.createFromData(this, shapeData);
            CurveShapeData shapePath = new CurveShapeData(this, shapeGroup, shapeValue, shapeId);
            shapeGroup.addContent(shapePath);
            getShapeLayerState().addShapeGroup(shapeGroups.size(), shapeGroup);
            shapeGroups.add(shapeGroup);
            // The renderer gets the group through notifyShapeGroupAdded before listeners hear
            // onNewShape, so listeners can find its render content.
            notifyShapeGroupAdded(shapeGroup);
            notifyLayerChanged();
            shapeListeners.dispatch(dispatchKey(shapePath, "onNewShape"), observer ->
                    observer.onNewShape(ShapeLayer.this, shapePath, from));
            notifyShapeGroupChanged(shapeGroup);
            return shapePath;
        }
    }

    @Override
    public boolean needsSaving(boolean force) {
        if (super.needsSaving(force)) {
            return true;
        }
        for(ShapeGroup sg : shapeGroups){
            if (sg.hasAnimation()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one EntityGroupKey per group from the current transform values. Groups without a
     * first path, and groups whose first path is not a rectangle, circle or curve, are skipped.
     */
    public List<EntityGroupKey> getShapeInfos() {
        List<EntityGroupKey> list = new ArrayList<>();
        for (ShapeGroup shapeGroup : shapeGroups) {
            ShapeContent shape = shapeGroup.getFirstPath();
            if (shape == null) {
                continue;
            }
            Point3D scale = currentValue(shapeGroup.transform.getScale());
            Point3D position = currentValue(shapeGroup.transform.getTranslate());
            Point3D rotation = currentValue(shapeGroup.transform.getRotation());
            SkewXY skew = currentValue(shapeGroup.transform.getSkew());
            AnchorPoint anchor = currentValue(shapeGroup.transform.getAnchor());
            if (!(shape instanceof ShapeRectangle)
                    && !(shape instanceof CircleContent) && !(shape instanceof CurveShapeData)) {
                continue;
            }
            ScaleXY scaleXY = new ScaleXY(scale.x, scale.y);
            // normalize runs on the result of clone(), against the screen size, only when the data
            // is not yet normalized.
            IShapeData data = ((ShapeContent) shape).getShapeData().clone();
            if (!data.isNormalized()) {
                MySize size = getScreenContext().getSize();
                data.normalize(size.width, size.height);
            }
            // The id is narrowed to int, only rotation.z is kept, and skew stays in its stored
            // tangent form; the anchor's adjust value travels separately in point3D.
            EntityGroupKey info = new EntityGroupKey((int) shape.getId(), data, scaleXY, position.toPointF(),
                    anchor.getAnchorPoint().toPointF(), rotation.z, skew);
            info.point3D = anchor.getAdjustValue();
            list.add(info);
        }
        return list;
    }

    /**
     * Returns the first group in list order that either is shape itself or contains it, so passing
     * a ShapeGroup finds that group; null when nothing matches.
     */
    public ShapeGroup findShapeGroup(ShapeContent shape){
        return ListUtils.findFirst(shapeGroups, new Predicate<Boolean, ShapeGroup>() {
            @Override
            public Boolean Func1(ShapeGroup arg) {
                return arg == shape ||
                        arg.containsContent(shape);
            }
        });
    }


    /**
     * Returns the field itself; adding or removing through it bypasses ShapeLayerState, the
     * renderer and the lock.
     */
    public List<ShapeGroup> getShapeGroups() {
        return shapeGroups;
    }

    public void addShapeListener(ShapeLayer.ShapeChangeListener listener) {
        shapeListeners.add(listener);
    }

    public void removeShapeListener(ShapeLayer.ShapeChangeListener listener) {
        shapeListeners.remove(listener);
    }

    /** The renderer content drawing shape: found in the ContentGroup of its group, null without one. */
    public <T extends animation.content3d.Content> T findShapeRenderer(ShapeContent shape){
        // Only a RenderLayer2 renderer is searched. The result is cast to T unchecked, so a wrong
        // T fails at the caller's assignment.
        ShapeGroup sg = findShapeGroup(shape);
        if (sg != null && getRenderer() instanceof app.animation.timeline.RenderLayer2) {
            animation.content3d.ContentGroup group = ((app.animation.timeline.RenderLayer2) getRenderer()).findContent(sg);
            if (group != null) {
                return (T) group.getContentById(shape.getId());
            }
        }
        return null;
    }

    @Override
    public String getLayerName() {
        return super.getLayerName();
    }

    public ActionDispatcher<ShapeChangeListener> getShapeListeners() {
        return shapeListeners;
    }

    /**
     * Builds an empty ShapeLayer on the same composition and parent, then copySettingsTo fills it.
     */
    @Override
    public Layer clone() {
        ShapeLayer copy = new ShapeLayer(composition, getContainerParent());
        copySettingsTo(copy);
        return copy;
    }

    @Override
    public void copySettingsTo(Layer copy) {
        super.copySettingsTo(copy);
        ShapeLayer sc = (ShapeLayer)copy;
        sc.getShapeLayerState().setOriginalCompositionBound(getShapeLayerState().originalCompositionBound);
        for(ShapeGroup shape : shapeGroups){
            sc.addShapeGroup2((ShapeGroup)shape.copy(sc, null));
        }
        sc.setModified(true);
    }

    public void addShapeGroup2(ShapeGroup shapeGroup){
        insertShapeGroup(shapeGroup, true);
    }

    /**
     * Holds the timer of the most recent gradient fill registration; TimerRestartRunnable cancels
     * and replaces it each time.
     */
    public Timer refreshTimer;
    /**
     * Appends at the end; a null group is logged and ignored. The notify argument is not
     * consulted, so listeners are always told through onNewShape.
     */
    public void insertShapeGroup(ShapeGroup shapeGroup, boolean notify) {
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "addshapegroup, shapegrou is null");
            return;
        }
        synchronized (shapeGroups) {
            getShapeLayerState().addShapeGroup(shapeGroups.size(), shapeGroup);
            shapeGroups.add(shapeGroup);
            notifyShapeGroupAdded(shapeGroup);
            notifyLayerChanged();
            ShapeContent shape = shapeGroup.getFirstPath();
            shapeListeners.dispatch(dispatchKey(shape, "onNewShape"),
                    observer -> observer.onNewShape(ShapeLayer.this, shape, LayerChangedFrom.Other));
            notifyShapeGroupChanged(shapeGroup);
        }
    }

    /**
     * Throws IllegalArgumentException for a null group, a group owned by another layer, an index
     * outside 0..size, or a group already in the list. With three groups, index 3 appends and
     * index 4 throws.
     */
    public void insertShapeGroupAt(ShapeGroup shapeGroup, int index) {
        if (shapeGroup == null || shapeGroup.getLayer() != this) {
            throw new IllegalArgumentException("shape belongs to another layer");
        }
        synchronized (shapeGroups) {
            if (index < 0 || index > shapeGroups.size() || shapeGroups.contains(shapeGroup)) {
                throw new IllegalArgumentException("invalid shape insertion");
            }
            getShapeLayerState().addShapeGroup(index, shapeGroup);
            shapeGroups.add(index, shapeGroup);
            // A non-null renderer is cast to RenderLayer2, so a renderer of another type throws
            // ClassCastException. insertShape places the render content at the same index instead
            // of appending as notifyShapeGroupAdded does.
            RenderLayer2 renderLayer = (getRenderer() != null) ? (RenderLayer2) getRenderer() : null;
            if (renderLayer != null) {
                renderLayer.insertShape(shapeGroup, index);
            }
            notifyLayerChanged();
            ShapeContent shape = shapeGroup.getFirstPath();
            shapeListeners.dispatch(dispatchKey(shape, "onNewShape"),
                    observer -> observer.onNewShape(ShapeLayer.this, shape, LayerChangedFrom.Other));
            notifyShapeGroupChanged(shapeGroup);
            notifyLayerChanged();
        }
    }

    /**
     * Looks up both the group and the content with shapeId; when the group is found and removed
     * from the list, it also leaves the state and renderer, its update time is touched and
     * onShapeRemoved carries the content. Returns null when no group holds that id.
     */
    public ShapeGroup removeShapeGroupById(int shapeId) {
        ShapeGroup shapeGroup;
        synchronized (shapeGroups) {
            shapeGroup = findShapeGroupById(shapeId);
            ShapeContent shape = findShapeContentById(shapeId);
            if (shapeGroup != null && shapeGroups.remove(shapeGroup)) {
                getShapeLayerState().removeShapeGroup(shapeGroup);
                RenderLayer2 renderLayer = (getRenderer() != null) ? (RenderLayer2) getRenderer() : null;
                if (renderLayer != null) {
                    renderLayer.removeShape(shapeGroup);
                }
                touchUpdateTime(shapeGroup);
                markChanged(true, 1);
                notifyLayerChanged();
                shapeListeners.dispatch(dispatchKey(shape, "onShapeRemoved"),
                        observer -> observer.onShapeRemoved(ShapeLayer.this, shape, LayerChangedFrom.Other));
            }
        }
        return shapeGroup;
    }

    /**
     * Like removeShapeGroupById but keyed by shape.getId(); the removal event carries the shape
     * passed in.
     */
    public ShapeGroup removeShapeGroup2(ShapeContent shape) {
        ShapeGroup shapeGroup;
        synchronized (shapeGroups) {
            shapeGroup = findShapeGroupById(shape.getId());
            if (shapeGroup != null && shapeGroups.remove(shapeGroup)) {
                getShapeLayerState().removeShapeGroup(shapeGroup);
                RenderLayer2 renderLayer = (getRenderer() != null) ? (RenderLayer2) getRenderer() : null;
                if (renderLayer != null) {
                    renderLayer.removeShape(shapeGroup);
                }
                markChanged(true, 1);
                touchUpdateTime(shapeGroup);
                notifyLayerChanged();
                shapeListeners.dispatch(dispatchKey(shape, "onShapeRemoved"),
                        observer -> observer.onShapeRemoved(ShapeLayer.this, shape, LayerChangedFrom.Other));
            }
        }
        return shapeGroup;
    }

    /**
     * The copy is made outside the lock and only the append happens inside it; the duplicated flag
     * is set and all notifications run after the lock is released. Returns null when no group
     * holds shapeId.
     */
    public ShapeGroup duplicateShapeGroup(int shapeId) {
        ShapeGroup shapeGroup = findShapeGroupById(shapeId);
        if (shapeGroup == null) {
            return null;
        }
        ShapeGroup nsg = (ShapeGroup) shapeGroup.copy(this, null);
        synchronized (shapeGroups) {
            getShapeLayerState().addShapeGroup(shapeGroups.size(), nsg);
            shapeGroups.add(nsg);
        }
        nsg.setDuplicated(true);
        notifyShapeGroupAdded(nsg);
        notifyShapeGroupChanged(nsg);
        notifyLayerChanged();
        ShapeContent shape = nsg.getFirstPath();
        shapeListeners.dispatch(dispatchKey(shape, "onNewShape"),
                observer -> observer.onNewShape(ShapeLayer.this, shape, LayerChangedFrom.Other));
        return nsg;
    }

    public void removeStrokeColorKeyframe(ShapeStroke stroke, double value) {
        if (stroke != null) {
            removeKeyframeAt(stroke.getColorAnimatable(), value, 1);
            notifyShapeGroupVisible(findShapeGroup(stroke));
        }
    }

    public void removeStrokeGradientEndKeyframe(com.airbnb.lottie.model.content.GradientStroke stroke, double value) {
        if (stroke != null) {
            removeKeyframeAt(stroke.p0(), value, 1);
            notifyShapeGroupVisible(findShapeGroup(stroke));
        }
    }

    public void removeShapeGradientEndKeyframe(GradientFillContent fill, double frame) {
        if (fill != null) {
            removeKeyframeAt(fill.getEnd(), frame, 1);
            notifyShapeGroupVisible(findShapeGroup(fill));
        }
    }

    public void removeShapeGradientOpacityKeyframe(GradientFillContent fill, double value) {
        if (fill != null) {
            removeKeyframeAt(fill.getOpacity(), value, 1);
            notifyShapeGroupVisible(findShapeGroup(fill));
        }
    }

    /**
     * Width removal redraws through notifyShapeGroupChanged, while the color and gradient removals
     * use notifyShapeGroupVisible.
     */
    public void removeStrokeWidthKeyframe(ShapeStroke stroke, double value) {
        if (stroke != null) {
            removeKeyframeAt(stroke.getWidthAnimatable(), value, 1);
            notifyShapeGroupChanged(findShapeGroup(stroke));
        }
    }

    public void removeShapeGradientStartKeyframe(GradientFillContent fill, double value) {
        if (fill != null) {
            removeKeyframeAt(fill.getStart(), value, 1);
            notifyShapeGroupVisible(findShapeGroup(fill));
        }
    }

    /**
     * Writes the anchor, not the translate: applyShapeGroupPosition normalizes value and calls
     * setShapeAnchorPoint.
     */
    public void setShapeGroupPosition(ShapeContent shape, Point3D value, double frame, LayerChangedFrom from) {
        applyShapeGroupPosition(shape, value, frame, Interpolators.DEFAULT, from);
    }

    public void applyShapeGroupPosition(ShapeContent shape, Point3D value, double frame, InterpolatorItem interpolatorItem,
            LayerChangedFrom from) {
        setShapeAnchorPoint(shape, getScreenContext().normalizePoint3D(value), frame, interpolatorItem, from);
    }

    public void setShapeGroupPositionAtFrame(ShapeContent shape, Point3D value, LayerChangedFrom from) {
        // value is copied into a new Point3D before normalization and storage.
        applyShapeGroupPosition(shape, new Point3D(value), getCurrentKeyframeTime(), Interpolators.DEFAULT, from);
    }

    /**
     * In 3D the group is the redraw observer and the method returns without touching times; in 2D
     * the layer is the observer and the group's update time is touched.
     */
    public void notifyShapeGroupHidden(ShapeGroup shapeGroup) {
        if (is3D()) {
            propagateRedraw(true, 64, shapeGroup);
            return;
        }
        propagateRedraw(true, 8, ShapeLayer.this);
        touchUpdateTime(shapeGroup);
    }

    /**
     * Unlike notifyShapeGroupHidden, the update time is touched in both modes.
     */
    public void notifyShapeGroupVisible(ShapeGroup shapeGroup) {
        if (is3D()) {
            propagateRedraw(true, 8, shapeGroup);
        } else {
            propagateRedraw(true, 8, ShapeLayer.this);
        }
        touchUpdateTime(shapeGroup);
    }

    /**
     * In 3D only a redraw is propagated for the group; in 2D there is no propagateRedraw call,
     * only a touch and markChanged.
     */
    public void notifyShapeGroupUpdated(ShapeGroup shapeGroup) {
        if (is3D()) {
            propagateRedraw(true, 32, shapeGroup);
            return;
        }
        touchUpdateTime(shapeGroup);
        markChanged(true, 1);
    }

    /**
     * Redraw with the group as observer in 3D and the layer in 2D; no times are touched here.
     */
    public void notifyShapeGroupChanged(ShapeGroup shapeGroup) {
        if (is3D()) {
            propagateRedraw(true, 1, shapeGroup);
            return;
        }
        propagateRedraw(true, 1, ShapeLayer.this);
    }

    /**
     * A non-null renderer is cast to RenderLayer2 and the group appended to it; with no renderer
     * nothing happens.
     */
    public void notifyShapeGroupAdded(ShapeGroup shapeGroup) {
        if ((getRenderer() != null)) {
            ((RenderLayer2) getRenderer()).addShape(shapeGroup);
        }
    }

    public void setShapeSkew(ShapeContent shape, float x, float y, double frame, LayerChangedFrom from) {
        applyShapeSkew(shape, x, y, frame, Interpolators.DEFAULT, from);
    }

    /**
     * x and y are degrees; the write happens at the current keyframe time.
     */
    public void setShapeSkewAtFrame(ShapeContent shape, float x, float y, LayerChangedFrom from) {
        applyShapeSkew(shape, x, y, getCurrentKeyframeTime(), Interpolators.DEFAULT, from);
    }

    /**
     * Stores value as given, with no normalization, unlike setShapePosition.
     */
    public void setShapeTranslation(ShapeContent shape, Point3D value, double frame, LayerChangedFrom from) {
        applyShapeTranslation(shape, value, frame, Interpolators.DEFAULT, from);
    }

    /**
     * The translate branch tests isTransformAnimated, the same flag setShapeTranslationEnabled
     * sets. After the write the group's paths are invalidated, then the group, listeners and layer
     * are notified in that order.
     */
    public void applyShapeTranslation(ShapeContent shape, Point3D value, double frame, InterpolatorItem interpolatorItem,
            LayerChangedFrom from) {
        ShapeGroup shapeGroup = findShapeGroup(shape);

        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        if (shapeGroup.isTransformAnimated()) {
            putKeyframe(shapeGroup.transform.getTranslate(), value, frame, interpolatorItem, g0, 1);
        } else {
            setValueAt(shapeGroup.transform.getTranslate(), value, g0, getCurrentKeyframeTime(), 1);
        }
        shapeGroup.invalidatePaths();
        notifyShapeGroupUpdated(shapeGroup);
        shapeListeners.dispatch(dispatchKey(shape, "onShapeTransformChangedTranslate"), observer -> observer.onShapeTransformChanged(ShapeLayer.this, shape,
                from, Layer.eTransformType.Translate));
        notifyLayerChanged();
    }

    public void setShapeRotationAtFrame(ShapeContent shape, Point3D value, LayerChangedFrom from) {
        applyShapeRotation(shape, value, getCurrentKeyframeTime(), Interpolators.DEFAULT, from);
    }

    public void setShapeScaleAtFrame(ShapeContent shape, Point3D value, LayerChangedFrom from) {
        applyShapeScale(shape, value, getCurrentKeyframeTime(), Interpolators.DEFAULT, from);
    }

    /**
     * A non-null shape gets its size (normalized from pixels) updated as keyframe or static value.
     * A null shape creates a new group holding a CircleContent of that size, registers it, then
     * places the anchor at half the pixel size.
     */
    public CircleContent setRectangleSize(CircleContent shape, PointF value, double frame,
                                          InterpolatorItem interpolatorItem,
                                            LayerChangedFrom from) {
        if (shape != null) {
            ShapeGroup shapeGroup = findShapeGroup(shape);
            PointF pointF = getScreenContext().normalizePoint(value);
            if (shape.isSizeAnimated()) {
                putKeyframe(shape.getSize(), pointF, frame, interpolatorItem, g0, 1);
            } else {
                setValueAt(shape.getSize(), pointF, g0, getCurrentKeyframeTime(), 1);
            }
            PathContent pathContent = findShapeRenderer(shape);
            if (pathContent != null) {
                pathContent.invalidate();
            }
            notifyLayerChanged();
            shapeListeners.dispatch(dispatchKey(shape, "onShapeSizeOrVertexChange"), observer -> observer.onShapeSizeOrVertexChanged(ShapeLayer.this, shape, from));
            notifyShapeGroupChanged(shapeGroup);
            return shape;
        }
        ShapeGroup shapeGroup;
        CircleContent circleShape;
        synchronized (shapeGroups) {
            PointFAnimatable sizeAnimatable = new PointFAnimatable(a,
                    getScreenContext().normalizePoint(value));
            shapeGroup = new ShapeGroup(this);
            circleShape = new CircleContent(this, shapeGroup, sizeAnimatable, false);
            shapeGroup.addContent(circleShape);
            // Computed from the pixel size before normalization: a 200×100 size gives an anchor of
            // (100, 50, 0).
            Point3D pi = new Point3D(value.x/2, value.y/2, 0);
            getShapeLayerState().addShapeGroup(shapeGroups.size(), shapeGroup);
            shapeGroups.add(shapeGroup);
            notifyShapeGroupAdded(shapeGroup);
            notifyLayerChanged();
            CircleContent newShape = circleShape;
            shapeListeners.dispatch(dispatchKey(circleShape, "onNewShape"), observer ->
                    observer.onNewShape(ShapeLayer.this, newShape, from));
            // Must run after shapeGroups.add, because setShapeGroupPositionAtFrame locates the
            // group through findShapeGroup.
            setShapeGroupPositionAtFrame(circleShape, pi, from);
            notifyShapeGroupChanged(shapeGroup);
        }
        return circleShape;
    }
    /**
     * Width and height are normalized separately with toNormalizedX and toNormalizedY. A new
     * rectangle starts with corner radius 0, and its anchor is set to (width / 2, height / 2)
     * after the group is registered.
     */
    public ShapeRectangle setRectangleSize(ShapeRectangle shape, float width, float height, double frame, InterpolatorItem interpolatorItem,
            LayerChangedFrom from) {
        if (shape != null) {
            ShapeGroup shapeGroup = findShapeGroup(shape);
            PointF pointF = new PointF(getScreenContext().toNormalizedX(width), getScreenContext().toNormalizedY(height));
            if (shape.isSizeAnimated()) {
                putKeyframe(shape.getSize(), pointF, frame, interpolatorItem, g0, 1);
            } else {
                setValueAt(shape.getSize(), pointF, g0, getCurrentKeyframeTime(), 1);
            }
            PathContent pathContent = findShapeRenderer(shape);
            if (pathContent != null) {
                pathContent.invalidate();
            }
            shapeListeners.dispatch(dispatchKey(shape, "onShapeSizeOrVertexChange"), observer -> observer.onShapeSizeOrVertexChanged(ShapeLayer.this, shape, from));
            notifyLayerChanged();
            notifyShapeGroupChanged(shapeGroup);
            return shape;
        }
        ShapeGroup shapeGroup;
        ShapeRectangle rectangleShape;
        PointF pointF = new PointF(getScreenContext().toNormalizedX(width), getScreenContext().toNormalizedY(height));
        synchronized (shapeGroups) {
            PointFAnimatable sizeAnimatable = new PointFAnimatable(a,
                    pointF);
            shapeGroup = new ShapeGroup(this);
            rectangleShape = new ShapeRectangle(this, shapeGroup, sizeAnimatable,
                    new FloatAnimatable(a, 0.0F));
            shapeGroup.addContent(rectangleShape);
            getShapeLayerState().addShapeGroup(shapeGroups.size(), shapeGroup);
            shapeGroups.add(shapeGroup);
            notifyShapeGroupAdded(shapeGroup);
            notifyShapeGroupChanged(shapeGroup);
            notifyLayerChanged();
            ShapeRectangle newShape = rectangleShape;
            shapeListeners.dispatch(dispatchKey(rectangleShape, "onNewShape"), observer ->
                    observer.onNewShape(ShapeLayer.this, newShape, from));
            setShapeGroupPositionAtFrame(rectangleShape, new Point3D(width / 2, height / 2, 0), from);
        }
        return rectangleShape;
    }

    public CircleContent setRectangleSizeAtFrame(CircleContent shape, PointF size, LayerChangedFrom from) {
        return setRectangleSize(shape, size, getCurrentKeyframeTime(), Interpolators.DEFAULT, from);
    }

    /**
     * Creates a circle of the given pixel size, then appends a fill followed by a stroke.
     */
    public CircleContent addCircleWithStroke(float width, float height, int fillColor, int strokeColor, float strokeWidth,
            LayerChangedFrom from) {
        CircleContent shape = setRectangleSizeAtFrame(null, new PointF(width, height), from);
        addShapeFill(shape, fillColor, from);
        addShapeStroke(shape, strokeColor, strokeWidth, from);
        return shape;
    }

    public CircleContent addCircleWithFill(float width, float height, int fillColor, LayerChangedFrom from) {
        CircleContent shape = setRectangleSizeAtFrame(null, new PointF(width, height), from);
        addShapeFill(shape, fillColor, from);
        return shape;
    }

    public ShapeRectangle setRectangleCenterAtFrame(ShapeRectangle shape, PointF center, LayerChangedFrom from, double frame) {
        return setRectangleCenter(shape, center, frame, Interpolators.DEFAULT, from);
    }

    /**
     * A null shape returns null. center is normalized and written to the size animatable; when the
     * size changes, the position and anchor are shifted by half the change in opposite directions.
     */
    public ShapeRectangle setRectangleCenter(ShapeRectangle shape, PointF center, double frame,
                                         InterpolatorItem interpolatorItem,
                                         LayerChangedFrom from) {
        if (shape == null) {
            return null;
        }
        PointF originalCenter = shape.getSizeValue();
        if (originalCenter == null) {
            originalCenter = center;
        }
        // Half the change per axis: old (100, 50) and new (140, 50) give dx = 20, dy = 0. A null
        // getSizeValue falls back to center, so both become 0 and no shift happens.
        float dx = (center.x - originalCenter.x)/2;
        float dy = (center.y - originalCenter.y)/2;
        // The branch tests the position-animated flag, yet the value written is the size
        // animatable, normalized from screen space.
        if (shape.isSizeAnimated()) {
            putKeyframe(shape.getSize(), getScreenContext().normalizePoint(center), frame, interpolatorItem, g0, 1);
        } else {
            setValueAt(shape.getSize(), getScreenContext().normalizePoint(center), g0, frame, 1);
        }
        // 尺寸变化后，移动位置并反向调整锚点，使形状保持居中
        if (dx != 0 || dy != 0) {
            // Both pairs stay in pixel space: the translate is read through
            // getShapeTranslationValue and written through setShapePosition, the anchor through
            // computeShapeAnchor and setShapeGroupPosition, each renormalizing. With dx = 20,
            // position x 300 becomes 280 and anchor x 50 becomes 70.
            Point3D position = getShapeTranslationValue(shape, frame);
            position.x -= dx;
            position.y -= dy;
            LayerChangedFrom other = LayerChangedFrom.Other;
            setShapePosition(shape, position, frame, other);
            Point3D anchor = computeShapeAnchor(shape, frame);
            anchor.x += dx;
            anchor.y += dy;
            setShapeGroupPosition(shape, anchor, frame, other);
        }
        ShapeGroup shapeGroup = findShapeGroup(shape);
        PathContent pathContent = findShapeRenderer(shape);
        if (pathContent != null) {
            pathContent.invalidate();
        }
        notifyLayerChanged();
        shapeListeners.dispatch(dispatchKey(shape, "onShapeSizeOrVertexChange"), observer -> observer.onShapeSizeOrVertexChanged(ShapeLayer.this, shape, from));
        notifyShapeGroupChanged(shapeGroup);
        return shape;
    }

    /**
     * Inverse of computeShapePointInBounds: anchor (60, 45) within bounds left 10, top 20, width
     * 100, height 50 yields (0.5, 0.5). z is converted with toPixelZ. Zero-width or zero-height
     * bounds give infinite or NaN fractions through float division.
     */
    public Point3D getShapeBoundsPoint(ShapeContent shape, double frame){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return new Point3D();
        }
        RectF rectF = new RectF();
        Point3D anchorPoint = computeShapeAnchor(shape, frame);
        shapeGroup.getBoundsAtFrame(rectF, frame);
        float ax = anchorPoint.x - rectF.left;
        float ay = anchorPoint.y - rectF.top;
        return new Point3D(ax/rectF.width(), ay/rectF.height(), getScreenContext().toPixelZ(anchorPoint.z));
    }

    /**
     * Returns an empty map, after logging, when no group holds shapeId; otherwise the group writes
     * its own properties.
     */
    public Map<String, Object> getShapePropertiesMap(int shapeId){
        ShapeGroup shapeGroup = findShapeGroupById(shapeId);
        HashMap<String, Object> ret = new HashMap<>();
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "shapegroup is null for id:%d", shapeId);
            return ret;
        }
        shapeGroup.putProperties(ret);
        return ret;
    }

    /**
     * First group in list order with a content of that id; the unchecked cast means a caller
     * expecting another type fails at assignment.
     */
    public <T> T findShapeGroupById(long id) {
        return (T) ListUtils.findFirst(shapeGroups, new Predicate<Boolean, ShapeGroup>() {
            @Override
            public Boolean Func1(ShapeGroup arg) {
                return arg.findContentById(id) != null;
            }
        });
    }

    public ShapeGroup findShapeGroupByContentId(int contentId) {
        return ListUtils.findFirst(shapeGroups, new Predicate<Boolean, ShapeGroup>() {
            @Override
            public Boolean Func1(ShapeGroup arg) {
                return arg.findContentById(contentId) != null;
            }
        });
    }

    /**
     * Scans groups in list order and returns the first content with that id, cast to T unchecked;
     * null when none matches.
     */
    public <T> T findShapeContentById(int id) {
        for(ShapeGroup sc : shapeGroups){
            ShapeContent sd = sc.findContentById(id);
            if (sd != null) {
                return (T)sd;
            }
        }
        return null;
    }

    /**
     * Replaces the content inside its group and inside the renderer's matching content group. The
     * renderer is cast to RenderLayer2 and findContent's result is dereferenced, so both must
     * exist. Returns the group (null when none was found).
     */
    public ShapeContent updateShapeContent(ShapeContent shapeData) {
        ShapeGroup shapeGroup = findShapeGroup(shapeData);
        if (shapeGroup != null) {
            shapeGroup.replaceContent(shapeData);
            RenderLayer2 renderGroup = (RenderLayer2) getRenderer();
            renderGroup.findContent(shapeGroup).setContent(shapeData);
            notifyLayerChanged();
            shapeListeners.dispatch(dispatchKey(shapeGroup.getFirstPath(), "onShapeChanged"),
                    observer -> observer.onShapeChanged(ShapeLayer.this, shapeGroup.getFirstPath(), LayerChangedFrom.Other));
            NotificationCenter.postObjectChange(shapeGroup);
            notifyShapeGroupChanged(shapeGroup);
        }
        return shapeGroup;
    }

    /**
     * The radius is normalized with toNormalizedX only, so the x-axis scale applies. The
     * non-animated branch writes at frame, whereas most other setters write at the current
     * keyframe time.
     */
    public ShapeRectangle applyRectangleRadius(ShapeRectangle shape, float radius, double frame,
                                          InterpolatorItem interpolatorItem, LayerChangedFrom from) {
        if (shape == null) {
            return null;
        }
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shape.isCornerRadiusAnimated()) {
            putKeyframe(shape.getCornerRadius(), getScreenContext().toNormalizedX(radius), frame, interpolatorItem, g0, 1);
        } else {
            setValueAt(shape.getCornerRadius(), getScreenContext().toNormalizedX(radius), g0, frame, 1);
        }
        PathContent pathContent = findShapeRenderer(shape);
        if (pathContent != null) {
            pathContent.invalidate();
        }
        notifyLayerChanged();
        shapeListeners.dispatch(dispatchKey(shape, "onShapeSizeOrVertexChange"), observer -> observer.onShapeSizeOrVertexChanged(ShapeLayer.this, shape, from));
        notifyShapeGroupChanged(shapeGroup);
        return shape;
    }

    public ShapeRectangle setRectangleRadius(ShapeRectangle shape, float radius, LayerChangedFrom from, double frame) {
        return applyRectangleRadius(shape, radius, frame, Interpolators.DEFAULT, from);
    }

    /**
     * Creates a rectangle with corner radius 0 (as setRectangleSize builds it), then appends a
     * fill and a stroke.
     */
    public ShapeRectangle addRectangleWithRadius(int fillColor, float width, float height, int strokeColor, float strokeWidth, LayerChangedFrom from) {
        ShapeRectangle shape = setRectangleSize(null, width, height, getCurrentKeyframeTime(), Interpolators.DEFAULT, from);
        addShapeFill(shape, fillColor, from);
        addShapeStroke(shape, strokeColor, strokeWidth, from);
        return shape;
    }

    public ShapeRectangle addRectangleWithFill(int fillColor, float width, float height, LayerChangedFrom from) {
        ShapeRectangle shape = setRectangleSize(null, width, height, getCurrentKeyframeTime(), Interpolators.DEFAULT, from);
        addShapeFill(shape, fillColor, from);
        return shape;
    }

    public boolean isRectangle(ShapeContent shape) {
        return shape instanceof ShapeRectangle;
    }

    /**
     * A null shape or one outside every group yields null. The fill uses WINDING, opacity 100 and
     * the given color; listeners are keyed on the group's first path, which differs from shape
     * when shape is itself a fill or stroke.
     */
    public ShapeFill addShapeFill(ShapeContent shape, int color, LayerChangedFrom from) {
        if (shape == null) {
            return null;
        }
        ShapeGroup group = findShapeGroup(shape);
        if (group == null) {
            return null;
        }
        ShapeFill shapeFill = new ShapeFill(this, group,
                true, Path.FillType.WINDING, new IntegerAnimatable(a, color), new OpacityAnimatable(a, 100));
        group.addContent(shapeFill);
        notifyLayerChanged();
        ShapeContent fillShape = group.getFirstPath();
        shapeListeners.dispatch(dispatchKey(fillShape, "onShapeChanged"),
                observer -> observer.onShapeChanged(ShapeLayer.this, fillShape, from));
        notifyShapeGroupChanged(group);
        return shapeFill;
    }

    /**
     * AlbumMediaFragment takes start, end and offset in that order, while this method's parameters
     * run offset, start, end; the trim type is Simultaneously.
     */
    public AlbumMediaFragment addShapeRoundedCorner(ShapeContent shape, float offset, float start, float end) {
        if (shape == null) {
            return null;
        }
        ShapeGroup group = findShapeGroup(shape);
        if (group == null) {
            AppLogger.error("ShapeMode", "fail to find shapegroup");
            return null;
        }
        AlbumMediaFragment trimPath = new AlbumMediaFragment(this, group, TrimPathType.Simultaneously,
                new FloatAnimatable(a, start),
                new FloatAnimatable(a, end),
                new FloatAnimatable(a, offset)
        );
        group.addContent(trimPath);
        notifyLayerChanged();
        shapeListeners.dispatch(dispatchKey(shape, "onShapeChanged"),
                observer -> observer.onShapeChanged(ShapeLayer.this, shape, LayerChangedFrom.Other));
        notifyShapeGroupChanged(group);
        return trimPath;
    }

    /**
     * shapeGroup must be non-null; besides listeners and redraw, NotificationCenter is told the
     * group changed.
     */
    public void addShapeContent(ShapeGroup shapeGroup, ShapeContent content) {
        shapeGroup.addContent(content);
        notifyLayerChanged();
        ShapeContent fillShape = shapeGroup.getFirstPath();
        shapeListeners.dispatch(dispatchKey(fillShape, "onShapeChanged"),
                observer -> observer.onShapeChanged(ShapeLayer.this, fillShape, LayerChangedFrom.Other));
        NotificationCenter.postObjectChange(shapeGroup);
        notifyShapeGroupChanged(shapeGroup);
    }

    /** Takes a fill or stroke out of its group; addShapeContent puts it back. */
    public void removeShapeContent(ShapeContent content) {
        ShapeGroup shapeGroup = findShapeGroup(content);
        // findShapeGroup matches a group to itself, so this test makes a ShapeGroup passed here
        // get logged and ignored instead of asked to remove itself.
        if (shapeGroup == null || shapeGroup == content) {
            AppLogger.error("ShapeMode", "fail to find shapegroup");
            return;
        }
        shapeGroup.removeContent(content);
        notifyLayerChanged();
        ShapeContent shape = shapeGroup.getFirstPath();
        shapeListeners.dispatch(dispatchKey(shape, "onShapeChanged"),
                observer -> observer.onShapeChanged(ShapeLayer.this, shape, LayerChangedFrom.Other));
        NotificationCenter.postObjectChange(shapeGroup);
        notifyShapeGroupChanged(shapeGroup);
    }

    /**
     * The stroke uses Butt caps, Miter joins, opacity 100 and thick as given, with no
     * normalization; the two trailing constructor arguments are null.
     */
    public ShapeStroke addShapeStroke(ShapeContent shape, int color, float thick, LayerChangedFrom from) {
        if (shape == null) {
            return null;
        }
        ShapeGroup group = findShapeGroup(shape);
        if (group == null) {
            AppLogger.error("ShapeMode", "fail to find shapegroup");
            return null;
        }
        ShapeStroke shapeStroke = new ShapeStroke(this, group,
                new IntegerAnimatable(a, color),
                new OpacityAnimatable(a, 100),
                new FloatAnimatable(a, thick),
                ShapeStroke.LineCapType.Butt,
                ShapeStroke.LineJoinType.Miter,
                null,
                null
        );
        group.addContent(shapeStroke);
        notifyLayerChanged();
        ShapeContent fillShape = group.getFirstPath();
        shapeListeners.dispatch(dispatchKey(fillShape, "onShapeChanged"),
                observer -> observer.onShapeChanged(ShapeLayer.this, fillShape, from));
        notifyShapeGroupChanged(group);
        return shapeStroke;
    }

    /**
     * Start and update timestamps per observer, guarded by synchronizing on the map itself;
     * observers without an entry are ignored by the touch methods.
     */
    public Map<Object, TouchTime<Long, Long>> touchTimes = new HashMap<>();

    @Override
    public void touchStartTime(Object observer) {
        if (getOwnerLayer() != null) {
            getOwnerLayer().touchUpdateTime(getOwnerLayer());
        }
        if (!is3D()) {
            super.touchStartTime(observer);
        }
        if (observer == ShapeLayer.this) {
            synchronized (touchTimes) {
                for (TouchTime<Long, Long> k : touchTimes.values()) {
                    k.startTime = System.currentTimeMillis();
                }
            }
            return;
        }
        synchronized (touchTimes) {
            TouchTime<Long, Long> t = touchTimes.get(observer);
            if (t != null) {
                t.startTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void touchUpdateTime(Object observer) {
        if (getOwnerLayer() != null) {
            getOwnerLayer().touchUpdateTime(getOwnerLayer());
        }
        if (!is3D()) {
            super.touchUpdateTime(observer);
        }
        if (observer == ShapeLayer.this) {
            synchronized (touchTimes) {
                for (TouchTime<Long, Long> k : touchTimes.values()) {
                    k.updateTime = System.currentTimeMillis();
                }
            }
            return;
        }
        synchronized (touchTimes) {
            TouchTime<Long, Long> t = touchTimes.get(observer);
            if (t != null) {
                t.updateTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void touchWithFlags(Object observer, int flags) {
        // Layer's constructor marks the layer while it reads keyframes back from a saved page,
        // before this class's fields are set: there is nothing to stamp yet.
        if (touchTimes == null) {
            return;
        }
        // In 2D, or with no observer, the layer becomes the observer, which makes the touch stamp
        // every entry.
        if (!is3D() || observer == null) {
            observer = ShapeLayer.this;
        }
        // Flags 1 and -1 stamp start and update times, 8 and 128 only update, 16 only start; any
        // other value stamps nothing.
        if (flags == 1 || flags == -1) {
            touchStartTime(observer);
            touchUpdateTime(observer);
        } else if (flags == 8 || flags == 128) {
            touchUpdateTime(observer);
        } else if (flags == 16) {
            touchStartTime(observer);
        }
    }

    @Override
    public void propagateRedraw(boolean force, int flags, Object observer) {
        super.propagateRedraw(force, flags, observer);
        // 3D 蒙版层的变换变化时还要刷新帧数据
        if (hasMasks("layermask") && is3D() && flags == 32) {
            // The nested call uses 128, not 32, so it does not recurse again.
            propagateRedraw(force, 128, observer);
        }
    }

    /**
     * Adds a linear gradient fill (WINDING, opacity 100) with x as start and y as end point, then
     * registerGradientFill sets it hidden and schedules it to be shown again.
     */
    public GradientFillContent addShapeGradientFill(ShapeContent shape, GradientColor color, PointF x, PointF y) {
        if (shape == null) {
            return null;
        }
        ShapeGroup group = findShapeGroup(shape);
        if (group == null) {
            AppLogger.error("ShapeMode", "fail to find shapegroup");
            return null;
        }
        GradientColorAnimatable gca = new GradientColorAnimatable(a, color);
        PointFAnimatable strokeStart = new PointFAnimatable(a, x);
        PointFAnimatable strokeEnd = new PointFAnimatable(a, y);
        GradientFillContent shapeFill = new GradientFillContent(this, group,
                GradientType.Linear,
                Path.FillType.WINDING,
                gca,
                new OpacityAnimatable(a, 100),
                strokeStart,
                strokeEnd
        );
        group.addContent(shapeFill);
        notifyLayerChanged();
        shapeListeners.dispatch(dispatchKey(shape, "onShapeChanged"),
                observer -> observer.onShapeChanged(ShapeLayer.this, shape, LayerChangedFrom.Other));
        registerGradientFill(shapeFill);
        notifyShapeGroupChanged(group);
        return shapeFill;
    }

    /**
     * Like addShapeGradientFill, but for a stroke whose int thickness becomes a FloatAnimatable;
     * registerGradientStroke runs after listeners are told.
     */
    public com.airbnb.lottie.model.content.GradientStroke addShapeGradientStroke(ShapeContent shape, GradientColor color, PointF x, PointF y, int thick) {
        if (shape == null) {
            return null;
        }
        ShapeGroup group = findShapeGroup(shape);
        if (group == null) {
            AppLogger.error("ShapeMode", "fail to find shapegroup");
            return null;
        }
        GradientColorAnimatable gca = new GradientColorAnimatable(a, color);
        PointFAnimatable strokeStart = new PointFAnimatable(a, x);
        PointFAnimatable strokeEnd = new PointFAnimatable(a, y);
        com.airbnb.lottie.model.content.GradientStroke shapeStroke = new com.airbnb.lottie.model.content.GradientStroke(this, group,
                GradientType.Linear,
                gca,
                new OpacityAnimatable(a, 100),
                strokeStart,
                strokeEnd,
                new FloatAnimatable(a, thick),
                ShapeStroke.LineCapType.Butt,
                ShapeStroke.LineJoinType.Miter,
                null,
                null
        );
        group.addContent(shapeStroke);
        notifyLayerChanged();
        ShapeContent fillShape = group.getFirstPath();
        shapeListeners.dispatch(dispatchKey(fillShape, "onShapeChanged"),
                observer -> observer.onShapeChanged(ShapeLayer.this, fillShape, LayerChangedFrom.Other));
        registerGradientStroke(shapeStroke);
        notifyShapeGroupChanged(group);
        return shapeStroke;
    }

    /**
     * Shared timer for delayed stroke tasks; created lazily and cancelled once pendingStrokeHides
     * drops back to zero, so its thread ends.
     */
    public Timer refreshTimer2;
    /**
     * Number of scheduled stroke tasks not yet run; read and written only while holding the
     * ShapeLayer.this lock.
     */
    private int pendingStrokeHides;
    /**
     * Fills waiting for the next fill timer; every one of them is shown again and the list cleared
     * when that timer fires.
     */
    private final List<GradientFillContent> hiddenFills = new ArrayList<>();

    /**
     * Runs on the UI thread via registerGradientStroke. Under the layer lock it creates
     * refreshTimer2 if needed, counts the task, and schedules D0(false) on the stroke after 1000
     * ms; the last pending task cancels and clears the timer.
     */
    private class TimerHideRunnable implements Runnable{

        private com.airbnb.lottie.model.content.GradientStroke stroke;
        TimerHideRunnable(com.airbnb.lottie.model.content.GradientStroke s){
            stroke = s;
        }
        @Override
        public void run() {
            synchronized (ShapeLayer.this) {
                if (refreshTimer2 == null) {
                    refreshTimer2 = new Timer("RefreshGradientStroke");
                }
                pendingStrokeHides++;
                refreshTimer2.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (ShapeLayer.this) {
                            stroke.D0(false);
                            if (--pendingStrokeHides == 0 && refreshTimer2 != null) {
                                refreshTimer2.cancel();
                                refreshTimer2 = null;
                            }
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Touches the update time (the layer in 2D, the fill in 3D), queues the fill in hiddenFills,
     * and replaces any pending fill timer with a fresh 1000 ms one. Because each registration
     * cancels the previous timer, fills registered within a second of one another are all shown
     * together one second after the last.
     */
    private class TimerRestartRunnable implements Runnable{
        private GradientFillContent shapeFill;
        TimerRestartRunnable(GradientFillContent s) {
            shapeFill = s;
        }
        @Override
        public void run() {
            if (!is3D()) {
                touchUpdateTime(ShapeLayer.this);
            } else {
                touchUpdateTime(shapeFill);
            }
            synchronized (ShapeLayer.this) {
                hiddenFills.add(shapeFill);
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
            }
            // The local timer is captured so the task cancels the timer that scheduled it even if
            // refreshTimer has since been replaced.
            Timer timer = refreshTimer = new Timer("RefreshGradientFill");
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (ShapeLayer.this) {
                        for (GradientFillContent fill : hiddenFills) {
                            fill.setHidden(false);
                        }
                        hiddenFills.clear();
                        timer.cancel();
                    }
                }
            }, 1000);
        }
    }

    /**
     * The fill is hidden at once; the rest runs later on the UI thread.
     */
    public void registerGradientFill(GradientFillContent shapeFill) {
        shapeFill.setHidden(true);
        ThreadPools.runOnUiThread(new TimerRestartRunnable(shapeFill));
    }

    /**
     * Calls D0(true) now; TimerHideRunnable schedules D0(false) one second later.
     */
    public void registerGradientStroke(com.airbnb.lottie.model.content.GradientStroke stroke) {
        stroke.D0(true);
        ThreadPools.runOnUiThread(new TimerHideRunnable(stroke));
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Toggles the scale animated flag at frame, which decides whether applyShapeScale writes
     * keyframes or a static value, and dispatches a Scale event.
     */
    public void setShapeScaleEnabled(ShapeContent shape, boolean isScale, double frame) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        shapeGroup.setScaleAnimated(isScale, frame);
        shapeListeners.dispatch(dispatchKey(shape, "onShapeTransformChangedScale"), observer -> observer.onShapeTransformChanged(ShapeLayer.this, shape,
                LayerChangedFrom.Other, Layer.eTransformType.Scale));
    }

    public void setShapeRotationEnabled(ShapeContent shape, boolean rotation, double frame) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        shapeGroup.setRotationAnimated(rotation, frame);
        shapeListeners.dispatch(dispatchKey(shape, "onShapeTransformChangedRotate"), observer -> observer.onShapeTransformChanged(ShapeLayer.this, shape,
                LayerChangedFrom.Other, Layer.eTransformType.Rotate));
    }

    public void setShapeSkewEnabled(ShapeContent shape, boolean skew, double frame) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        shapeGroup.setSkewAnimated(skew, frame);
        shapeListeners.dispatch(dispatchKey(shape, "onShapeTransformChangedSkew"), observer -> observer.onShapeTransformChanged(ShapeLayer.this, shape,
                LayerChangedFrom.Other, Layer.eTransformType.Skew));
    }

    public void setShapeTranslationEnabled(ShapeContent shape, boolean translation, double frame) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        shapeGroup.setTransformAnimated(translation, frame);
        shapeListeners.dispatch(dispatchKey(shape, "onShapeTransformChangedTranslate"), observer ->
                observer.onShapeTransformChanged(ShapeLayer.this, shape,
                LayerChangedFrom.Other, Layer.eTransformType.Translate));
    }

    /**
     * Each of these checks returns false when the shape belongs to no group; the flags they read
     * decide the keyframe-or-static branch in the matching setter.
     */
    public boolean isShapeAnchorAnimated(ShapeContent shape){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return false;
        }
        return shapeGroup.isAnchorAnimated();
    }

    public boolean isShapeOpacityAnimated(ShapeContent shape){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return false;
        }
        return shapeGroup.isOpacityAnimated();
    }

    public boolean isShapeRotationAnimated(ShapeContent shape){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return false;
        }
        return shapeGroup.isRotationAnimated();
    }

    public boolean isShapeScaleAnimated(ShapeContent shape){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return false;
        }
        return shapeGroup.isScaleAnimated();
    }

    public boolean isShapeSkewAnimated(ShapeContent shape){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return false;
        }
        return shapeGroup.isSkewAnimated();
    }

    /**
     * Reads isTransformAnimated, the flag applyShapeTranslation tests for position.
     */
    public boolean isShapePositionAnimated(ShapeContent shape){
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return false;
        }
        return shapeGroup.isTransformAnimated();
    }

    /**
     * Unlike the other toggles, no listener event is dispatched.
     */
    public void setShapeOpacityEnabled(ShapeContent shape, boolean hidden, double frame) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        shapeGroup.setOpacityAnimated(hidden, frame);
    }

    public void setShapeAnchorEnabled(ShapeContent shape, boolean autoOrient, double frame) {
        ShapeGroup shapeGroup = findShapeGroup(shape);
        if (shapeGroup == null) {
            AppLogger.error("ShapeMode", "failed to find shapegrou");
            return;
        }
        shapeGroup.setAnchorAnimated(autoOrient, frame);
        shapeListeners.dispatch(dispatchKey(shape, "onShapeTransformChangedAnchor"), observer ->
                observer.onShapeTransformChanged(ShapeLayer.this, shape,
                        LayerChangedFrom.Other, Layer.eTransformType.Anchor));
    }

    public boolean shouldRedraw() {
        // False only when the layer is 3D and its parent is a root composite; any 2D layer, or a
        // 3D layer without such a parent, redraws.
        return !is3D() || !(getContainerParent() != null && getContainerParent().isRootComposite());
    }

    /**
     * The from argument tells listeners where a change came from; most calls here pass
     * LayerChangedFrom.Other unless the caller supplied one.
     */
    public interface ShapeChangeListener{
        void onShapeChanged(ShapeLayer sc, ShapeContent shape, LayerChangedFrom from);
        void onShapeSizeOrVertexChanged(ShapeLayer sc, ShapeContent shape, LayerChangedFrom from);
        void onShapeRemoved(ShapeLayer sc, ShapeContent shape, LayerChangedFrom from);
        void onShapeTransformChanged(ShapeLayer sc, ShapeContent shape, LayerChangedFrom from, Layer.eTransformType type);
        void onNewShape(ShapeLayer sc, ShapeContent shape, LayerChangedFrom from);
    }

    @Override
    public LayerState createDefaultState() {
        LayerState ls = new ShapeLayerState(IdGenerator.nextId(), true);
        ls.initForNewCreate();
        return ls;
    }

    public ShapeLayerState getShapeLayerState() {
        // Casts the base state to ShapeLayerState; a state of another type throws
        // ClassCastException.
        return (ShapeLayerState) c;
    }

    /**
     * Restores a layer from saved state; the state builds this layer's shape groups once the base
     * constructor has run.
     */
    public ShapeLayer(LottieComposition composition, CompositionModel model, ShapeLayerState state) {
        super(composition, model, state);
        state.initShapeGroupForShapeLayer(this);
    }

    @Override
    public boolean isSpeedChanged() {
        return false;
    }

    /**
     * Records the composition bounds as the original bound that onCompositionResized fits into new
     * bounds and copySettingsTo copies.
     */
    public ShapeLayer(LottieComposition composition, CompositionModel model) {
        super(composition, model, LayerType.Shape, composition.getBounds(), false);
        getShapeLayerState().setOriginalCompositionBound(composition.getBounds());
    }

    @Override
    public void onCompositionResized(RectF originalBounds, RectF bounds) {
        float cw = bounds.width();
        float ch = bounds.height();
        MySize compositionSize = new MySize(Math.round(getShapeLayerState().originalCompositionBound.width()),
                Math.round(getShapeLayerState().originalCompositionBound.height()));
        MySize newSize = BitmapUtils.fitSize(compositionSize, (int) cw, (int)ch);
        float dx = (cw - newSize.width)/2f;
        float dy = (ch - newSize.height)/2f;
        RectF transformBounds = new RectF(dx, dy, dx + newSize.width, dy + newSize.height);
        setLayerRect(transformBounds, false);
        for(ShapeGroup shapeGroup: shapeGroups){
            shapeGroup.invalidatePaths();
            touchUpdateTime(shapeGroup);
            touchStartTime(shapeGroup);
        }
        super.onCompositionResized(originalBounds, bounds);
    }

    /**
     * Builds a ShapeKeyframe from an existing one with the same interpolator and start time and a
     * null end value; an unnormalized start value is cloned and the clone normalized against the
     * screen size.
     */
    public IKeyframeCreator<IShapeData> shapeKeyframeFactory = new IKeyframeCreator<IShapeData>() {
        @Override
        public Keyframe<IShapeData> a(LayerInfo layerInfo, Keyframe<IShapeData> from) {
            IShapeData start = from.getStartValue();
            MySize os = getScreenContext().getSize();
            if (start != null && !start.isNormalized()) {
                start = start.clone();
                start.normalize(os.width, os.height);
            }
            return new ShapeKeyframe<>(
                    layerInfo, null, start, from.getInterpolator(), from.getStartTime());
        }
    };

    @Override
    public IKeyframeCreator getKeyframeCreator(Keyframe k) {
        if (k instanceof ShapeKeyframe) {
            return shapeKeyframeFactory;
        }
        return super.getKeyframeCreator(k);
    }
}
