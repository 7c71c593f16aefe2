package com.airbnb.lottie.value;

import android.graphics.PointF;

import androidx.annotation.Nullable;

import com.airbnb.lottie.persist.InterpolatorItem;
import com.airbnb.lottie.persist.KeyframeState;

import app.animation.animatable.AnimatableValue;
import app.lottie.LayerInfo;

/**
 * One keyframe of an animatable value: its persisted KeyframeState (start time, start value,
 * interpolator, motion path control points) with the links to its neighbours. The segment from
 * this keyframe to the next one is eased by the interpolator (linear without one); without a
 * next keyframe, the value holds. Times are the owning layer's keyframe times in ms.
 */
public class Keyframe<T> {

  protected KeyframeState<T> state;
  /** Interpolator of the segment that starts here; null runs it linearly. */
  @Nullable
  public InterpolatorItem interpolator;
  /** Value the keyframe belongs to. */
  public AnimatableValue animatableValue;
  /** Timing of the layer that owns the value. */
  public LayerInfo provider;
  @Nullable
  public Keyframe<T> nextKeyframe;
  @Nullable
  public Keyframe<T> prevKeyframe;

  public Keyframe(LayerInfo provider, AnimatableValue animatableValue, @Nullable T startValue,
      @Nullable InterpolatorItem interpolator, double startTime) {
    this.provider = provider;
    this.animatableValue = animatableValue;
    this.state = createKeyframeState();
    this.state.startValue = startValue;
    this.state.fStartTime = startTime;
    this.interpolator = interpolator;
    this.state.setInterpolator(interpolator);
  }

  /** A keyframe around a saved state. */
  public Keyframe(LayerInfo provider, AnimatableValue animatableValue, KeyframeState<T> state) {
    this.provider = provider;
    this.animatableValue = animatableValue;
    this.state = state;
    this.interpolator = state.getInterpolator();
  }

  /** A single holding keyframe at time 0. */
  public Keyframe(LayerInfo provider, AnimatableValue animatableValue, @Nullable T value) {
    this(provider, animatableValue, value, null, 0);
  }

  /** The state a new keyframe of this kind saves into. */
  public KeyframeState createKeyframeState() {
    return new KeyframeState<T>();
  }

  /**
   * Brings a saved state to the current format: times saved as long move to the double field. The
   * same object is returned when it could be migrated in place.
   */
  public static <V> KeyframeState<V> migrateKeyframeState(KeyframeState<V> input) {
    if (input == null) {
      return null;
    }
    input.migrateFromLongTimeToDouble();
    return input;
  }

  /** A copy for another layer, with its own state and copied control points. */
  public Keyframe<T> clone(LayerInfo newProvider) {
    Keyframe<T> copy = new Keyframe<>(newProvider, null, getStartValue(), interpolator, getStartTime());
    if (state.getPathCp1() != null) {
      copy.state.setPathCp1(new PointF(state.getPathCp1().x, state.getPathCp1().y));
    }
    if (state.getPathCp2() != null) {
      copy.state.setPathCp2(new PointF(state.getPathCp2().x, state.getPathCp2().y));
    }
    return copy;
  }

  public KeyframeState<T> getState() {
    return state;
  }

  public LayerInfo getProvider() {
    return provider;
  }

  public AnimatableValue getOwner() {
    return animatableValue;
  }

  public void setOwner(AnimatableValue owner) {
    this.animatableValue = owner;
  }

  public double getStartTime() {
    return state.getStartTime();
  }

  public void setStartTime(double time) {
    state.setStartTimef(time);
  }

  /** Start of the next keyframe; the keyframe's own start for the last one. */
  public double getEndTime() {
    if (nextKeyframe != null) {
      return nextKeyframe.getStartTime();
    }
    return getStartTime();
  }

  public T getStartValue() {
    return state.getStartValue();
  }

  public void setStartValue(@Nullable T value) {
    state.setStartValue(value);
  }

  /** The value the segment eases to: the next keyframe's start, or this keyframe's own. */
  public T getEndValue() {
    if (nextKeyframe != null) {
      return nextKeyframe.getStartValue();
    }
    return getStartValue();
  }

  /** Replaces the keyframe's value. */
  public void setValue(T value) {
    state.setStartValue(value);
  }

  /**
   * The segment's easing. A keyframe that was a static value before the property became animated
   * has none: its segment runs linearly (Interpolators.DEFAULT).
   */
  public InterpolatorItem getInterpolator() {
    return interpolator != null ? interpolator : interpolation.Interpolators.DEFAULT;
  }

  public void setInterpolator(@Nullable InterpolatorItem interpolator) {
    this.interpolator = interpolator;
    state.setInterpolator(interpolator);
  }

  @Nullable
  public Keyframe<T> getNextKeyframe() {
    return nextKeyframe;
  }

  public void setNextKeyframe(@Nullable Keyframe<T> next) {
    this.nextKeyframe = next;
  }

  @Nullable
  public Keyframe<T> getPrevKeyframe() {
    return prevKeyframe;
  }

  public void setPrevKeyframe(@Nullable Keyframe<T> prev) {
    this.prevKeyframe = prev;
  }

  public PointF getPathCp1() {
    return state.getPathCp1();
  }

  public PointF getPathCp2() {
    return state.getPathCp2();
  }

  /** The value holds: no next keyframe, so the segment has no timeline. */
  public boolean isStatic() {
    return nextKeyframe == null;
  }

  /** Progress of the owning layer's composition at which the keyframe starts. */
  public float getStartProgress() {
    return provider != null ? provider.getValueAt(getStartTime()) : 0f;
  }

  /** Progress at which the segment ends; 1 for the last keyframe. */
  public float getEndProgress() {
    if (nextKeyframe == null) {
      return 1f;
    }
    return nextKeyframe.getStartProgress();
  }

  /** The progress lies in [start, end) of the segment. */
  public boolean containsProgress(float progress) {
    return progress >= getStartProgress() && progress < getEndProgress();
  }

  /** The value changed: the owner saves it and the owning layer redraws. */
  public void OnValueChanged() {
    state.setModified(true);
    if (animatableValue != null) {
      animatableValue.setModified(true);
    }
    if (provider != null) {
      provider.markDirty();
    }
  }

  @Override
  public String toString() {
    return "Keyframe{t=" + getStartTime() + ", value=" + getStartValue() + ", interpolator=" + interpolator + '}';
  }
}
