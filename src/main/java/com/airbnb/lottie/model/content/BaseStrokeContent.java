/*
 * Holds the animatable stroke settings of a shape group: width, opacity, dash offset and an
 * ordered list of dash/gap pairs. Each value is a FloatAnimatable or OpacityAnimatable whose
 * AnimatableState is registered in the shared BaseStrokeState, under "width", "opacity" or
 * "offset", or under the decimal string of its state id for dash values. Of the three
 * constructors, the first builds an empty stroke for copyInto, the second builds one from given
 * values, and the third rebuilds one from a saved state by looking up those same keys. The setters
 * write a keyframe when the property counts as animated and a static value otherwise. They then
 * dispatch onShapeChanged to the layer's shape listeners and notify the layer about the group.
 * Adding or removing a dash pair also updates the StrokeContent renderer that the layer has for
 * this content, if one exists.
 */
package com.airbnb.lottie.model.content;

import app.animation.animatable.FloatAnimatable;
import app.animation.animatable.OpacityAnimatable;
import interpolation.Interpolators;
import app.data.MeshItem;
import app.geometry.MiscUtils;
import app.util2.AppLogger;
import app.util2.AppUtils;
import animation.content3d.StrokeContent;

import android.util.Pair;

import androidx.annotation.Nullable;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.BaseStrokeState;
import com.airbnb.lottie.persist.InterpolatorItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseStrokeContent extends ShapeContent {

    public FloatAnimatable width;
    public OpacityAnimatable opacity;
    /**
     * Stays null only in a stroke built by the two-argument constructor until copyInto fills it.
     * The other constructors substitute a static 0.
     */
    @Nullable
    public FloatAnimatable offset;
    /**
     * Dash and gap pairs in drawing order. The state id of every value here is also a key of
     * id2lineDashPatternAnimate and appears in dashPatterIds, and each add and remove path keeps
     * those three in step.
     */
    public final List<DashPair> dashPatterns = new ArrayList<>();
    /**
     * Held weakly, so the stroke does not keep its group alive. Most mutators log an error and
     * return without changing anything once the group has been collected.
     */
    public WeakReference<ShapeGroup> groupRef;
    /**
     * Slot 0 is the front border and slot 1 the back border. The fields are created lazily by
     * getFrontBorderTexture and getBackBorderTexture, or eagerly by the restore constructor when
     * saved states exist.
     */
    public MeshItem frontBorderTexture,
            backBorderTexture;

    /** A stroke with no values yet; copy() fills it through copyInto. */
    public BaseStrokeContent(ShapeLayer layer, ShapeGroup group) {
        super(layer);
        this.groupRef = new WeakReference<>(group);
    }

    /**
     * Registers every supplied animatable in the stroke state so it is saved. Opacity may be null,
     * but width is dereferenced unconditionally and must not be null.
     */
    public BaseStrokeContent(ShapeLayer layer, ShapeGroup group,
                             ShapeStroke.LineCapType capType,
                             ShapeStroke.LineJoinType joinType, @Nullable FloatAnimatable offset,
                             List<FloatAnimatable> dashPatterns, OpacityAnimatable opacity, FloatAnimatable width) {
        super(layer);
        this.groupRef = new WeakReference<>(group);
        getStrokeState().capType = capType;
        getStrokeState().joinType = joinType;
        this.offset = offset;
        // Without an offset the stroke gets a static 0 offset, so offset setters never see null;
        // either one is registered under "offset".
        if (offset == null) {
            this.offset = new FloatAnimatable(layer.a, 0.0F);
        }
        getStrokeState().addAnimatableState("offset", this.offset.getState());
        // Values are consumed two at a time, as (i, i+1). With five values the loop runs for i = 0
        // and i = 2, because it stops before 4, so the fifth value is never used.
        if (dashPatterns != null) {
            for (int i = 0; i < dashPatterns.size() - 1; i += 2) {
                AnimatableState firstState = dashPatterns.get(i).getState();
                AnimatableState secondState = dashPatterns.get(i + 1).getState();
                this.dashPatterns.add(new DashPair(dashPatterns.get(i), dashPatterns.get(i + 1)));
                // New dash values start out not animated. Edits then go through setValueAt until
                // setDashAnimating turns keyframing on.
                getStrokeState().id2lineDashPatternAnimate.put(firstState.getId(), false);
                getStrokeState().id2lineDashPatternAnimate.put(secondState.getId(), false);
                getStrokeState().dashPatterIds.add(new Pair(firstState.id, secondState.id));
                // The state is keyed by its id as a string, which is how the restore constructor
                // finds it again from dashPatterIds.
                getStrokeState().addAnimatableState(Long.toString(firstState.getId()), firstState);
                getStrokeState().addAnimatableState(Long.toString(secondState.getId()), secondState);
            }
        }
        this.opacity = opacity;
        if (opacity != null)
            getStrokeState().addAnimatableState("opacity", opacity.getState());
        this.width = width;
        getStrokeState().addAnimatableState("width", width.getState());
    }

    public ShapeStroke.LineJoinType getJoinType() {
        return getStrokeState().joinType;
    }

    public ShapeStroke.LineCapType getCapType() {
        return getStrokeState().capType;
    }

    /**
     * A null current value is read as a zero offset.
     */
    public float getDashOffset() {
        Float val = getLayer().currentValue(offset);
        return val != null ? val : 0;
    }

    public float getWidth() {
        return getLayer().currentValue(width);
    }

    public FloatAnimatable getOffsetState() {
        return this.offset;
    }

    public DashPair findDashPattern(long id) {
        if (dashPatterns != null) {
            for (DashPair pair : dashPatterns) {
                if (pair.first.getStateId() == id || pair.second.getStateId() == id) {
                    return pair;
                }
            }
        }

        return null;
    }

    public List<FloatAnimatable> getDashValues() {
        List<FloatAnimatable> values = new ArrayList<>();
        if (dashPatterns != null) {
            for (DashPair pair : dashPatterns) {
                values.add(pair.first);
                values.add(pair.second);
            }
        }
        return values;
    }

    public List<BaseStrokeContent.DashPair> getDashPatterns() {
        return dashPatterns;
    }

    public OpacityAnimatable getOpacityState() {
        return opacity;
    }

    /**
     * Opacity is stored as a percentage and converted here to 0–255. For example, 50 gives
     * 50/100f*255 = 127.5, which truncates to 127. A null opacity means fully opaque, 255.
     */
    public int getOpacity() {
        return opacity != null ? MiscUtils.clamp((int) (layerRef.get().currentValue(opacity).intValue() / 100f * 255), 0, 255) : 255;
    }

    /**
     * set dash offset value
     */
    public void setDashOffset(float offset) {
        // Writes at the layer's current keyframe time with linear interpolation.
        addDashOffsetAnimated(offset, getLayer().getCurrentKeyframeTime(), Interpolators.LINEAR);
    }

    public void setDashOffsetAt(float offset, double frame) {
        addDashOffsetAnimated(offset, frame, Interpolators.LINEAR);
    }

    /**
     * The dash offset is written as a keyframe at the frame when offset is animated, by flag bit
     * or by a non-static track, and otherwise as a static value. Listeners are then notified with
     * a key built from the group and "onShapeChanged".
     */
    public void addDashOffsetAnimated(float offset, double frame, InterpolatorItem interpolatorItem) {
        ShapeGroup group = groupRef.get();
        if (group == null) {
            AppLogger.error("ShapeStroke", "shapegroup is null for adddashoffset");
            return;
        }
        if (isOffsetAnimated()) {
            getLayer().putKeyframe(this.offset, offset, frame, interpolatorItem, Layer.g0, 1);
        } else {
            getLayer().setValueAt(this.offset, offset, Layer.g0, frame, 1);
        }
        getLayer().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
                (l) -> l.onShapeChanged(getLayer(), group, Layer.LayerChangedFrom.Other));
        layerRef.get().notifyShapeGroupChanged(group);
    }

    public void addDashValue(FloatAnimatable dashpattern, float val, double frame) {
        addDashValueAnimated(dashpattern, val, frame, Interpolators.LINEAR);
    }

    /**
     * The item must belong to one of this stroke's pairs, matched by state id, or nothing is
     * written. Dash values use the per-id flag map instead of animateState bits, and a missing id
     * counts as not animated.
     */
    public void addDashValueAnimated(FloatAnimatable dashPatternItem, float val, double frame, InterpolatorItem interpolatorItem) {
        ShapeGroup group = groupRef.get();
        if (group == null) {
            AppLogger.error("ShapeStroke", "shapegrou is null");
            return;
        }
        DashPair pair = findDashPattern(dashPatternItem.getStateId());
        if (pair == null) {
            AppLogger.error("ShapeStroke", "failed to find dashpattern value,id:%d", dashPatternItem.getStateId());
            return;
        }
        Boolean animated = getStrokeState().id2lineDashPatternAnimate.get(dashPatternItem.getStateId());
        if (animated != null && animated)
            getLayer().putKeyframe(dashPatternItem, val, frame, interpolatorItem, Layer.g0, 1);
        else {
            getLayer().setValueAt(dashPatternItem, val, Layer.g0, frame, 1);
        }
        getLayer().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
                (l) -> l.onShapeChanged(getLayer(), group, Layer.LayerChangedFrom.Other));
        layerRef.get().notifyShapeGroupChanged(getShapeGroup());
    }

    /**
     * Creates static dash and gap animatables on the layer, registers their states, marks both as
     * not animated, and records the id pair. It then pushes both values to the existing renderer,
     * if any, so that the renderer's values follow the model. Returns the new pair, or null when
     * the group is gone.
     */
    public DashPair addDashPattern(float dash, float gap) {
        ShapeGroup group = groupRef.get();
        if (group == null) {
            AppLogger.error("ShapeStroke", "shapegrou is null");
            return null;
        }
        FloatAnimatable firAnimatable = new FloatAnimatable(getLayer().a, dash),
                secondAmatable = new FloatAnimatable(getLayer().a, gap);
        getStrokeState().addAnimatableState(Long.toString(firAnimatable.getStateId()), firAnimatable.getState());
        getStrokeState().addAnimatableState(Long.toString(secondAmatable.getStateId()), secondAmatable.getState());
        DashPair pair = new DashPair(firAnimatable, secondAmatable);
        dashPatterns.add(pair);
        getStrokeState().id2lineDashPatternAnimate.put(firAnimatable.getStateId(), false);
        getStrokeState().id2lineDashPatternAnimate.put(secondAmatable.getStateId(), false);
        getStrokeState().addDashPatternIds(pair);
        // The renderer lookup may find nothing, for example before one has been created. In that
        // case only the model and the state are updated.
        StrokeContent strokeRenderer = (StrokeContent) getLayer().findShapeRenderer(this);
        if (strokeRenderer != null) {
            strokeRenderer.addValue(firAnimatable);
            strokeRenderer.addValue(secondAmatable);
        }
        getLayer().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
                (l) -> l.onShapeChanged(getLayer(), group, Layer.LayerChangedFrom.Other));

        getShapeGroup().setModified2(true);
        layerRef.get().notifyShapeGroupChanged(getShapeGroup());

        return pair;
    }

    /**
     * Like addDashPattern, but adopts the supplied animatables as they are. Both animated flags
     * are reset to false, which copyInto overwrites afterwards.
     */
    public void addDashPatternPair(DashPair pair) {
        ShapeGroup group = groupRef.get();
        if (group == null) {
            AppLogger.error("ShapeStroke", "shapegrou is null");
            return;
        }
        FloatAnimatable firAnimatable = pair.first, secondAmatable = pair.second;
        getStrokeState().addAnimatableState(Long.toString(firAnimatable.getStateId()), firAnimatable.getState());
        getStrokeState().addAnimatableState(Long.toString(secondAmatable.getStateId()), secondAmatable.getState());
        dashPatterns.add(pair);
        getStrokeState().id2lineDashPatternAnimate.put(firAnimatable.getStateId(), false);
        getStrokeState().id2lineDashPatternAnimate.put(secondAmatable.getStateId(), false);
        getStrokeState().addDashPatternIds(pair);
        StrokeContent strokeRenderer = (StrokeContent) getLayer().findShapeRenderer(this);
        if (strokeRenderer != null) {
            strokeRenderer.addValue(firAnimatable);
            strokeRenderer.addValue(secondAmatable);
        }
        getLayer().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
                (l) -> l.onShapeChanged(getLayer(), group, Layer.LayerChangedFrom.Other));
        layerRef.get().notifyShapeGroupChanged(getShapeGroup());
        getShapeGroup().setModified2(true);
    }

    /**
     * @param opacity (int)(value/100f*255)
     */
    public void setOpacity(int opacity) {
        setOpacityAnimated(opacity, getLayer().getCurrentKeyframeTime(), Interpolators.LINEAR);
    }

    public void setOpacityAt(int opacity, double frame) {
        setOpacityAnimated(opacity, frame, Interpolators.LINEAR);
    }

    /**
     * The 0–255 input is converted back to a percentage with integer division. For example,
     * 128*100/255 = 12800/255 = 50, which getOpacity then reads as 127. Unlike the other setters,
     * the value is written even when the group is gone; only the notification is skipped, and it
     * goes through notifyShapeGroupVisible.
     */
    public void setOpacityAnimated(int opacity, double frame, InterpolatorItem interpolatorItem) {
        if (isOpacityAnimated()) {
            getLayer().putKeyframe(this.opacity, opacity * 100 / 255, frame, interpolatorItem, Layer.g0, 1);
        } else {
            getLayer().setValueAt(this.opacity, opacity * 100 / 255, Layer.g0, frame, 1);
        }
        ShapeGroup group = groupRef.get();
        if (group != null) {
            getLayer().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
                (l) -> l.onShapeChanged(getLayer(), group, Layer.LayerChangedFrom.Other));
            layerRef.get().notifyShapeGroupVisible(group);
        }
    }

    /**
     * Assumes that the state created for this content is a BaseStrokeState; the cast fails
     * otherwise.
     */
    public BaseStrokeState getStrokeState() {
        return (BaseStrokeState) state;
    }

    public void setWidth(float width) {
        animateWidth(width, getLayer().getCurrentKeyframeTime(), Interpolators.LINEAR);
    }

    public void setWidthAt(float width, double frame) {
        animateWidth(width, frame, Interpolators.LINEAR);
    }

    /**
     * DashPair does not override equals, so indexOf matches only the very same pair object. An
     * unknown pair leaves everything unchanged. Ids, flags, the list entry and the renderer values
     * are removed together before the group is marked as modified.
     */
    public void removeDashPattern(DashPair pair) {
        int index = dashPatterns.indexOf(pair);
        StrokeContent strokeRenderer = (StrokeContent) getLayer().findShapeRenderer(this);
        if (index >= 0) {
            getStrokeState().removeDashPatternIds(pair.first.getStateId(), pair.second.getStateId());
            getStrokeState().id2lineDashPatternAnimate.remove(Long.valueOf(pair.first.getStateId()));
            getStrokeState().id2lineDashPatternAnimate.remove(Long.valueOf(pair.second.getStateId()));
            dashPatterns.remove(index);
            if (strokeRenderer != null) {
                strokeRenderer.removeValue(pair.first);
                strokeRenderer.removeValue(pair.second);
            }
            getShapeGroup().setModified2(true);
            layerRef.get().notifyShapeGroupChanged(getShapeGroup());
        }
    }

    /**
     * Deletes only the offset keyframe at the given frame and then notifies the layer about the
     * group.
     */
    public void resetDashOffset(double frame) {
        getLayer().removeKeyframeAt(getOffsetState(), frame, 1);
        layerRef.get().notifyShapeGroupChanged(getShapeGroup());
    }

    /**
     * Deletes the keyframe of one dash value at the frame without sending any notification.
     */
    public void resetDashValue(FloatAnimatable value, double frame) {
        getLayer().removeKeyframeAt(value, frame, 1);
    }

    /**
     * Follows the same keyframe-or-static rule as the other setters, using flag bit 0x4 or a
     * non-static width track.
     */
    public void animateWidth(float width, double frame, InterpolatorItem interpolatorItem) {
        ShapeGroup group = groupRef.get();
        if (group == null) {
            AppLogger.error("ShapeStroke", "shapegrou is null");
            return;
        }
        if (isWidthAnimated()) {
            getLayer().putKeyframe(this.width, width, frame, interpolatorItem, Layer.g0, 1);
        } else {
            getLayer().setValueAt(this.width, width, Layer.g0, frame, 1);
        }
        getLayer().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
                (l) -> l.onShapeChanged(getLayer(), group, Layer.LayerChangedFrom.Other));
        layerRef.get().notifyShapeGroupChanged(group);
    }

    /**
     * Bits of animateState: 0x2 is opacity, 0x4 width, 0x8 offset. A property counts as animated
     * if its bit is set or its track is not static. For example, with animateState 0x6 both
     * opacity and width count as animated, while offset depends only on its track.
     */
    public boolean isWidthAnimated() {
        return (getStrokeState().animateState & 0x4) != 0 || (getWidthState() != null && !getWidthState().isStatic());
    }

    public boolean isOffsetAnimated() {
        return (getStrokeState().animateState & 0x8) != 0 || (getOffsetState() != null && !getOffsetState().isStatic());
    }

    /**
     * Dash values are tracked per state id instead of by bits, and an id that is not in the map
     * counts as false.
     */
    public boolean isDashAnimated(FloatAnimatable dashPatternItem) {
        Boolean val = getStrokeState().id2lineDashPatternAnimate.get(dashPatternItem.getStateId());
        return val == null ? false : val;
    }

    public boolean isOpacityAnimated() {
        return (getStrokeState().animateState & 0x2) != 0 || (getOpacityState() != null && !getOpacityState().isStatic());
    }

    /**
     * Does nothing when the stored flag already equals the request, with a missing flag treated as
     * false. Otherwise it stores the flag, then starts animating the item at the frame or stops
     * it, and marks the group as modified.
     */
    public void setDashAnimating(FloatAnimatable item, boolean animate, double frame) {
        ShapeGroup group = groupRef.get();
        if (group == null) {
            AppLogger.error("ShapeStroke", "shapegrou is null");
            return;
        }
        Boolean val = getStrokeState().id2lineDashPatternAnimate.get(item.getStateId());
        if ((val == null ? false : val) == animate) return;
        getStrokeState().id2lineDashPatternAnimate.put(item.getStateId(), animate);
        if (!animate) {
            layerRef.get().stopAnimating(this.layerRef.get(), item, 1);
        } else {
            getLayer().startAnimating(item, frame, 1);
        }
        getShapeGroup().setModified2(true);
        layerRef.get().notifyShapeGroupChanged(getShapeGroup());
    }

    /**
     * start animate opacity or end animate opacity
     */
    public void setOpacityAnimating(boolean animate, double frame) {
        // Sets or clears bit 0x2. When turning on without an opacity animatable, it falls back to
        // setOpacity(255).
        if (animate) {
            getStrokeState().animateState |= 0x2;
            if (opacity != null) {
                getLayer().startAnimating(this.opacity, frame, 1);
            } else setOpacity(255);
        } else {
            getStrokeState().animateState &= ~0x2;
            Layer.stopAnimating(getLayer(), this.opacity, 1);
        }
        ShapeGroup group = getShapeGroup();
        if (group != null) {
            getShapeGroup().setModified2(true);
            layerRef.get().notifyShapeGroupVisible(group);
        }
    }

    /**
     * Sets or clears bit 0x4 even when the group is gone; only the modified mark and the
     * notification need the group. When width is missing, it falls back to a width of one density
     * unit.
     */
    public void setWidthAnimating(boolean animate, double frame) {
        ShapeGroup group = groupRef.get();
        if (animate) {
            getStrokeState().animateState |= 0x4;
            if (width != null) {
                getLayer().startAnimating(this.width, frame, 1);
            } else setWidth(1 * AppUtils.getDensity());
        } else {
            getStrokeState().animateState &= ~0x4;
            Layer.stopAnimating(getLayer(), this.width, 1);
        }
        if (group != null) {
            getShapeGroup().setModified2(true);
            layerRef.get().notifyShapeGroupChanged(group);
        }
    }

    /**
     * Needs the group before changing bit 0x8. When turning on without an offset, it falls back to
     * setDashOffset(0).
     */
    public void setOffsetAnimating(boolean animate, double frame) {
        ShapeGroup group = groupRef.get();
        if (group == null) {
            AppLogger.error("ShapeStroke", "shapegrou is null");
            return;
        }
        if (animate) {
            getStrokeState().animateState |= 0x8;
            if (offset != null) {
                getLayer().startAnimating(this.offset, frame, 1);
            } else setDashOffset(0);
        } else {
            getStrokeState().animateState &= ~0x8;
            Layer.stopAnimating(getLayer(), this.offset, 1);
        }
        getShapeGroup().setModified2(true);
        layerRef.get().notifyShapeGroupChanged(group);
    }

    public FloatAnimatable getWidthState() {
        return width;
    }

    public ShapeGroup getShapeGroup() {
        return groupRef.get();
    }

    /**
     * Rebuilds every animatable from the saved state. A missing offset, opacity or width is
     * created with a default of 0, 255 or 1.0 and registered, so that the next save includes it.
     * The constructor does not touch id2lineDashPatternAnimate, so dash flags keep their saved
     * values.
     */
    public BaseStrokeContent(ShapeLayer layer, ShapeGroup group, BaseStrokeState state) {
        super(layer, state);
        this.groupRef = new WeakReference<>(group);
        AnimatableState offsetState = state.findAnimatableState("offset");
        if (offsetState != null) this.offset = new FloatAnimatable(getLayer().a, offsetState);
        else {
            this.offset = new FloatAnimatable(layer.a, 0.0F);
            getStrokeState().addAnimatableState("offset", this.offset.getState());
        }
        if (getStrokeState().dashPatterIds != null && getStrokeState().dashPatterIds.size() > 0) {
            for (Pair p : getStrokeState().dashPatterIds) {
                // The pair holds the two state ids as Long values. Their decimal strings are the
                // keys under which the dash states were registered.
                String fir = ((Long) p.first).toString(), second = ((Long) p.second).toString();
                FloatAnimatable firItem, secondItem;
                AnimatableState firstState = getStrokeState().findAnimatableState(fir);
                // A missing dash state is logged and replaced by a static 0, so the number of
                // pairs always equals the number of entries in dashPatterIds.
                if (firstState != null)
                    firItem = new FloatAnimatable(layer.a, firstState);
                else {
                    AppLogger.error("StrokeModel", String.format("failed to find firstdashpatternsavestate for id:%s", fir));
                    firItem = new FloatAnimatable(layer.a, 0.0F);
                }
                AnimatableState secondState = getStrokeState().findAnimatableState(second);
                if (secondState != null)
                    secondItem = new FloatAnimatable(layer.a, secondState);
                else {
                    AppLogger.error("StrokeModel", String.format("failed to find dashpatter for id:%s", second));
                    secondItem = new FloatAnimatable(layer.a, 0.0F);
                }
                this.dashPatterns.add(new DashPair(firItem, secondItem));
            }
        }
        AnimatableState opacityState = getStrokeState().findAnimatableState("opacity");
        if (opacityState != null)
            this.opacity = new OpacityAnimatable(layer.a, opacityState);
        else {
            this.opacity = new OpacityAnimatable(layer.a, 255);
            getStrokeState().addAnimatableState("opacity", this.opacity.getState());
        }
        AnimatableState widthState = getStrokeState().findAnimatableState("width");
        if (widthState != null)
            this.width = new FloatAnimatable(layer.a, widthState);
        else {
            this.width = new FloatAnimatable(layer.a, 1.0F);
            getStrokeState().addAnimatableState("width", this.width.getState());
        }

        // A border texture is restored only when its saved state exists. Otherwise the lazy
        // getters create it when first asked.
        if (state.frontBorderState != null) {
            frontBorderTexture = new MeshItem(layer.getComposition(), layer, state.frontBorderState);
        }
        if (state.backBorderState != null) {
            backBorderTexture = new MeshItem(layer.getComposition(), layer, state.backBorderState);
        }
    }

    /**
     * Unlike the getter, this never creates a texture. It reports a border only when one exists
     * and its draw type is valid.
     */
    public boolean hasFrontBorder() {
        return frontBorderTexture != null && !frontBorderTexture.isInvalidDrawType();
    }

    public boolean hasBackBorder() {
        return backBorderTexture != null && !backBorderTexture.isInvalidDrawType();
    }

    /**
     * Looks only at whether the tracks are static and ignores the animateState bits. A property
     * whose bit is set but whose track has no keyframes still reports false.
     */
    @Override
    public boolean hasAnimation() {
        if (offset != null && !offset.isStatic()) return true;
        if (opacity != null && !opacity.isStatic()) return true;
        if (width != null && !width.isStatic()) return true;
        for (BaseStrokeContent.DashPair pair : dashPatterns) {
            if (!pair.first.isStatic()) return true;
            if (!pair.second.isStatic()) return true;
        }
        return false;
    }

    /**
     * Deep-copies each animatable onto the target's layer and registers it in the target's state
     * under the same keys. It also copies the cap type, join type, animateState bits and, when the
     * source state has them, the border textures.
     */
    @Override
    public void copyInto(Content content) {
        super.copyInto(content);
        BaseStrokeContent stroke = (BaseStrokeContent) content;
        if (offset != null) {
            stroke.offset = (FloatAnimatable) offset.copy(stroke.getLayer().a);
            stroke.getStrokeState().addAnimatableState("offset", stroke.offset.getState());
        }
        //dashpattern
        if (dashPatterns.size() > 0) {
            for (BaseStrokeContent.DashPair pair : dashPatterns) {
                BaseStrokeContent.DashPair targetPair =
                        new BaseStrokeContent.DashPair((FloatAnimatable) pair.first.copy(stroke.getLayer().a),
                                (FloatAnimatable) pair.second.copy(stroke.getLayer().a));
                // addDashPatternPair resets both flags to false and does nothing if the target has
                // no group. The next two puts must follow it so that the source's animated flags
                // survive under the new ids.
                stroke.addDashPatternPair(targetPair);
                boolean firAnimated = isDashAnimated(pair.first);
                stroke.getStrokeState().id2lineDashPatternAnimate.put(targetPair.first.getStateId(), firAnimated);
                stroke.getStrokeState().id2lineDashPatternAnimate.put(targetPair.second.getStateId(), isDashAnimated(pair.second));
            }
        }
        if (opacity != null) {
            stroke.opacity = (OpacityAnimatable) opacity.copy(stroke.getLayer().a);
            stroke.getStrokeState().addAnimatableState("opacity", stroke.opacity.getState());
        }
        if (width != null) {
            stroke.width = (FloatAnimatable) width.copy(stroke.getLayer().a);
            stroke.getStrokeState().addAnimatableState("width", stroke.width.getState());
        }
        stroke.getStrokeState().capType = this.getStrokeState().capType;
        stroke.getStrokeState().joinType = this.getStrokeState().joinType;
        stroke.getStrokeState().animateState = this.getStrokeState().animateState;

        if (getStrokeState().frontBorderState != null) {
            // The getter builds the source texture lazily if needed. The copy goes into a fresh
            // slot-0 MeshItem on the target layer and is registered in the target's state.
            stroke.frontBorderTexture = getFrontBorderTexture().copyWithLayer(stroke.getLayer(), new MeshItem(0, stroke.getLayer()));
            stroke.getStrokeState().setFrontBorderTexture(stroke.frontBorderTexture);
        }
        if (getStrokeState().backBorderState != null) {
            stroke.backBorderTexture = getBackBorderTexture().copyWithLayer(stroke.getLayer(), new MeshItem(1, stroke.getLayer()));
            stroke.getStrokeState().setBackBorderTexture(stroke.backBorderTexture);
        }
    }

    /**
     * When there is no saved front border state, creates an empty slot-0 MeshItem and registers it
     * in the state. Otherwise it rebuilds the texture from the saved state.
     */
    public MeshItem getFrontBorderTexture() {
        if (frontBorderTexture == null) {
            if (getStrokeState().frontBorderState == null) {
                frontBorderTexture = new MeshItem(0, getLayer());
                getStrokeState().setFrontBorderTexture(frontBorderTexture);
            } else
                frontBorderTexture = new MeshItem(getLayer().getComposition(), getLayer(), getStrokeState().frontBorderState);
        }
        return frontBorderTexture;
    }

    /**
     * Mirrors getFrontBorderTexture, but for slot 1.
     */
    public MeshItem getBackBorderTexture() {
        if (backBorderTexture == null) {
            if (getStrokeState().backBorderState == null) {
                backBorderTexture = new MeshItem(1, getLayer());
                getStrokeState().setBackBorderTexture(backBorderTexture);
            } else
                backBorderTexture = new MeshItem(getLayer().getComposition(), getLayer(), getStrokeState().backBorderState);
        }
        return backBorderTexture;
    }

    /**
     * first is the dash length and second the gap, in the order that addDashPattern(dash, gap)
     * passes them. Pairs are compared by identity.
     */
    public static class DashPair {
        public final FloatAnimatable first, second;

        public DashPair(FloatAnimatable first, FloatAnimatable second) {
            this.first = first;
            this.second = second;
        }
    }
}
