/*
 * Models an animated trim path whose start, end and offset are each a FloatAnimatable held in a
 * ShapeTrimPathState, alongside the trim type and a bitmask of animated flags. The owning layer is
 * reached through layerRef and the owning group through a weak reference. Each value setter writes
 * a keyframe when that value counts as animated and a static value otherwise. It then invalidates
 * the group's paths, dispatches onShapeChanged to the layer's shape listeners and tells the layer
 * the group changed. New instances come from the explicit constructor, from the restoring
 * constructor, or from copy, which uses the bare constructor followed by copyInto.
 */
package com.airbnb.lottie.model.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.animation.animatable.FloatAnimatable;

import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.ContentState;
import com.airbnb.lottie.persist.InterpolatorItem;
import com.airbnb.lottie.persist.ShapeTrimPathState;
import com.airbnb.lottie.persist.TrimPathType;

import java.lang.ref.WeakReference;

import animation.content3d.TrimPathContent;
import interpolation.Interpolators;

public class AlbumMediaFragment extends ShapeContent {

    /**
     * Each of start, end and offset also has its state registered in the trim-path state under the
     * key of the same name, which is the key the restoring constructor looks up.
     */
    public FloatAnimatable start;
    public FloatAnimatable end;
    public FloatAnimatable offset;
  /**
   * Weak, so get() can return null once the group is collected; notifyChange and setStartAnimated
   * check for that before using the group.
   */
  public WeakReference<ShapeGroup> containerRef;

    /**
     * Leaves start, end and offset null, so the object is only usable after copyInto fills them,
     * as copy does.
     */
    public AlbumMediaFragment(@NonNull ShapeLayer layer, @NonNull ShapeGroup group) {
        super(layer);
      containerRef = new WeakReference<>(group);
    }

  public AlbumMediaFragment(@NonNull Layer layer, @NonNull ShapeGroup group, @NonNull TrimPathType type, @NonNull FloatAnimatable start, @NonNull FloatAnimatable end, @NonNull FloatAnimatable offset) {
      // The layer is cast to ShapeLayer, so passing any other Layer subtype throws
      // ClassCastException.
      super((ShapeLayer) layer);
      containerRef = new WeakReference<>(group);
      // The type lives in the state rather than a field, which is where getType and copyInto read
      // it back.
      getTrimPathState().type = type;
      this.start = start;
      this.end = end;
      this.offset = offset;
      getTrimPathState().addAnimatableState("start", this.start.getState());
      getTrimPathState().addAnimatableState("end", this.end.getState());
      getTrimPathState().addAnimatableState("offset", this.offset.getState());
    }

  /**
   * Rebuilds the animatables from a saved state, falling back to start 0, end 100 and offset 0 for
   * any key that is missing and registering the new default under that key so the state holds all
   * three entries afterwards.
   */
  public AlbumMediaFragment(@NonNull Layer layer, @NonNull ShapeGroup group, @NonNull ShapeTrimPathState state) {
    super((ShapeLayer) layer, state);
    containerRef = new WeakReference<>(group);
    AnimatableState animatableState = getTrimPathState().findAnimatableState("start");
    if (animatableState != null) {
      this.start = new FloatAnimatable(layer.a, animatableState);
    } else {
      this.start = new FloatAnimatable(layer.a, 0F);
      getTrimPathState().addAnimatableState("start", this.start.getState());
    }
    AnimatableState animatableState2 = getTrimPathState().findAnimatableState("end");
    if (animatableState2 != null) {
      this.end = new FloatAnimatable(layer.a, animatableState2);
    } else {
      this.end = new FloatAnimatable(layer.a, 100F);
      getTrimPathState().addAnimatableState("end", this.end.getState());
    }
    AnimatableState animatableState3 = getTrimPathState().findAnimatableState("offset");
    if (animatableState3 != null) {
      this.offset = new FloatAnimatable(layer.a, animatableState3);
    } else {
      this.offset = new FloatAnimatable(layer.a, 0F);
      getTrimPathState().addAnimatableState("offset", this.offset.getState());
    }
  }

  @NonNull
    public FloatAnimatable getEnd() {
        return end;
    }

    @NonNull
    public FloatAnimatable getOffset() {
        return offset;
    }

    @NonNull
    public FloatAnimatable getStart() {
        return start;
    }

    /**
     * Bit 4 of animateState marks offset; either the flag or a non-static animatable makes the
     * value count as animated.
     */
    public boolean isOffsetAnimated() {
    return ((getTrimPathState().animateState & 4L) != 0) || !getOffset().isStatic();
    }

    public boolean isStartAnimated() {
    return ((getTrimPathState().animateState & 2L) != 0) || !getStart().isStatic();
    }

  /**
   * Removes the keyframe of the end at the given time, then notifies the layer about the owning
   * group.
   */
  public void removeEndKeyframe(double time) {
    // Removes the keyframe at time, then reports the owning group as changed so it rebuilds from
    // the remaining keyframes.
    layerRef.get().removeKeyframeAt(this.end, time, 1);
    ShapeGroup group = containerRef.get();
    layerRef.get().notifyShapeGroupChanged(group);
  }

  public void removeOffsetKeyframe(double time) {
    layerRef.get().removeKeyframeAt(this.offset, time, 1);
    ShapeGroup group = containerRef.get();
    layerRef.get().notifyShapeGroupChanged(group);
  }

  public void removeStartKeyframe(double time) {
    layerRef.get().removeKeyframeAt(this.start, time, 1);
    ShapeGroup group = containerRef.get();
    layerRef.get().notifyShapeGroupChanged(group);
    }

  /**
   * Sets or clears bit 1 and starts or stops animating end at time; only the disabling branch
   * calls notifyChange, and either way the group is flagged as modified.
   */
  public void setEndAnimated(boolean animated, double time) {
    if (animated) {
      getTrimPathState().animateState |= 1L;
      layerRef.get().startAnimating(getEnd(), time, 1);
    } else {
      getTrimPathState().animateState &= ~1L;
      Layer.stopAnimating(layerRef.get(), this.end, 1);
      notifyChange();
        }
    ShapeGroup group = containerRef.get();
    group.setModified2(true);
    }

  public void setOffsetAnimated(boolean animated, double time) {
    if (animated) {
      getTrimPathState().animateState |= 4L;
      layerRef.get().startAnimating(getOffset(), time, 1);
    } else {
      getTrimPathState().animateState &= ~4L;
      Layer.stopAnimating(layerRef.get(), this.offset, 1);
    }
    ShapeGroup group = containerRef.get();
    layerRef.get().notifyShapeGroupChanged(group);
    group.setModified2(true);
    }

  /**
   * Same as the end variant but with bit 2, and the group is null-checked before it is flagged.
   */
  public void setStartAnimated(boolean animated, double time) {
        ShapeGroup group = containerRef.get();
    if (animated) {
      getTrimPathState().animateState |= 2L;
      layerRef.get().startAnimating(getStart(), time, 1);
    } else {
      getTrimPathState().animateState &= ~2L;
      Layer.stopAnimating(layerRef.get(), this.start, 1);
        }
        if (group != null) {
      group.setModified2(true);
        }
    }

  @Override
  public void copyInto(@NonNull Content content) {
    // The base class copies its own part first; the trim fields are then copied onto the target.
    super.copyInto(content);
    AlbumMediaFragment to = (AlbumMediaFragment) content;
    to.getTrimPathState().type = getType();
    // The copies are made against the target's layer, not this one's.
    to.start = (FloatAnimatable) this.start.copy(to.layerRef.get().a);
    to.end = (FloatAnimatable) this.end.copy(to.layerRef.get().a);
    to.offset = (FloatAnimatable) this.offset.copy(to.layerRef.get().a);
    // Copying the flag bits keeps the isStartAnimated, isEndAnimated and isOffsetAnimated answers
    // the same on the copy.
    to.getTrimPathState().animateState = getTrimPathState().animateState;
    // Registered after the copies are assigned, so the keys in the target state point at the
    // copies' states rather than this object's.
    to.getTrimPathState().addAnimatableState("start", to.start.getState());
    to.getTrimPathState().addAnimatableState("end", to.end.getState());
    to.getTrimPathState().addAnimatableState("offset", to.offset.getState());
    }

    @NonNull
  public ShapeTrimPathState getTrimPathState() {
    return (ShapeTrimPathState) state;
  }

  @NonNull
  @Override
  public ContentState createState() {
    return new ShapeTrimPathState();
  }

  @Override
  public boolean hasAnimation() {
    // Looks only at the animatables, not at animateState, so a set flag with static data returns
    // false here even though the matching isXAnimated returns true.
    if (!start.isStatic()) {
      return true;
    }
    if (!end.isStatic()) {
      return true;
    }
        return !offset.isStatic();
    }

    @Nullable
    @Override
    public animation.content3d.Content createContent(BaseLayer baseLayer) {
        return new TrimPathContent(baseLayer, this);
    }

  @NonNull
    public TrimPathType getType() {
    return getTrimPathState().type;
    }

  /**
   * Uses the bare constructor and fills every field through copyInto.
   */
  @Override
  public Content copy(ShapeLayer layer, ShapeGroup group) {
    AlbumMediaFragment item = new AlbumMediaFragment(layer, group);
    copyInto(item);
    return item;
  }

  public void setEnd(float end, double time) {
    setEnd(end, time, Interpolators.DEFAULT);
    }

  /**
   * If end counts as animated, a keyframe with the given interpolator is put at time; otherwise
   * the static value is set at time. Paths are invalidated, listeners keyed by the group get
   * onShapeChanged, and the layer is told the group changed.
   */
  public void setEnd(float end, double time, @NonNull InterpolatorItem interpolator) {
    if (isEndAnimated()) {
      layerRef.get().putKeyframe(this.end, end, time, interpolator, Layer.g0, 1);
    } else {
      layerRef.get().setValueAt(this.end, end, Layer.g0, time, 1);
    }
    notifyChange();
    ShapeGroup group = containerRef.get();
    layerRef.get().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
          listener -> listener.onShapeChanged(layerRef.get(), group, Layer.LayerChangedFrom.Other));
    layerRef.get().notifyShapeGroupChanged(group);
  }

  public void setOffset(float offset, double time) {
    setOffset(offset, time, Interpolators.DEFAULT);
    }

  public void setOffset(float offset, double time, @NonNull InterpolatorItem interpolator) {
    ShapeGroup group = containerRef.get();
    if (isOffsetAnimated()) {
      layerRef.get().putKeyframe(this.offset, offset, time, interpolator, Layer.g0, 1);
    } else {
      layerRef.get().setValueAt(this.offset, offset, Layer.g0, time, 1);
    }
    notifyChange();
    layerRef.get().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
          listener -> listener.onShapeChanged(layerRef.get(), group, Layer.LayerChangedFrom.Other));
    layerRef.get().notifyShapeGroupChanged(group);
    }

  public void setStart(float start, double time) {
    setStart(start, time, Interpolators.DEFAULT);
    }

  /**
   * Unlike setEnd and setOffset, the group is found through the layer's findShapeGroup instead of
   * containerRef, and the listener dispatch happens only when that lookup finds a group.
   */
  public void setStart(float start, double time, @NonNull InterpolatorItem interpolator) {
    if (isStartAnimated()) {
      layerRef.get().putKeyframe(this.start, start, time, interpolator, Layer.g0, 1);
    } else {
      layerRef.get().setValueAt(this.start, start, Layer.g0, time, 1);
    }
    notifyChange();
    ShapeGroup group = layerRef.get().findShapeGroup(this);
    if (group != null) {
      layerRef.get().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
          listener -> listener.onShapeChanged(layerRef.get(), group, Layer.LayerChangedFrom.Other));
    }
    layerRef.get().notifyShapeGroupChanged(group);
    }

  /**
   * Invalidates the owning group's paths so they are rebuilt with the new trim values; does
   * nothing once the group has been collected.
   */
  public void notifyChange() {
    ShapeGroup group = this.containerRef.get();
    if (group != null) {
      group.invalidatePaths();
    }
    }

  public float getEndValue() {
    // Reads the value of end at the layer's current time, whether it is keyframed or static.
    return layerRef.get().currentValue(this.end).floatValue();
    }

  public float getOffsetValue() {
    return layerRef.get().currentValue(this.offset).floatValue();
    }

  public float getStartValue() {
    return layerRef.get().currentValue(this.start).floatValue();
    }

    /**
     * Bit 1 of animateState marks end.
     */
    public boolean isEndAnimated() {
    return ((getTrimPathState().animateState & 1L) != 0) || !getEnd().isStatic();
  }

  @NonNull
    @Override
    public String toString() {
    // Produces text such as "Trim Path: {start: …, end: …, offset: …}" using each animatable's own
    // toString.
    return "Trim Path: {start: " + this.start + ", end: " + this.end + ", offset: " + this.offset + "}";
    }
}
