/*
 * Models a gradient fill as four animated values (color, opacity, start point, end point) plus a
 * gradient type and fill type, all kept in a GradientFillState with a bitmask of animated flags.
 * Each setter puts a keyframe when its value counts as animated and sets a static value otherwise,
 * then invalidates the owning group's paths, dispatches onShapeChanged and tells the layer about
 * the group's visibility. The start and end setters also register the fill with the layer and ask
 * the group to update its gradient. The animated toggles set or clear the flag bits and start or
 * stop animation on the layer.
 */
package com.airbnb.lottie.model.content;

import android.graphics.Path;
import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.animation.animatable.GradientColorAnimatable;
import app.animation.animatable.OpacityAnimatable;
import app.animation.animatable.PointFAnimatable;

import app.geometry.MiscUtils;

import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.ContentState;
import com.airbnb.lottie.persist.GradientFillState;
import com.airbnb.lottie.persist.GradientType;
import com.airbnb.lottie.persist.InterpolatorItem;

import java.lang.ref.WeakReference;

import interpolation.Interpolators;

public class GradientFillContent extends ShapeContent {

  /**
   * Start and end are the gradient's two control points, registered in the state under the keys
   * start and end.
   */
  public PointFAnimatable end;
  public PointFAnimatable start;

  public GradientColorAnimatable color;
  public OpacityAnimatable opacity;
  public WeakReference<ShapeGroup> containerRef;
  /**
   * Kept only on this object, not in the state; copyInto does not carry it over.
   */
  public boolean hidden;

  /**
   * Leaves every animatable null; copy relies on copyInto to fill them.
   */
  public GradientFillContent(@NonNull Layer layer, @NonNull ShapeGroup group) {
    super((ShapeLayer) layer);
    containerRef = new WeakReference<>(group);
  }

  /**
   * Opacity may be null, and only then is no opacity key registered in the state.
   */
  public GradientFillContent(@NonNull Layer layer, @NonNull ShapeGroup group, @NonNull GradientType gradientType, @NonNull Path.FillType fillType, @NonNull GradientColorAnimatable color, @Nullable OpacityAnimatable opacity, @NonNull PointFAnimatable point, @NonNull PointFAnimatable entityId) {
    super((ShapeLayer) layer);
    containerRef = new WeakReference<>(group);
    getState().gradientType = gradientType;
    getState().fillType = fillType;
    this.color = color;
    this.opacity = opacity;
    this.start = point;
    this.end = entityId;
    getState().addAnimatableState("color", this.color.getState());
    if (this.opacity != null) {
      getState().addAnimatableState("opacity", this.opacity.getState());
    }
    getState().addAnimatableState("start", this.start.getState());
    getState().addAnimatableState("end", this.end.getState());
  }

  @NonNull
  public Path.FillType getFillType() {
    return getState().fillType;
  }

  public PointFAnimatable getEnd() {
    return end;
  }

  @NonNull
  public GradientType getGradientType() {
    return getState().gradientType;
  }

  public PointFAnimatable getStart() {
    return start;
  }

  public GradientColorAnimatable getColor() {
    return color;
  }

  public OpacityAnimatable getOpacity() {
    return opacity;
  }

  public void setEnd(PointF value, double time) {
    setEnd(value, time, Interpolators.DEFAULT);
  }

  /**
   * In both branches the same steps follow the write: invalidate paths, register this fill with
   * the layer and dispatch onShapeChanged. After the branch the group updates its gradient and the
   * layer is notified.
   */
  public void setEnd(PointF value, double time, @NonNull InterpolatorItem interpolator) {
    ShapeGroup group = containerRef.get();
    if (isEndAnimated()) {
      layerRef.get().putKeyframe(this.end, value, time, interpolator, Layer.g0, 1);
      if (group != null) {
        group.invalidatePaths();
      }
      layerRef.get().registerGradientFill(this);
      // The group is null-checked before it is invalidated or updated.
      layerRef.get().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
          listener -> listener.onShapeChanged(layerRef.get(), group, Layer.LayerChangedFrom.Other));
    } else {
      layerRef.get().setValueAt(this.end, value, Layer.g0, time, 1);
      if (group != null) {
        group.invalidatePaths();
      }
      layerRef.get().registerGradientFill(this);
      layerRef.get().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
          listener -> listener.onShapeChanged(layerRef.get(), group, Layer.LayerChangedFrom.Other));
      }
    // Runs after the new point is written, so the group's gradient is rebuilt from the updated
    // end.
    if (group != null) {
      group.updateGradient(this);
    }
    layerRef.get().notifyShapeGroupVisible(group);
  }

  public void setColor(GradientColor color, double time) {
    setColor(color, time, Interpolators.DEFAULT);
  }

  /**
   * A null color writes nothing; it only asks the layer to update this content and returns early,
   * skipping the visibility notice.
   */
  public void setColor(GradientColor value, double time, @NonNull InterpolatorItem interpolator) {
    if (value == null) {
      layerRef.get().updateShapeContent(this);
      return;
    }
    ShapeGroup group = containerRef.get();
    if (isColorAnimated()) {
      layerRef.get().putKeyframe(this.color, value, time, interpolator, Layer.g0, 1);
      if (group != null) {
        group.invalidatePaths();
      }
      layerRef.get().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
          listener -> listener.onShapeChanged(layerRef.get(), group, Layer.LayerChangedFrom.Other));
    } else {
      layerRef.get().setValueAt(this.color, value, Layer.g0, time, 1);
      if (group != null) {
        group.invalidatePaths();
      }
      layerRef.get().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
          listener -> listener.onShapeChanged(layerRef.get(), group, Layer.LayerChangedFrom.Other));
      }
    layerRef.get().notifyShapeGroupVisible(group);
  }

  public void setOpacity(int alpha, double time) {
    setOpacity(alpha, time, Interpolators.DEFAULT);
  }

  // the alpha (0..255) is stored as a percentage
  public void setOpacity(int value, double time, @NonNull InterpolatorItem interpolator) {
    ShapeGroup group = containerRef.get();
    if (isOpacityAnimated()) {
      // Integer arithmetic: an alpha of 255 stores 100 and 128 stores 50, since 12800 / 255
      // truncates to 50.
      layerRef.get().putKeyframe(this.opacity, (value * 100) / 255, time, interpolator, Layer.g0, 1);
      if (group != null) {
        group.invalidatePaths();
      }
      layerRef.get().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
          listener -> listener.onShapeChanged(layerRef.get(), group, Layer.LayerChangedFrom.Other));
      layerRef.get().notifyShapeGroupVisible(group);
      return;
    }
    // Same conversion as the keyframe branch, written as a static value at time.
    layerRef.get().setValueAt(this.opacity, (value * 100) / 255, Layer.g0, time, 1);
    if (group != null) {
      group.invalidatePaths();
    }
    layerRef.get().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
          listener -> listener.onShapeChanged(layerRef.get(), group, Layer.LayerChangedFrom.Other));
    layerRef.get().notifyShapeGroupVisible(group);
  }

  public void setStart(PointF start, double time) {
    setStart(start, time, Interpolators.DEFAULT);
  }

  /**
   * Mirrors setEnd: write, invalidate, register, dispatch, then updateGradient and the visibility
   * notice.
   */
  public void setStart(PointF value, double time, @NonNull InterpolatorItem interpolator) {
    ShapeGroup group = containerRef.get();
    if (isStartAnimated()) {
      layerRef.get().putKeyframe(this.start, value, time, interpolator, Layer.g0, 1);
      if (group != null) {
        group.invalidatePaths();
      }
      layerRef.get().registerGradientFill(this);
      layerRef.get().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
          listener -> listener.onShapeChanged(layerRef.get(), group, Layer.LayerChangedFrom.Other));
    } else {
      layerRef.get().setValueAt(this.start, value, Layer.g0, time, 1);
      if (group != null) {
        group.invalidatePaths();
      }
      layerRef.get().registerGradientFill(this);
      layerRef.get().shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
          listener -> listener.onShapeChanged(layerRef.get(), group, Layer.LayerChangedFrom.Other));
      }
    if (group != null) {
      group.updateGradient(this);
    }
    layerRef.get().notifyShapeGroupVisible(group);
    }

  public GradientColor getColorValue() {
    // Wraps the layer's current color value in a new GradientColor on every call.
    return new GradientColor(layerRef.get().currentValue(this.color));
  }

  public int getAlpha() {
    if (opacity != null) {
      // Turns the stored percentage back into alpha: 50 gives 50 / 100 * 255 = 127.5, truncated to
      // 127, and values above 100 are clamped to 255. Without an opacity the fill is fully opaque
      // at 255.
      return MiscUtils.clamp((int) (layerRef.get().currentValue(this.opacity).intValue() / 100.0f * 255), 0, 255);
      }
    return 255;
    }

  public PointF getEndPoint() {
    return layerRef.get().currentValue(this.end);
  }

  public PointF getStartPoint() {
    return layerRef.get().currentValue(this.start);
  }

    public GradientFillState getState() {
    return (GradientFillState) state;
    }

  public boolean isEndAnimated() {
    // Flag bits in animateState: 1 color, 2 opacity, 4 start, 8 end; a set bit or a non-static
    // animatable makes the value count as animated.
    if ((getState().animateState & 8L) != 0)
      return true;
    return getEnd() != null && !getEnd().isStatic();
  }

    public boolean isColorAnimated() {
    if ((getState().animateState & 1L) != 0)
      return true;
    return getColor() != null && !getColor().isStatic();
    }

    public boolean isOpacityAnimated() {
    if ((getState().animateState & 2L) != 0) {
      return true;
    }
    // A missing opacity with its bit clear counts as not animated.
    return getOpacity() != null && !getOpacity().isStatic();
  }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isStartAnimated() {
    if ((getState().animateState & 4L) != 0)
      return true;
    return getStart() != null && !getStart().isStatic();
  }

    /**
     * Sets or clears bit 1 and starts or stops animating color at time, then invalidates paths,
     * flags the group as modified and sends the visibility notice.
     */
    public void setColorAnimated(boolean animated, double time) {
    if (animated) {
      getState().animateState |= 1L;
      layerRef.get().startAnimating(getColor(), time, 1);
    } else {
      getState().animateState &= ~1L;
      Layer.stopAnimating(layerRef.get(), this.color, 1);
    }
    ShapeGroup group = containerRef.get();
    if (group != null) {
      group.invalidatePaths();
      group.setModified2(true);
    }
    layerRef.get().notifyShapeGroupVisible(group);
  }

  /**
   * Unlike the color, opacity and start toggles, this one does not flag the group as modified.
   */
  public void setEndAnimated(boolean animated, double time) {
    if (animated) {
      getState().animateState |= 8L;
      layerRef.get().startAnimating(getEnd(), time, 1);
    } else {
      getState().animateState &= ~8L;
      Layer.stopAnimating(layerRef.get(), this.end, 1);
      }
    ShapeGroup group = containerRef.get();
    if (group != null) {
      group.invalidatePaths();
    }
    layerRef.get().notifyShapeGroupVisible(group);
      }

  public void setOpacityAnimated(boolean animated, double time) {
    if (animated) {
      getState().animateState |= 2L;
      getLayer().startAnimating(getOpacity(), time, 1);
    } else {
      getState().animateState &= ~2L;
      Layer.stopAnimating(getLayer(), this.opacity, 1);
      }
    ShapeGroup group = containerRef.get();
    if (group != null) {
      group.invalidatePaths();
      group.setModified2(true);
      }
    layerRef.get().notifyShapeGroupVisible(group);
    }

  public void setHidden(boolean hidden) {
    // Acts only when the value actually changes, so repeated calls with the same value neither
    // invalidate paths nor notify the layer.
    if (hidden != this.hidden) {
      this.hidden = hidden;
      ShapeGroup group = containerRef.get();
      if (group != null) {
        group.invalidatePaths();
      }
      layerRef.get().notifyShapeGroupVisible(group);
    }
  }

  public void setStartAnimated(boolean animated, double time) {
    if (animated) {
      getState().animateState |= 4L;
      layerRef.get().startAnimating(getStart(), time, 1);
    } else {
      getState().animateState &= ~4L;
      Layer.stopAnimating(layerRef.get(), this.start, 1);
      }
    ShapeGroup group = containerRef.get();
    if (group != null) {
      group.invalidatePaths();
      group.setModified2(true);
      }
    layerRef.get().notifyShapeGroupVisible(group);
    }

    @Override
  public void copyInto(@NonNull Content content) {
    // The base part is copied first, then types, animatables copied against the target's layer,
    // the flag bits, and finally the state registrations pointing at the copies.
    super.copyInto(content);
    GradientFillContent to = (GradientFillContent) content;
    to.getState().gradientType = getState().gradientType;
    to.getState().fillType = getState().fillType;
    to.color = (GradientColorAnimatable) this.color.copy(to.getLayer().a);
    // Without a source opacity, the target's opacity is left as it was.
    if (this.opacity != null) {
      to.opacity = (OpacityAnimatable) this.opacity.copy(to.getLayer().a);
      }
    to.start = (PointFAnimatable) this.start.copy(to.getLayer().a);
    to.end = (PointFAnimatable) this.end.copy(to.getLayer().a);
    to.getState().animateState = getState().animateState;
    to.getState().addAnimatableState("color", to.color.getState());
    // Registration follows assignment so the keys in the target state reference the copied
    // animatables' states.
    if (to.opacity != null) {
      to.getState().addAnimatableState("opacity", to.opacity.getState());
      }
    to.getState().addAnimatableState("start", to.start.getState());
    to.getState().addAnimatableState("end", to.end.getState());
    }

  @NonNull
  @Override
  public ContentState createState() {
    return new GradientFillState();
  }

    @Override
    public boolean hasAnimation() {
      // Returns true as soon as any non-null animatable is not static, checking color, opacity,
      // start and end in that order; the flag bits are not consulted.
      if (this.color == null || this.color.isStatic()) {
        if (this.opacity == null || this.opacity.isStatic()) {
          if (this.start == null || this.start.isStatic()) {
            return (this.end == null || this.end.isStatic()) ? false : true;
          }
          return true;
          }
        return true;
        }
      return true;
    }

    @Nullable
    @Override
    public animation.content3d.Content createContent(BaseLayer baseLayer) {
        return new animation.content3d.GradientFillContent(baseLayer, this);
    }

  @Override
  public Content copy(ShapeLayer layer, ShapeGroup group) {
    // Builds a bare instance on the given layer and group, then fills it through copyInto.
    GradientFillContent item = new GradientFillContent(layer, group);
    copyInto(item);
    return item;
  }

  /**
   * Restores from a saved state, creating and registering a default for any missing key: a
   * two-entry color with a null first argument, opacity 255, start at (0, 0) and end at (1, 1).
   */
  public GradientFillContent(@NonNull ShapeLayer layer, @NonNull ShapeGroup group, @NonNull GradientFillState gradientFillState) {
    super(layer, gradientFillState);
    containerRef = new WeakReference<>(group);
    AnimatableState animatableState = gradientFillState.findAnimatableState("color");
    if (animatableState != null) {
      this.color = new GradientColorAnimatable(layer.a, animatableState);
    } else {
      this.color = new GradientColorAnimatable(layer.a, new GradientColor(null, new int[2]));
      gradientFillState.addAnimatableState("color", this.color.getState());
    }
    AnimatableState animatableState2 = gradientFillState.findAnimatableState("opacity");
    if (animatableState2 != null) {
      this.opacity = new OpacityAnimatable(layer.a, animatableState2);
    } else {
      // This default is kept as is, not passed through the alpha-to-percentage conversion that
      // setOpacity applies.
      this.opacity = new OpacityAnimatable(layer.a, 255);
      gradientFillState.addAnimatableState("opacity", this.opacity.getState());
    }
    AnimatableState animatableState3 = gradientFillState.findAnimatableState("start");
    if (animatableState3 != null) {
      this.start = new PointFAnimatable(layer.a, animatableState3);
    } else {
      this.start = new PointFAnimatable(layer.a, new PointF());
      gradientFillState.addAnimatableState("start", this.start.getState());
    }
    AnimatableState animatableState4 = gradientFillState.findAnimatableState("end");
    if (animatableState4 != null) {
      this.end = new PointFAnimatable(layer.a, animatableState4);
    } else {
      this.end = new PointFAnimatable(layer.a, new PointF(1.0f, 1.0f));
      gradientFillState.addAnimatableState("end", this.end.getState());
    }
  }
}
