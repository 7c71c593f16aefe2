/*
 * Models a solid fill of a shape group: an animatable color and opacity, plus a fill-enabled flag
 * and a fill type, all backed by a ShapeFillState. Loading from a state rebuilds color and opacity
 * from their saved entries. When an entry is missing, white or 255 is used instead and registered
 * in the state. Color edits go through the layer, either as a keyframe or as a plain value
 * depending on isAnimated. Shape listeners for the group's first path and the layer are then
 * notified. Bit 1 of animateState, set by setAnimated, marks the color as animated, and the
 * rendered form is a SolidFillContent.
 */
package com.airbnb.lottie.model.content;

import android.graphics.Color;
import android.graphics.Path;

import androidx.annotation.Nullable;

import app.animation.animatable.IntegerAnimatable;
import app.animation.animatable.OpacityAnimatable;
import app.util2.AppLogger;

import animation.content3d.SolidFillContent;

import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.ContentState;
import com.airbnb.lottie.persist.InterpolatorItem;
import com.airbnb.lottie.persist.ShapeFillState;

import java.lang.ref.WeakReference;

import interpolation.Interpolators;

public class ShapeFill extends ShapeContent {
  public WeakReference<ShapeGroup> group;
  @Nullable
  public IntegerAnimatable color;
  @Nullable
  public OpacityAnimatable opacity;

  /**
   * Leaves color and opacity null. copy() uses this form, and copyInto assigns them.
   */
  public ShapeFill(ShapeLayer layer, ShapeGroup group) {
    super(layer);
    this.group = new WeakReference(group);
  }

  public ShapeFill(Layer layer, ShapeGroup group, ShapeFillState fillState) {
    super((ShapeLayer) layer, fillState);
    this.group = new WeakReference(group);
    // Each property is looked up under the same key that the other constructor and copyInto
    // register it with.
    AnimatableState animatableState = fillState.findAnimatableState("color");
    // color 3d 属性
    if (animatableState != null) {
      this.color = new IntegerAnimatable(layer.a, animatableState);
    } else {
      // A missing color state falls back to a static white, registered in fillState.
      AppLogger.error("ShapeFill", "failed to find color saved sate");
      this.color = new IntegerAnimatable(layer.a, Color.WHITE);
      fillState.addAnimatableState("color", this.color.getState());
    }
    // opacity 3d 属性
    animatableState = fillState.findAnimatableState("opacity");
    if (animatableState != null) {
      this.opacity = new OpacityAnimatable(layer.a, animatableState);
    } else {
      // A missing opacity state falls back to a static 255, also registered.
      this.opacity = new OpacityAnimatable(layer.a, (int) 255);
      fillState.addAnimatableState("opacity", this.opacity.getState());
    }

  }

  @Override
  public void copyInto(Content content) {
    super.copyInto(content);
    ShapeFill fill = (ShapeFill) content;
    // Fill settings are copied straight into the copy's state. Color and opacity are copied
    // against the copy's layer and registered under their keys.
    fill.getState2().fillEnabled = getState2().fillEnabled;
    fill.getState2().fillType = getState2().fillType;
    fill.color = (IntegerAnimatable) color.copy(fill.layerRef.get().a);
    fill.getState2().addAnimatableState("color", fill.color.getState());
    // Opacity is nullable. A fill built without it gives a copy with no opacity and no "opacity"
    // entry.
    if (opacity  != null) {
      fill.opacity = (OpacityAnimatable) opacity.copy(fill.layerRef.get().a);
      fill.getState2().addAnimatableState("opacity", fill.opacity.getState());
    }
    fill.getState2().animateState = getState2().animateState;
  }

  @Override
  public ContentState createState() {
    return new ShapeFillState();
  }

  /**
   * color must be non-null here, because its state is registered at once. opacity may be null, and
   * is then left out of the state.
   */
  public ShapeFill(Layer layer, ShapeGroup group, boolean fillEnabled, Path.FillType fillType, @Nullable IntegerAnimatable color, @Nullable OpacityAnimatable opacity) {
    super((ShapeLayer) layer);
    this.group = new WeakReference(group);
    getState2().fillEnabled = fillEnabled;
    getState2().fillType = fillType;
    this.color = color;
    this.opacity = opacity;
    getState2().addAnimatableState("color", color.getState());
    if (opacity  != null) {
      getState2().addAnimatableState("opacity", opacity.getState());
    }
  }

  @Override
  public boolean hasAnimation() {
    // A color that is not static is enough. Opacity counts only when it is present and not static.
    if (!color.isStatic()) {
      return true;
    }
    return opacity != null && !opacity.isStatic();
  }

  @Override
  public animation.content3d.Content createContent(BaseLayer layer) {
    return new SolidFillContent(layer, this);
  }


  /**
   * Uses the default interpolator; see updateColorAt.
   */
  public void setColorAt(int color, double frame) {
    updateColorAt(color, frame, Interpolators.DEFAULT_INTERPOLATOR);
  }

  public void updateColorAt(int newColor, double frame, InterpolatorItem interpolatorItem) {
    // An animated fill gets a keyframe at the frame with the given interpolator. A static fill has
    // its value set at that frame.
    if (isAnimated()) {
      getLayer().putKeyframe(color, newColor, frame, interpolatorItem, Layer.g0, 1);
    } else {
      getLayer().setValueAt(color, newColor, Layer.g0, frame, 1);
    }
    // Listeners are dispatched under a key built from the group's first path and told the change
    // came from Other. The layer then gets notifyShapeGroupVisible for the group.
    ShapeFill self = this;
    getLayer().shapeListeners.dispatch(
            Layer.dispatchKey(group.get().getFirstPath(), "onShapeChanged"),
            listener -> {
              listener.onShapeChanged(self.getLayer(), self.group.get().getFirstPath(), Layer.LayerChangedFrom.Other);
            });
    layerRef.get().notifyShapeGroupVisible(group.get());
  }

  ///////////////////////////////////////////////////
  /////////////////////Get/Set////////////////////////
  //////////////////////////////////////////////////
  @Nullable
  public IntegerAnimatable getColor() {
    return color;
  }

  public Path.FillType getFillType() {
    return getState2().fillType;
  }

  @Override
  public Content copy(ShapeLayer layer, ShapeGroup group) {
    ShapeFill fill = new ShapeFill(layer, group);
    copyInto(fill);
    return fill;
  }

  @Nullable
  public OpacityAnimatable getOpacity() {
    return opacity;
  }

  public ShapeFillState getState2() {
    // The cast holds because createState makes a ShapeFillState.
    return (ShapeFillState) state;
  }

  public boolean isAnimated() {
    // True when bit 1 is set or the color is not static. Opacity does not count here, unlike in
    // hasAnimation.
    return (getState2().animateState & 1L) != 0 || !color.isStatic();
  }

  /**
   * Only the color is started or stopped on the layer; opacity is left as it is.
   */
  public void setAnimated(boolean animate, double frame) {
    if (animate) {
      getState2().animateState |= 1L;
      getLayer().startAnimating(color, frame, 1);
    } else {
      getState2().animateState &= ~1L;
      Layer.stopAnimating(getLayer(), color, 1);
    }
    group.get().setModified2(true);
    layerRef.get().notifyShapeGroupVisible(group.get());
  }

  @Override
  public String toString() {
    return "ShapeFill{" +
            "color=" + color +
            ", fillEnabled=" + getState2().fillEnabled +
            '}';
  }
}
