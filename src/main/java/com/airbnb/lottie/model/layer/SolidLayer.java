/*
 * Models a rectangle filled either with one solid color or with a linear gradient; the color,
 * gradient, end points and size all live in the SolidLayerState returned by ea(). Width and height
 * are stored after mapping through getKeyframeContext(), and fa() and da() map them back to whole
 * pixels. Every gradient or color setter clears the cached LinearGradient i0, marks the state
 * modified and notifies listeners. Y9 rebuilds i0 only when it is missing or the requested size
 * differs from j0 and k0. W9 packs the current gradient into a value-comparable
 * GradientTextureKey.
 */
package com.airbnb.lottie.model.layer;

import android.graphics.LinearGradient;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.persist.LayerState;
import com.airbnb.lottie.persist.SolidLayerState;

import java.util.Arrays;

import layout.ae.persist.IdGenerator;

public class SolidLayer extends ExtrudableLayer {

  public SolidLayer(final LottieComposition lottieComposition, CompositionModel compView, SolidLayerState state) {
    super(lottieComposition, compView, state);
  }

  /**
   * The bound runs from 0,0 to width,height with effects enabled, and the layer's time range runs
   * from inFrame to outFrame.
   */
  public SolidLayer(LottieComposition composition, CompositionModel compositionModel, double inFrame, Double outFrame,
             int width, int height) {
    super(composition, compositionModel, LayerType.Solid, new RectF(0, 0, width, height), true);
    setLayerName("Solid");
    setTimeRange(inFrame, outFrame);
  }

  /**
   * Equality compares every field by value, with array contents checked through Arrays.equals, so
   * keys built from equal gradients match even when their arrays are distinct objects.
   */
  public static class GradientTextureKey {
    public final int a;
    public final int b;
    public final PointF c;
    public final PointF d;
    public final int[] e;
    public final float[] f;

    public GradientTextureKey(int width, int height, PointF startPoint, PointF endPoint, int[] colors, float[] positions) {
      this.a = width;
      this.b = height;
      this.c = startPoint;
      this.d = endPoint;
      this.e = colors;
      this.f = positions;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof GradientTextureKey)) {
        return false;
      }

      GradientTextureKey that = (GradientTextureKey) o;

      if (a != that.a) {
        return false;
      }
      if (b != that.b) {
        return false;
      }
      if (c != null ? !c.equals(that.c) : that.c != null) {
        return false;
      }
      if (d != null ? !d.equals(that.d) : that.d != null) {
        return false;
      }
      if (!Arrays.equals(e, that.e)) {
        return false;
      }
      return Arrays.equals(f, that.f);
    }

    @Override
    public int hashCode() {
      // Width and height are left out of the hash; keys that differ only in size share a hash but
      // still compare unequal, which stays consistent with equals.
      int result = c != null ? c.hashCode() : 0;
      result = 31 * result + (d != null ? d.hashCode() : 0);
      result = 31 * result + Arrays.hashCode(e);
      result = 31 * result + Arrays.hashCode(f);
      return result;
    }
  }

  /**
   * Cached gradient built for a size of j0 by k0 pixels; null forces Y9 to rebuild it on the next
   * call.
   */
  public LinearGradient i0;

  public int j0;

  public int k0;

  /**
   * Each default state gets a fresh id from IdGenerator before initForNewCreate sets it up for a
   * newly created layer.
   */
  @Override public LayerState createDefaultState() {
    SolidLayerState state = new SolidLayerState(IdGenerator.nextId(), true);
    state.initForNewCreate();
    return state;
  }

  @Override
  public void onRectChanged(boolean styleChanged, RectF size, boolean invalidateMask) {
    super.onRectChanged(styleChanged, size, invalidateMask);
    // Size passes through getKeyframeContext() before it is stored, so a state holds getKeyframeContext-mapped values rather than
    // raw pixels.
    float w = getKeyframeContext().toNormalizedX(size.width());
    float h = getKeyframeContext().toNormalizedY(size.height());
    ka(w);
    ja(h);
  }

  /**
   * Solid layers always report that their speed is unchanged.
   */
  @Override public boolean isSpeedChanged() {
    return false;
  }

  /**
   * Sizes are the pixel values from fa() and da(), not the stored normalized ones, and
   * gradientColor must be non-null or the getColors call throws.
   */
  public GradientTextureKey W9() {
    return new GradientTextureKey(fa(), da(), ea().startPt,
        ea().endPt, ea().gradientColor.getColors(), ea().gradientColor.getPositions());
  }

  /**
   * Calling through super skips any markChanged override in a subclass.
   */
  public void X9() {
    super.markChanged(true, 1);
  }


  /**
   * Start and end points are fractions of the size; for example startPt (0, 0.5), endPt (1, 0.5),
   * width 200 and height 100 give a gradient from (0, 50) to (200, 50).
   */
  public LinearGradient Y9(int width, int height) {
    LinearGradient gradient = this.i0;
    if (gradient == null || j0 != width || k0 != height) {
      gradient = i0 = ba(
          new PointF(ea().startPt.x * width, ea().startPt.y * height),
          new PointF(ea().endPt.x * width, ea().endPt.y * height));
      j0 = width;
      k0 = height;
    }
    return gradient;
  }

  /**
   * Unscaled end point
   */
  public PointF Z9() {
    return ea().endPt;
  }

  public GradientColor aa() {
    return ea().gradientColor;
  }

  /**
   * Unscaled start point
   */
  public PointF ga() {
    return ea().startPt;
  }

  // -----setter
  public void ha(GradientColor color, PointF startPoint, PointF endPoint) {
    // Fresh PointF copies are stored, so later edits to the caller's points do not reach the
    // state; i0 is cleared before the notifications so any listener that calls Y9 gets the new
    // gradient.
    ea().gradientColor = color;
    ea().startPt = new PointF(startPoint.x, startPoint.y);
    ea().endPt = new PointF(endPoint.x, endPoint.y);
    i0 = null;
    ea().setModified(true);
    notifyTextureChanged(this);
    X9();
    notifyLayerChanged();
  }

  public void ia(int color) {
    // Clearing gradientColor is what switches drawing back to the solid color, since
    // SolidRenderLayer picks its path by whether aa() is null.
    ea().gradientColor = null;
    ea().startPt = null;
    ea().endPt = null;
    i0 = null;
    ea().solidColor = color;
    ea().setModified(true);
    notifyTextureChanged(this);
    X9();
    notifyLayerChanged();
  }

  public void ja(float solidHeight) {
    // An exact float comparison is used, so an unchanged height neither marks the state modified
    // nor drops the cached gradient.
    if (solidHeight != ea().solidHeight) {
      ea().solidHeight = solidHeight;
      ea().setModified(true);
      i0 = null;
    }
  }

  public void ka(float solidWidth) {
    if (solidWidth != ea().solidWidth) {
      ea().solidWidth = solidWidth;
      ea().setModified(true);
      i0 = null;
    }
  }

  @Override public Layer clone() {
    // The constructor receives the stored, mapped width and height truncated to int;
    // copySettingsTo then copies this state's solid properties onto the new layer's state.
    SolidLayer solidLayer = new SolidLayer(composition, getContainerParent(), getInPoint(), getOutPoint(),
        (int) ea().solidWidth, (int) ea().solidHeight);
    copySettingsTo(solidLayer);
    return solidLayer;
  }

  @Override
  public void copySettingsTo(final Layer newLayer) {
    super.copySettingsTo(newLayer);
    // The cast throws unless the target is a SolidLayer.
    SolidLayer solidLayer = (SolidLayer) newLayer;
    ea().copySolidPropertiesTo(solidLayer.ea());
  }


  // -----getter

  public final LinearGradient ba(PointF startPoint, PointF endPoint) {
    // CLAMP repeats the edge colors beyond the start and end points, so the whole rectangle is
    // filled even when the points lie inside it.
    int[] colors = ea().gradientColor.getColors();
    float[] positions = ea().gradientColor.getPositions();
    return new LinearGradient(startPoint.x, startPoint.y, endPoint.x, endPoint.y, colors,
        positions, Shader.TileMode.CLAMP);
  }

  public int ca() {
    return ea().solidColor;
  }

  /**
   * Maps the stored height back through getKeyframeContext().k and truncates it.
   */
  public int da() {
    return (int) getKeyframeContext().toPixelY(ea().solidHeight);
  }


  public SolidLayerState ea() {
    // The cast throws if the layer's state is not a SolidLayerState, which is the kind
    // createDefaultState produces.
    return (SolidLayerState) c;
  }

  public int fa() {
    // The cast truncates toward zero, so a mapped width of 99.7 pixels gives 99.
    return (int) getKeyframeContext().toPixelX(ea().solidWidth);
  }
}
