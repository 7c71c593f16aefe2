package com.airbnb.lottie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.airbnb.lottie.model.DrawRequest;
import com.airbnb.lottie.model.layer.CompositionLayerRenderer;
import com.airbnb.lottie.model.layer.CompositionModel;
import com.sellelix.math.Matrix4;

import app.util2.AppLogger;
import app.util2.CancelToken;

/**
 * Draws the frame of a composition at its current time: the root composition's renderer draws
 * into a bitmap of the drawable's size, which is then drawn into the bounds.
 */
public class LottieDrawable extends Drawable {

  public final LottieComposition composition;
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
  private Bitmap frame;

  public LottieDrawable(LottieComposition composition) {
    this.composition = composition;
    composition.y = this;
  }

  public LottieComposition getComposition() {
    return composition;
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    if (bounds.width() <= 0 || bounds.height() <= 0) {
      return;
    }
    CompositionModel root = composition.getRootModel();
    CompositionLayerRenderer renderer = root != null ? root.Ec() : null;
    if (renderer == null) {
      return;
    }
    if (frame == null || frame.getWidth() != bounds.width() || frame.getHeight() != bounds.height()) {
      frame = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
    }
    frame.eraseColor(0);
    DrawRequest request = DrawRequest.obtain();
    try {
      renderer.drawSync(request, new Canvas(frame), frame, composition.getCurrentTime(), new Matrix(), new Matrix4(),
          new CancelToken());
    } catch (Exception e) {
      AppLogger.error("LottieDrawable", e);
      return;
    }
    canvas.drawBitmap(frame, null, bounds, paint);
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public int getIntrinsicWidth() {
    return composition.getWidth();
  }

  @Override
  public int getIntrinsicHeight() {
    return composition.getHeight();
  }
}
