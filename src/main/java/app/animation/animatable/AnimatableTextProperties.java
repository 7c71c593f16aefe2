/*
 * Holds the animatable styling of one text range on a TextLayer (fill and stroke color, stroke
 * width, tracking, vertical space, opacity, transform, gradient and shader path) and mirrors it
 * into a TextPropertiesState that persists it. Each create method builds its animatable once,
 * registers its state under a fixed key and, when layer.Fb(this) yields a TextAnimator, puts a
 * keyframe animation into a matching slot of that animator; ensureRangeAnimation fills any
 * still-empty slots in one pass. The set...Animated methods flip bits in textState.animateState,
 * and each is...Animated method combines its bit with the animatable's own isStatic check. The
 * resolve methods read current values back out of the animator slots into TextValue cache keys,
 * each choosing a different subset of fields.
 */
package app.animation.animatable;

import android.graphics.Color;
import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.anim.RangeSelectorProperties;
import app.anim.TextAnimator;
import app.anim.TextRangeSelector;
import app.render.CacheKey2;
import app.util2.AppLogger;
import animation.keyframe.WorldCoordinates;
import com.airbnb.lottie.animation.keyframe.IntegerKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.IntKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ShaderKeyframeAnimation;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.persist.TextPropertiesState;

import java.util.Objects;

public class AnimatableTextProperties {
  /**
   * Range selector given to or built by the constructor; both non-restoring constructors save its
   * state into textState, and its start, end and offset animatables back range bits 1, 2 and 4.
   */
  @NonNull
  public final TextRangeSelector baseProperties;
  @Nullable
  public IntegerAnimatable fillColor;
  @Nullable
  public IntegerAnimatable strokeColor;
  @Nullable
  public FloatAnimatable strokeWidth;
  @Nullable
  public OpacityAnimatable opacity;
  /**
   * Stays null until ensureTransform runs or a restored state holds transform animatables, so the
   * transform-based is...Animated checks test it for null first.
   */
  public TransformAnimatable transform;

  public TextGradientValue gradient;
  public  PointFAnimatable verticalSpace;
  @Nullable
  public FloatAnimatable tracking;

  public TextLayer layer;
  /**
   * Persisted state holding the keyed animatable states and the animateState bit mask; every
   * set...Animated method calls setModified(true) after changing the mask.
   */
  public TextPropertiesState textState;

  /**
   * Only the (TextLayer, TextRangeSelector, boolean) constructor and setRangeEnabled set this; the
   * int and state constructors leave it false.
   */
  public boolean rangeEnabled = false;
  /**
   * Built by createPath but never registered in textState, and hasAnimations treats any non-null
   * path as animated.
   */
  public ShaderAnimatable path;
  /**
   * Built lazily by ensureRangeAnimation and kept afterwards; copyForLayer does not carry it over,
   * so a copy builds its own on first use.
   */
  public TextAnimator rangeAnimation;


  /**
   * Cache key holding the resolved values of the text properties.
   */
  public static class TextValue extends CacheKey2 {
    /**
     * Id of the owning textState; equals requires equal ids, so keys from different text
     * properties never match even when every resolved value does.
     */
    public final long id;
    public final CacheKey2 text;
    public final Integer fillColor;
    public final Integer strokeColor;
    public final Float strokeWidth;
    public final Float tracking;
    /**
     * Holds the vertical-space value in the keys that include it; the narrower resolve methods
     * leave it null.
     */
    public final PointF offset;
    public final Integer opacity;


    public final CacheKey2 gradient;
    public final boolean rangeEnabled;
    public final CacheKey2 transform;

    public TextValue(long id, CacheKey2 text, Integer fillColor, Integer strokeColor, Float strokeWidth, Float tracking, PointF offset, Integer opacity, CacheKey2 gradient, boolean rangeEnabled, CacheKey2 transform) {
      this.id = id;
      this.text = text;
      this.fillColor = fillColor;
      this.strokeColor = strokeColor;
      this.strokeWidth = strokeWidth;
      this.tracking = tracking;
      this.offset = offset;
      this.opacity = opacity;
      this.gradient = gradient;
      this.rangeEnabled = rangeEnabled;
      this.transform = transform;
    }

    /**
     * Compares every field, rangeEnabled included, with Objects.equals, so a null slot left by a
     * narrower resolve method matches only another null; hashCode hashes the same fields so equal
     * keys hash alike.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      TextValue textValue = (TextValue) o;
      return id == textValue.id && rangeEnabled == textValue.rangeEnabled && Objects.equals(text, textValue.text) && Objects.equals(fillColor, textValue.fillColor) && Objects.equals(strokeColor, textValue.strokeColor) && Objects.equals(strokeWidth, textValue.strokeWidth) && Objects.equals(tracking, textValue.tracking) && Objects.equals(offset, textValue.offset) && Objects.equals(opacity, textValue.opacity) && Objects.equals(gradient, textValue.gradient) && Objects.equals(transform, textValue.transform);
    }

    @Override
    public int hashCode() {
      return Objects.hash(id, text, fillColor, strokeColor, strokeWidth, tracking, offset, opacity, gradient, rangeEnabled, transform);
    }
  }




  /**
   * Saves the given selector's state into a new textState; no animatables exist yet, so each
   * property stays null until its create method runs.
   */
  public AnimatableTextProperties(TextLayer layer, TextRangeSelector range, boolean rangeEnabled) {
    this.layer = layer;
    this.rangeEnabled = rangeEnabled;
    this.textState = new TextPropertiesState();
    this.baseProperties = range;
    this.baseProperties.saveState(this.textState);
  }




  public FloatAnimatable getTracking() {
    return this.tracking;
  }

  public TransformAnimatable getTransform() {
    return this.transform;
  }


  public PointFAnimatable getVerticalSpace() {
    return this.verticalSpace;
  }


  /**
   * True when the range selector has animated values, any present animatable is non-static, or the
   * gradient reports animation; a non-null path counts without any keyframe check.
   */
  public boolean hasAnimations() {
    return this.baseProperties != null && this.baseProperties.hasAnimatedValues() || this.fillColor != null && !this.fillColor.isStatic() || this.strokeColor != null && !this.strokeColor.isStatic() || this.strokeWidth != null && !this.strokeWidth.isStatic() || this.tracking != null && !this.tracking.isStatic() || this.verticalSpace != null && !this.verticalSpace.isStatic() || this.transform != null && this.transform.isStatic2() || this.opacity != null && !this.opacity.isStatic() || this.path != null || this.gradient != null && this.gradient.hasAnimation();
  }

  /**
   * Each is...Animated check is true when its user-set bit in animateState is on or the animatable
   * exists and is not static; here bit 16384 pairs with the transform's anchor, so with no
   * transform or anchor the bit alone decides.
   */
  public boolean isAnchorAnimated() {
    return (this.textState.animateState & 16384) != 0 || this.getTransform() != null && this.getTransform().anchor != null && !this.getTransform().anchor.isStatic();
  }

  /**
   * Bits in use besides those listed in isRotationAnimated: 1 range start, 2 range end, 4 range
   * offset, 8 fill color, 16 stroke color, 32 stroke width, 64 tracking, 128 vertical space, 1024
   * scale, 4096 opacity, 16384 anchor, and 32768, 65536, 131072 for gradient color, start and end;
   * each is set or cleared by its matching set method.
   */
  public boolean isFillColorAnimated() {
    return (this.textState.animateState & 8) != 0 || this.fillColor != null && !this.fillColor.isStatic();
  }

  public boolean isRangeEndAnimated() {
    // baseProperties is final and assigned in every constructor, so only its rangeEnd is
    // null-checked.
    return (this.textState.animateState & 2) != 0 || this.baseProperties.rangeEnd != null && !this.baseProperties.rangeEnd.isStatic();
  }

  public boolean isGradientColorAnimated() {
    // Reads gradient.colorValue without a null check once gradient exists, relying on
    // TextGradientValue to have it set.
    return (this.textState.animateState & 32768) != 0 || this.gradient != null && !this.gradient.colorValue.isStatic();
  }

  public boolean isGradientEndAnimated() {
    return (this.textState.animateState & 131072) != 0 || this.gradient != null && !this.gradient.endValue.isStatic();
  }

  public boolean isGradientStartAnimated() {
    return (this.textState.animateState & 65536) != 0 || this.gradient != null && !this.gradient.startValue.isStatic();
  }

  public boolean isRangeOffsetAnimated() {
    return (this.textState.animateState & 4) != 0 || this.baseProperties.added != null && !this.baseProperties.added.isStatic();
  }


  public boolean isOpacityAnimated() {
    return (this.textState.animateState & 4096) != 0 || this.opacity != null && !this.opacity.isStatic();
  }


  public boolean isRotationAnimated() {
    // The bits map as follows: 2048 (set by setRotationAnimated) with transform rotation; 8192 (set
    // by setSkewAnimated) with skew; 512 (set by setPositionAnimated) with translate.
    return (this.textState.animateState & 2048) != 0 || this.getTransform() != null && this.getTransform().rotation != null && !this.getTransform().rotation.isStatic();
  }


  public boolean isScaleAnimated() {
    return (this.textState.animateState & 1024) != 0 || this.getTransform() != null && this.getTransform().scale != null && !this.getTransform().scale.isStatic();
  }


  public boolean isRangeEnabled() {
    return this.rangeEnabled;
  }


  public boolean isSkewAnimated() {
    return (this.textState.animateState & 8192) != 0 || this.getTransform() != null && this.getTransform().skew != null && !this.getTransform().skew.isStatic();
  }


  public boolean isRangeStartAnimated() {
    return (this.textState.animateState & 1) != 0 || this.baseProperties.rangeStart != null && !this.baseProperties.rangeStart.isStatic();
  }

  public boolean isStrokeColorAnimated() {
    return (this.textState.animateState & 16) != 0 || this.strokeColor != null && !this.strokeColor.isStatic();
  }


  public boolean isStrokeWidthAnimated() {
    return (this.textState.animateState & 32) != 0 || this.strokeWidth != null && !this.strokeWidth.isStatic();
  }


  public boolean isTrackingAnimated() {
    return (this.textState.animateState & 64) != 0 || this.tracking != null && !this.tracking.isStatic();
  }

  public boolean isPositionAnimated() {
    return (this.textState.animateState & 512) != 0 || this.getTransform() != null && this.getTransform().translate != null && !this.getTransform().translate.isStatic();
  }

  public boolean isVerticalSpaceAnimated() {
    return (this.textState.animateState & 128) != 0 || this.verticalSpace != null && !this.verticalSpace.isStatic();
  }

  /**
   * Only drops the reference; nothing is removed from textState or from the animator's textSpacing
   * slot.
   */
  public void clearPath() {
    this.path = null;
  }


  /**
   * Undoes createStrokeColor: unregisters the state under the same key, drops the animatable, and
   * removes the animation from the strokeOpacity slot of the animator from layer.Fb(this), nulling
   * the slot so a later create call or ensureRangeAnimation can fill it again. Does nothing when
   * no stroke color exists.
   */
  public void clearStrokeColor() {
    if (this.strokeColor != null) {
      this.textState.removeAnimatableState("text_strokecolor", this.strokeColor.getState());
      this.strokeColor = null;
      TextAnimator animator = this.layer.Fb(this);
      if (animator != null && animator.strokeOpacity != null) {
        animator.removeAnimation(animator.strokeOpacity);
        animator.strokeOpacity = null;

      }
    }
  }


  /**
   * Stroke width's animation lives in the animator's fillColor slot (see ensureRangeAnimation), so
   * that slot is the one removed and nulled here.
   */
  public void clearStrokeWidth() {
    if (this.strokeWidth != null) {
      this.textState.removeAnimatableState("text_strokewidth", this.strokeWidth.getState());
      this.strokeWidth = null;
      TextAnimator animator = this.layer.Fb(this);
      if (animator != null && animator.fillColor != null) {
        animator.removeAnimation(animator.fillColor);
        animator.fillColor = null;

      }
    }
  }


  /**
   * Unregisters all gradient states before dropping the reference and marks textState modified;
   * neither the animator nor the layer is touched.
   */
  public void clearGradient() {
    if (this.gradient != null) {
      this.gradient.removeAnimatableStates(this.textState);
      this.gradient = null;
      this.textState.setModified(true);

    }
  }

  /**
   * a method used to copy text properties to another layer
   */
  public AnimatableTextProperties copyForLayer(Layer descAnim) {

    // The range selector is copied first because the constructor saves it into the new state; each
    // present animatable is then copied against the target layer's a and registered under the same
    // key as in the source.
    AnimatableTextProperties newTextProperties = new AnimatableTextProperties((TextLayer) descAnim, this.baseProperties.copyForLayer(descAnim), this.rangeEnabled);
    if (this.fillColor != null) {
      newTextProperties.fillColor = (IntegerAnimatable) this.fillColor.copy(descAnim.a);
      newTextProperties.textState.addAnimatableState("text_color", newTextProperties.fillColor.getState());
    }
    if (this.strokeColor != null) {
      newTextProperties.strokeColor = (IntegerAnimatable) this.strokeColor.copy(descAnim.a);
      newTextProperties.textState.addAnimatableState("text_strokecolor", newTextProperties.strokeColor);
    }
    if (this.strokeWidth != null) {
      newTextProperties.strokeWidth = (FloatAnimatable) this.strokeWidth.copy(descAnim.a);
      newTextProperties.textState.addAnimatableState("text_strokewidth", newTextProperties.strokeWidth);
    }
    if (this.tracking != null) {
      newTextProperties.tracking = (FloatAnimatable) this.tracking.copy(descAnim.a);
      newTextProperties.textState.addAnimatableState("text_track", newTextProperties.tracking);
    }
    if (this.verticalSpace != null) {
      newTextProperties.verticalSpace = (PointFAnimatable) this.verticalSpace.copy(descAnim.a);
      newTextProperties.textState.addAnimatableState("text_vspace", newTextProperties.verticalSpace);
    }
    if (this.path != null) {
      newTextProperties.path = (ShaderAnimatable) this.path.copy(descAnim.a);
    }
    if (this.transform != null) {
      newTextProperties.transform = this.transform.copyFor(descAnim);
      newTextProperties.transform.addToState(newTextProperties.textState);
    }
    if (this.opacity != null) {
      newTextProperties.opacity = (OpacityAnimatable) this.opacity.copy(descAnim.a);
      newTextProperties.textState.addAnimatableState("text_opacity", newTextProperties.opacity);
    }
    if (this.gradient != null) {
      // The copied gradient is given the new properties object as owner, and its states go into
      // the new state rather than the source's.
      newTextProperties.gradient = this.gradient.copy((TextLayer) descAnim, newTextProperties);
      TextGradientValue newGradient = newTextProperties.gradient;
      TextPropertiesState newState = newTextProperties.textState;
      newGradient.addAnimatableStates(newState);
    }

    // Assigned after all registrations so the copy ends with the source's exact animation bits;
    // setModified is not called on the copy.
    newTextProperties.textState.animateState = this.textState.animateState;

    return newTextProperties;
  }

  /**
   * Each set...Animated method sets or clears one bit of animateState and then marks textState
   * modified; the clear masks are complements of the bit, so -9 equals ~8.
   */
  public void setAnchorAnimated(boolean animated) {
    if (animated) {
      this.textState.animateState |= 16384;
    } else {
      this.textState.animateState &= ~16384;
    }

    this.textState.setModified(true);
  }

  /**
   * Returns the existing animatable unchanged if there is one, so fillColor and now are ignored on
   * repeat calls. Otherwise builds it, registers its state under "text_color" and, if
   * layer.Fb(this) yields an animator, puts the animation in its fillOpacity slot; a slot that is
   * already filled is only logged, keeping the old animation.
   */
  public IntegerAnimatable createFillColor(int fillColor, double now) {
    if (this.fillColor != null) {
      return this.fillColor;
    } else {
      this.fillColor = new IntegerAnimatable(this.layer.a, fillColor, now);
      this.textState.addAnimatableState("text_color", this.fillColor.getState());
      TextAnimator rangeState = this.layer.Fb(this);
      if (rangeState != null) {
        if (rangeState.fillOpacity == null) {
          rangeState.addAnimation(rangeState.fillOpacity = (IntegerKeyframeAnimation) this.fillColor.createAnimation());
        } else {
          AppLogger.error("AnimatableTextProperties", "should not happen ,textRangeAnimation.fillColorAnimation must be null");
        }
      }

      return this.fillColor;
    }
  }


  public void setFillColorAnimated(boolean animated) {
    if (animated) {
      this.textState.animateState |= 8;
    } else {
      // Example: with animateState 10 (bits 8 and 2), 10 & -9 gives 2, clearing only the fill
      // color bit.
      this.textState.animateState &= -9;
    }

    this.textState.setModified(true);
  }

  /**
   * Built once like the other properties; the TextGradientValue registers its own states, and no
   * animator slot is filled here because ensureRangeAnimation passes the gradient to layer.Ge
   * instead.
   */
  public TextGradientValue createGradient(GradientColor endColor, PointF stops, PointF initialValue, double now) {
    if (this.gradient != null) {
      return this.gradient;
    } else {
      this.gradient = new TextGradientValue(this.layer, this, endColor, stops, initialValue, now);
      this.gradient.addAnimatableStates(this.textState);
      return this.gradient;
    }
  }

  public void setRangeEndAnimated(boolean animated) {
    if (animated) {
      this.textState.animateState |= 2;
    } else {
      this.textState.animateState &= -3;
    }

    this.textState.setModified(true);
  }


  /**
   * Opacity's animation goes into the animator's blur slot, which the resolve methods read back as
   * opacity.
   */
  public OpacityAnimatable createOpacity(int opacity, double now) {
    if (this.opacity != null) {
      return this.opacity;
    } else {
      this.opacity = new OpacityAnimatable(this.layer.a, opacity, now);
      this.textState.addAnimatableState("text_opacity", this.opacity);
      TextAnimator rangeState = this.layer.Fb(this);
      if (rangeState != null) {
        if (rangeState.blur == null) {
          rangeState.addAnimation(rangeState.blur = (IntKeyframeAnimation) this.opacity.createAnimation());
        } else {
          AppLogger.error("AnimatableTextProperties", "should not happen ,textRangeAnimation.opacityAnimation must be null");
        }
      }

      return this.opacity;
    }
  }


  /**
   * Turning on starts the existing color value animating on the layer; with no gradient yet it
   * calls layer.Fa with a two-stop gradient, white at 0 and black at 1. Turning off stops the
   * existing color value only, so with no gradient just the bit changes.
   */
  public void setGradientColorAnimated(boolean animated, double now) {
    if (animated) {
      this.textState.animateState |= 32768;
      GradientColorAnimatable drawState = this.gradient != null ? this.gradient.colorValue : null;
      if (drawState != null) {
        this.layer.startAnimating(drawState, now, 1);
      } else {
        int[] initialValue = new int[]{Color.WHITE, Color.BLACK};
        float[] stops = new float[]{0.0F, 1.0F};
        GradientColor color = new GradientColor(stops, initialValue);
        this.layer.Fa(this, color, now);
      }
    } else {
      this.textState.animateState &= -32769;
      if (this.gradient != null) {
        Layer.stopAnimating(this.layer, this.gradient.colorValue, 1);
      }
    }

    this.textState.setModified(true);
  }


  /**
   * Builds the animator once, wiring the selector's end, offset and start animations, then on
   * every call fills each empty slot whose property exists, so properties created before the
   * animator existed still get animated. Slots are reused across kinds: fillOpacity holds fill
   * color, strokeOpacity stroke color, fillColor stroke width, strokeColor tracking, strokeWidth
   * vertical space, blur opacity and textSpacing the path; the create, clear and resolve methods
   * use the same mapping.
   */
  public TextAnimator ensureRangeAnimation() {
    TextAnimator animation = this.rangeAnimation;
    if (animation == null) {
      animation = this.rangeAnimation = new TextAnimator(this.getId(), this);
      animation.rangeProperties = new RangeSelectorProperties(this.baseProperties);
      animation.addAnimation(animation.rangeProperties.endAnimation);
      animation.addAnimation(animation.rangeProperties.offsetAnimation);
      animation.addAnimation(animation.rangeProperties.startAnimation);
    }

    if (this.fillColor != null) {
      if (animation.fillOpacity == null) {
        animation.fillOpacity = (IntegerKeyframeAnimation) this.fillColor.createAnimation();
        animation.addAnimation(animation.fillOpacity);
      }
    }

    if (this.strokeColor != null) {
      if (animation.strokeOpacity == null) {
        animation.strokeOpacity = (IntegerKeyframeAnimation) this.strokeColor.createAnimation();
        animation.addAnimation(animation.strokeOpacity);
      }
    }

    if (this.strokeWidth != null) {
      if(animation.fillColor==null) {
        animation.fillColor = (FloatKeyframeAnimation) this.strokeWidth.createAnimation();
        animation.addAnimation(animation.fillColor);
      }
    }
    if (this.tracking != null) {
      if(animation.strokeColor==null) {
        animation.strokeColor = (FloatKeyframeAnimation) this.tracking.createAnimation();
        animation.addAnimation(animation.strokeColor);
      }
    }
    if (this.verticalSpace != null) {
      if(animation.strokeWidth==null) {
        animation.strokeWidth = (PointFKeyframeAnimation) this.verticalSpace.createAnimation();
        animation.addAnimation(animation.strokeWidth);
      }
    }

    // Transform animations are added to the layer's renderer rather than through the animator's
    // addAnimation.
    if (this.transform != null) {
      if(animation.transform==null) {
        animation.transform = this.transform.getTransformAnimation();
        animation.transform.addAnimations(this.getLayer().getRenderer());
      }
    }
    if (this.opacity != null) {
      if(animation.blur==null) {
        animation.blur = (IntKeyframeAnimation) this.opacity.createAnimation();
        animation.addAnimation(animation.blur);
      }
    }
    // The gradient goes to layer.Ge on every call while no path exists; once a path is set only
    // its shader animation is wired.
    if (this.gradient != null&&this.getPath()==null) {
      this.getLayer().Ge(this, this.gradient);
    }
    if(this.path!=null){
      if(animation.textSpacing==null) {
        animation.textSpacing = (ShaderKeyframeAnimation) this.path.createAnimation();
        animation.addAnimation(animation.textSpacing);
      }
    }
    return animation;
  }

  /**
   * Same shape as setGradientColorAnimated; with no gradient the default end point (0, 1) goes to
   * layer.Ha.
   */
  public void setGradientEndAnimated(boolean animated, double now) {
    if (animated) {
      this.textState.animateState |= 131072;
      PointFAnimatable drawState = this.gradient != null ? this.gradient.endValue : null;
      if (drawState != null) {
        this.layer.startAnimating(drawState, now, 1);
      } else {
        PointF defaultPoint = new PointF(0.0F, 1.0F);
        this.layer.Ha(this, defaultPoint, now);
      }
    } else {
      this.textState.animateState &= -131073;
      if (this.gradient != null) {
        Layer.stopAnimating(this.layer, this.gradient.endValue, 1);
      }
    }

    this.textState.setModified(true);

  }

  /**
   * Unlike the other create methods, registers no state and fills no animator slot; its
   * textSpacing slot is filled on the next ensureRangeAnimation.
   */
  public ShaderAnimatable createPath(ShaderKeyframeAnimation.ShaderCreator shaderProvider, double now) {
    if (this.path != null) {
      return this.path;
    } else {
      this.path = new ShaderAnimatable(this.layer, shaderProvider, now);
      return this.path;

    }
  }

  /**
   * Same shape as setGradientEndAnimated; with no gradient the default start point (0, 0) goes to
   * layer.Ka.
   */
  public void setGradientStartAnimated(boolean animated, double now) {
    if (animated) {
      this.textState.animateState |= 65536;
      PointFAnimatable drawState = this.gradient != null ? this.gradient.startValue : null;
      if (drawState != null) {
        this.layer.startAnimating(drawState, now, 1);
      } else {
        PointF defaultPoint = new PointF(0.0F, 0.0F);
        this.layer.Ka(this, defaultPoint, now);
      }
    } else {
      this.textState.animateState &= -65537;
      if (this.gradient != null) {
        Layer.stopAnimating(this.layer, this.gradient.startValue, 1);
      }
    }

    this.textState.setModified(true);

  }


  /**
   * Stroke color's animation goes into the animator's strokeOpacity slot, the one clearStrokeColor
   * later removes.
   */
  public IntegerAnimatable createStrokeColor(int strokeColor, double now) {
    if (this.strokeColor != null) {
      return this.strokeColor;
    } else {
      this.strokeColor = new IntegerAnimatable(this.layer.a, strokeColor, now);
      this.textState.addAnimatableState("text_strokecolor", this.strokeColor.getState());
      TextAnimator rangeState = this.layer.Fb(this);
      if (rangeState != null) {
        if (rangeState.strokeOpacity == null) {
          rangeState.addAnimation(rangeState.strokeOpacity = (IntegerKeyframeAnimation) this.strokeColor.createAnimation());
        } else {
          AppLogger.error("AnimatableTextProperties", "should not happen ,textRangeAnimation.strokeColorAnimation must be null");
        }
      }

      return this.strokeColor;
    }
  }

  public void setRangeOffsetAnimated(boolean animated) {
    if (animated) {
      this.textState.animateState |= 4;
    } else {
      this.textState.animateState &= -5;
    }

    this.textState.setModified(true);
  }


  /**
   * Registers the animatable itself rather than its getState(); its animation goes into the
   * animator's fillColor slot, which the resolve methods read as stroke width.
   */
  public FloatAnimatable createStrokeWidth(float strokeWidth, double now) {
    if (this.strokeWidth != null) {
      return this.strokeWidth;
    } else {
      this.strokeWidth = new FloatAnimatable(this.layer.a, strokeWidth, now);
      this.textState.addAnimatableState("text_strokewidth", this.strokeWidth);
      TextAnimator rangeState = this.layer.Fb(this);
      if (rangeState != null) {
        if (rangeState.fillColor == null) {
          rangeState.addAnimation(rangeState.fillColor = (FloatKeyframeAnimation) this.strokeWidth.createAnimation());
        } else {
          AppLogger.error("AnimatableTextProperties", "should not happen ,textRangeAnimation.strokeColorAnimation must be null");
        }
      }

      return this.strokeWidth;
    }
  }

  public void setOpacityAnimated(boolean animated) {
    if (animated) {
      this.textState.animateState |= 4096;
    } else {
      this.textState.animateState &= -4097;
    }

    this.textState.setModified(true);
  }


  /**
   * Tracking's animation goes into the animator's strokeColor slot, which every resolve method
   * reads back as tracking.
   */
  public FloatAnimatable createTracking(float tracking, double now) {
    if (this.tracking != null) {
      return this.tracking;
    } else {
      this.tracking = new FloatAnimatable(this.layer.a, tracking, now);
      this.textState.addAnimatableState("text_track", this.tracking);
      TextAnimator rangeAnimator = this.layer.Fb(this);
      if (rangeAnimator != null) {
        if (rangeAnimator.strokeColor == null) {
          rangeAnimator.addAnimation(rangeAnimator.strokeColor = (FloatKeyframeAnimation) this.tracking.createAnimation());
        } else {
          AppLogger.error("AnimatableTextProperties", "should not happen ,textRangeAnimation.trackingAnimation must be null");
        }
      }

      return this.tracking;
    }
  }

  public void setRotationAnimated(boolean animated) {
    if (animated) {
      this.textState.animateState |= 2048;
    } else {
      this.textState.animateState &= -2049;
    }

    this.textState.setModified(true);
  }
  /**
   * Builds a transform whose anchor starts at (0.5, 0.5, 0), registers its states and, if an
   * animator exists, adds its animation to the layer's renderer; later calls return the same
   * instance.
   */
  public TransformAnimatable ensureTransform() {
    if (this.transform != null) {
      return this.transform;
    }else{
      AnchorPointAnimatable animatable=new AnchorPointAnimatable(this.layer.a, new Point3D(0.5,0.5,0.0));
      this.transform=new TransformAnimatable(this.layer, animatable);
      this.transform.addToState(this.textState);
      TextAnimator rangeAnimator = this.layer.Fb(this);
      if (rangeAnimator != null) {
        if (rangeAnimator.transform == null) {
          rangeAnimator.transform=this.transform.getTransformAnimation();
          rangeAnimator.transform.addAnimations(this.layer.getRenderer());
        } else {
          AppLogger.error("AnimatableTextProperties", "should not happen ,textRangeAnimation.transformAnimation must be null");
        }
      }
      return this.transform;
    }
  }

  public void setScaleAnimated(boolean animated) {
    if (animated) {
      this.textState.animateState |= 1024;
    } else {
      this.textState.animateState &= -1025;
    }

    this.textState.setModified(true);
  }



  /**
   * Vertical space's animation fills the animator's strokeWidth slot, reported as offset or
   * verticalSpace by the resolve methods.
   */
  public PointFAnimatable createVerticalSpace(PointF verticalSpace, double now) {
    if (this.verticalSpace != null) {
      return this.verticalSpace;
    } else {
      this.verticalSpace = new PointFAnimatable(this.layer.a, verticalSpace, now);
      this.textState.addAnimatableState("text_vspace", this.verticalSpace);
      TextAnimator rangeState = this.layer.Fb(this);
      if (rangeState != null) {
        if (rangeState.strokeWidth == null) {
          rangeState.addAnimation(rangeState.strokeWidth = (PointFKeyframeAnimation) this.verticalSpace.createAnimation());
        } else {
          AppLogger.error("AnimatableTextProperties", "should not happen ,textRangeAnimation.verticalSpace must be null");
        }
      }

      return this.verticalSpace;
    }
  }


  public void setRangeEnabled(boolean rangeEnabled) {
    this.rangeEnabled = rangeEnabled;
  }


  /**
   * Builds the fullest key: range key, every slot value, gradient and transform snapshots and
   * rangeEnabled; slots that are empty give null fields. time is not read, so values come from
   * each animation's current progress.
   */
  public CacheKey2 resolveAll(WorldCoordinates time) {
    TextAnimator textAnimator = this.ensureRangeAnimation();
    CacheKey2 range = textAnimator.rangeProperties.createKey();
    Integer fillColor = textAnimator.fillOpacity != null ? textAnimator.fillOpacity.getCurrentValue() : null;
    Integer strokeColor = textAnimator.strokeOpacity != null ? textAnimator.strokeOpacity.getCurrentValue() : null;
    Float strokeWidth = textAnimator.fillColor != null ? textAnimator.fillColor.getCurrentValue() : null;
    Float tracking = textAnimator.strokeColor != null ? textAnimator.strokeColor.getCurrentValue() : null;
    PointF offset = textAnimator.strokeWidth != null ? textAnimator.strokeWidth.getCurrentValue() : null;
    Integer opacity = textAnimator.blur != null ? textAnimator.blur.getCurrentValue() : null;
    CacheKey2 gradient = this.gradient != null ? this.gradient.createKey() : null;
    CacheKey2 transform = textAnimator.transform != null ? textAnimator.transform.snapshot() : null;

    return new TextValue(this.getId(), range, fillColor, strokeColor, strokeWidth, tracking, offset, opacity, gradient, this.rangeEnabled,transform);
  }

  public void setSkewAnimated(boolean animated) {
    if (animated) {
      this.textState.animateState |= 8192;
    } else {
      this.textState.animateState &= -8193;
    }

    this.textState.setModified(true);
  }


  /**
   * Keeps only range, transform, tracking and vertical space with rangeEnabled forced false, so
   * fill, stroke, opacity or gradient changes leave this key equal.
   */
  public CacheKey2 resolveBasicText() {
    TextAnimator textAnimator = this.ensureRangeAnimation();
    CacheKey2 range = textAnimator.rangeProperties.createKey();
    CacheKey2 transform = textAnimator.transform != null ? textAnimator.transform.snapshot() : null;
    Float tracking = textAnimator.strokeColor != null ? textAnimator.strokeColor.getCurrentValue() : null;
    PointF offset = textAnimator.strokeWidth != null ? textAnimator.strokeWidth.getCurrentValue() : null;
    return new TextValue(this.getId(), range, null, null, null, tracking, offset, null, null, false,transform);
  }

  public void setRangeStartAnimated(boolean animated) {
    if (animated) {
      this.textState.animateState |= 1;
    } else {
      this.textState.animateState &= -2;
    }

    this.textState.setModified(true);
  }

  /**
   * If stroke width, tracking, transform and vertical space are all missing, returns a key with
   * only the id, dropping the range key too; e.g. text with just a fill color always yields
   * TextValue(id, nulls, false), so range changes alone leave it equal.
   */
  public CacheKey2 resolveSpacing() {
    TextAnimator textAnimator = this.ensureRangeAnimation();
    CacheKey2 range = textAnimator.rangeProperties.createKey();
    Float strokeWidth = textAnimator.fillColor != null ? textAnimator.fillColor.getCurrentValue() : null;
    CacheKey2 transform = textAnimator.transform != null ? textAnimator.transform.snapshot() : null;
    Float tracking = textAnimator.strokeColor != null ? textAnimator.strokeColor.getCurrentValue() : null;
    PointF verticalSpace = textAnimator.strokeWidth != null ? textAnimator.strokeWidth.getCurrentValue() : null;
    if(strokeWidth==null&&tracking==null&&transform==null&&verticalSpace==null){
      return new TextValue(this.getId(), null, null, null, null, null, null, null, null, false,null);
    }
    return new TextValue(this.getId(), range, null, null, strokeWidth, tracking, verticalSpace, null, null, false,transform);
  }

  public void setStrokeColorAnimated(boolean animated) {
    if (animated) {
      this.textState.animateState |= 16;
    } else {
      this.textState.animateState &= -17;
    }

    this.textState.setModified(true);
  }

  /**
   * Reads the range key and the fillColor slot, which holds stroke width; tracking itself stays
   * null in this key.
   */
  public CacheKey2 resolveTracking() {
    TextAnimator textAnimator = this.ensureRangeAnimation();
    CacheKey2 range = textAnimator.rangeProperties.createKey();
    Float strokeWidth = textAnimator.fillColor != null ? textAnimator.fillColor.getCurrentValue() : null;

    return new TextValue(this.getId(), range, null, null, strokeWidth, null, null, null, null, false,null);
  }

  public void setStrokeWidthAnimated(boolean animated) {
    if (animated) {
      this.textState.animateState |= 32;
    } else {
      this.textState.animateState &= -33;
    }

    this.textState.setModified(true);
  }

  /**
   * Paint subset: range, fill and stroke color, stroke width, opacity and gradient; tracking,
   * offset and transform stay null and rangeEnabled false.
   */
  public CacheKey2 resolveStrokeStyle() {
    TextAnimator textAnimator = this.ensureRangeAnimation();
    CacheKey2 range = textAnimator.rangeProperties.createKey();
    Float strokeWidth = textAnimator.fillColor != null ? textAnimator.fillColor.getCurrentValue() : null;
    Integer fillColor = textAnimator.fillOpacity != null ? textAnimator.fillOpacity.getCurrentValue() : null;
    Integer strokeColor = textAnimator.strokeOpacity != null ? textAnimator.strokeOpacity.getCurrentValue() : null;
    CacheKey2 gradient= this.gradient != null ? this.gradient.createKey() : null;
    Integer opacity = textAnimator.blur != null ? textAnimator.blur.getCurrentValue() : null;

    return new TextValue(this.getId(), range, fillColor, strokeColor, strokeWidth, null, null, opacity, gradient, false,null);
  }

  public void setTrackingAnimated(boolean animated) {
    if (animated) {
      this.textState.animateState |= 64;
    } else {
      this.textState.animateState &= -65;
    }

    this.textState.setModified(true);
  }

  /**
   * With a stroke width, includes the range key and forces rangeEnabled false; without one, drops
   * the range key and carries rangeEnabled instead, e.g. tracking 2 and no stroke width yields
   * TextValue(id, null, null, null, null, 2, vs, null, null, rangeEnabled, transform).
   */
  public CacheKey2 resolveAdvanced() {
    TextAnimator textAnimator = this.ensureRangeAnimation();
    CacheKey2 range = textAnimator.rangeProperties.createKey();
    Float strokeWidth = textAnimator.fillColor != null ? textAnimator.fillColor.getCurrentValue() : null;
    CacheKey2 transform = textAnimator.transform != null ? textAnimator.transform.snapshot() : null;
    Float tracking = textAnimator.strokeColor != null ? textAnimator.strokeColor.getCurrentValue() : null;
    PointF verticalSpace = textAnimator.strokeWidth != null ? textAnimator.strokeWidth.getCurrentValue() : null;

    return strokeWidth != null ? new TextValue(this.getId(), range, null, null, strokeWidth, tracking, verticalSpace, null, null, false,transform) : new TextValue(this.getId(), null, null, null, null, tracking, verticalSpace, null, null, this.rangeEnabled,transform);
  }

  public void setPositionAnimated(boolean animated) {
    if (animated) {
      this.textState.animateState |= 512;
    } else {
      this.textState.animateState &= -513;
    }

    this.textState.setModified(true);
  }


  /**
   * Same fields as resolveAll minus tracking, vertical space and transform; time is unused here as
   * well.
   */
  public CacheKey2 resolveNoTransform(WorldCoordinates time) {
    TextAnimator textAnimator = this.ensureRangeAnimation();
    CacheKey2 range = textAnimator.rangeProperties.createKey();
    Integer fillColor = textAnimator.fillOpacity != null ? textAnimator.fillOpacity.getCurrentValue() : null;
    Integer strokeColor = textAnimator.strokeOpacity != null ? textAnimator.strokeOpacity.getCurrentValue() : null;
    Float strokeWidth = textAnimator.fillColor != null ? textAnimator.fillColor.getCurrentValue() : null;
    Integer opacity = textAnimator.blur != null ? textAnimator.blur.getCurrentValue() : null;
    CacheKey2 gradient = this.gradient != null ? this.gradient.createKey() : null;

    return new TextValue(this.getId(), range, fillColor, strokeColor, strokeWidth, null, null, opacity, gradient, this.rangeEnabled,null);
  }

  public void setVerticalSpaceAnimated(boolean animated) {
    if (animated) {
      this.textState.animateState |= 128;
    } else {
      this.textState.animateState &= -129;
    }

    this.textState.setModified(true);

  }


  public IntegerAnimatable getFillColor() {
    return this.fillColor;
  }


  /**
   * The id comes from textState, so an object restored from a state keeps that state's id.
   */
  public long getId() {
    return this.textState.getId();
  }

  public TextLayer getLayer() {
    return this.layer;
  }

  public OpacityAnimatable getOpacity() {
    return this.opacity;
  }


  public ShaderAnimatable getPath() {
    return this.path;
  }

  public IntegerAnimatable getStrokeColor() {
    return this.strokeColor;
  }

  public FloatAnimatable getStrokeWidth() {
    return this.strokeWidth;
  }

  public TextGradientValue getGradient() {
    return this.gradient;
  }

  /**
   * Builds a fresh range selector on the layer from start, end and offset and saves it into a new
   * state; rangeEnabled stays false.
   */
  public AnimatableTextProperties(TextLayer layer, int start, int end, int offset) {
    this.layer = layer;
    this.textState = new TextPropertiesState();
    this.baseProperties = new TextRangeSelector(layer,start, end,offset);
    this.baseProperties.saveState(this.textState);

  }

  /**
   * used for restore text properties from text state
   *
   */
  public AnimatableTextProperties(TextLayer layer, TextPropertiesState state) {
    // Adopts the given state by reference, so later changes here write into that same object, and
    // its animateState is kept as stored. Each animatable is rebuilt only when its key is present,
    // using the keys the create methods register; no animator slot is filled until
    // ensureRangeAnimation runs.
    this.layer = layer;
    this.textState=state;
    this.baseProperties=new TextRangeSelector(layer,state);
    // The transform is rebuilt only when the state holds transform animatables; otherwise it stays
    // null until ensureTransform.
    if(TransformAnimatable.hasAnimatables(state)){
      this.transform=TransformAnimatable.create(layer, state);
    }

    AnimatableState fillColorState = state.findAnimatableState("text_color");
    if (fillColorState != null) {

      this.fillColor = new IntegerAnimatable(layer.a, fillColorState);

    }
    AnimatableState strokeColorState = state.findAnimatableState("text_strokecolor");
    if (strokeColorState != null) {
      this.strokeColor = new IntegerAnimatable(layer.a, strokeColorState);

    }

    AnimatableState strokeWidthState = state.findAnimatableState("text_strokewidth");
    if (strokeWidthState != null) {
      this.strokeWidth = new FloatAnimatable(this.layer.a, strokeWidthState);
    }

    AnimatableState trackingState = state.findAnimatableState("text_track");
    if (trackingState != null) {
      this.tracking =new FloatAnimatable(this.layer.a, trackingState);
    }

    AnimatableState vSpaceState = state.findAnimatableState("text_vspace");
    if (vSpaceState != null) {
      this.verticalSpace = new PointFAnimatable(this.layer.a, vSpaceState );
    }

    AnimatableState opacityState = state.findAnimatableState("text_opacity");
    if (opacityState != null) {
      this.opacity= new OpacityAnimatable(this.layer.a, opacityState);
    }
    // Runs after the other fields are restored and gives TextGradientValue.create this object as
    // owner.
    this.gradient = TextGradientValue.create(layer, this);

  }

}
