package animation.content3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.persist.TrimPathType;

import java.util.ArrayList;
import java.util.List;

import animation.keyframe.WorldCoordinates;
import app.animation.animatable.FloatAnimatable;
import app.animation.animatable.OpacityAnimatable;
import app.geometry.MathUtils;
import app.geometry.MiscUtils;

/**
 * Drawn stroke along the paths of its group: width, opacity (percent), dashes and line ends come
 * from the model; subclasses give the paint its colour or shader.
 */
public abstract class BaseStrokeContent extends BaseContent implements DrawingContent {

  public final BaseLayer layer;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final BaseKeyframeAnimation<Integer, Integer> opacityAnimation;
  public final BaseKeyframeAnimation<Float, Float> widthAnimation;
  public final List<BaseKeyframeAnimation<Float, Float>> dashPatternAnimations = new ArrayList<>();
  @Nullable
  public final BaseKeyframeAnimation<Float, Float> dashOffsetAnimation;
  /** The paths stroked, in group order. */
  public final List<PathContent> paths = new ArrayList<>();
  @Nullable
  public TrimPathContent trimPath;

  public BaseStrokeContent(BaseLayer layer, com.airbnb.lottie.model.content.BaseStrokeContent model,
      @Nullable OpacityAnimatable opacity, FloatAnimatable width, @Nullable List<FloatAnimatable> dashPattern,
      @Nullable FloatAnimatable dashOffset) {
    super(model);
    this.layer = layer;
    paint.setStyle(Paint.Style.STROKE);
    opacityAnimation = opacity != null ? opacity.createAnimation() : null;
    widthAnimation = width.createAnimation();
    dashOffsetAnimation = dashOffset != null ? dashOffset.createAnimation() : null;
    if (opacityAnimation != null) {
      layer.addKeyframe(opacityAnimation);
    }
    layer.addKeyframe(widthAnimation);
    if (dashOffsetAnimation != null) {
      layer.addKeyframe(dashOffsetAnimation);
    }
    if (dashPattern != null) {
      for (FloatAnimatable value : dashPattern) {
        addValue(value);
      }
    }
  }

  /** The model stroke this content draws. */
  public com.airbnb.lottie.model.content.BaseStrokeContent getStrokeContent() {
    return (com.airbnb.lottie.model.content.BaseStrokeContent) getModel();
  }

  /** A dash value was added to the model. */
  public void addValue(FloatAnimatable value) {
    BaseKeyframeAnimation<Float, Float> animation = value.createAnimation();
    dashPatternAnimations.add(animation);
    layer.addKeyframe(animation);
  }

  /** A dash value was taken from the model. */
  public void removeValue(FloatAnimatable value) {
    for (int i = 0; i < dashPatternAnimations.size(); i++) {
      BaseKeyframeAnimation<Float, Float> animation = dashPatternAnimations.get(i);
      if (animation.getAnimatable() == value) {
        dashPatternAnimations.remove(i);
        layer.removeKeyframe(animation);
        return;
      }
    }
  }

  @Override
  public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
    trimPath = null;
    // Each path applies a Simultaneously trim itself (CircleDrawable, RectangleContent,
    // CurveShapeContent); the stroke applies only an Individually one, over its paths joined.
    for (Content content : contentsBefore) {
      if (content instanceof TrimPathContent
          && ((TrimPathContent) content).getType() == TrimPathType.Individually) {
        trimPath = (TrimPathContent) content;
      }
    }
    paths.clear();
    for (Content content : contentsAfter) {
      if (content instanceof PathContent) {
        paths.add((PathContent) content);
      }
    }
  }

  @Override
  public void setProgress(float progress) {
    if (opacityAnimation != null) {
      opacityAnimation.setProgress(progress);
    }
    widthAnimation.setProgress(progress);
    if (dashOffsetAnimation != null) {
      dashOffsetAnimation.setProgress(progress);
    }
    for (BaseKeyframeAnimation<Float, Float> animation : dashPatternAnimations) {
      animation.setProgress(progress);
    }
  }

  public Paint.Cap getStrokeCap() {
    return getStrokeContent().getCapType().toPaintCap();
  }

  public Paint.Join getStrokeJoin() {
    return getStrokeContent().getJoinType().toPaintJoin();
  }

  public float getWidthValue() {
    Float width = widthAnimation.getCurrentValue();
    return width != null ? width : 0f;
  }

  /** Opacity now, 0..255. */
  public int getAlphaValue() {
    if (opacityAnimation == null) {
      return 255;
    }
    Integer opacity = opacityAnimation.getCurrentValue();
    return MiscUtils.clamp((int) ((opacity != null ? opacity : 100) / 100f * 255), 0, 255);
  }

  /**
   * Alpha (0..255) of a 3D border face. A face drawn in the stroke's own colour also takes the
   * colour's alpha; a face with a texture of its own takes only the stroke opacity.
   */
  public int getAlphaValue(boolean withPaintAlpha) {
    int alpha = getAlphaValue();
    return withPaintAlpha ? alpha * getPaintAlpha() / 255 : alpha;
  }

  @Nullable
  public float[] getDashValues() {
    if (dashPatternAnimations.isEmpty()) {
      return null;
    }
    float[] values = new float[dashPatternAnimations.size()];
    for (int i = 0; i < values.length; i++) {
      Float value = dashPatternAnimations.get(i).getCurrentValue();
      // A zero dash or gap would make the effect draw nothing.
      values[i] = Math.max(value != null ? value : 0f, 0.01f);
    }
    return values;
  }

  public float getDashOffsetValue() {
    if (dashOffsetAnimation == null) {
      return 0f;
    }
    Float offset = dashOffsetAnimation.getCurrentValue();
    return offset != null ? offset : 0f;
  }

  /** Writes the values every stroke has into the frame data. */
  public void applyStrokeTo(BaseStrokeDataPerFrame data, WorldCoordinates coordinates) {
    data.setWidth(getWidthValue());
    data.setAlpha(getAlphaValue());
    data.setCap(getStrokeCap());
    data.setJoin(getStrokeJoin());
    data.setDashPattern(getDashValues());
    data.setDashOffset(getDashOffsetValue());
    for (PathContent path : paths) {
      data.children.add(path.toContentModel(coordinates));
    }
    if (trimPath != null) {
      data.children.add(trimPath.toContentModel(coordinates));
    }
  }

  /** The stroked paths now, joined and mapped by the matrix, trimmed when a trim applies. */
  public Path buildPath(Matrix matrix) {
    Path path = new Path();
    for (PathContent content : paths) {
      path.addPath(content.getPath(null), matrix);
    }
    if (trimPath != null) {
      trimPath.apply(path);
    }
    return path;
  }

  @Override
  public void getBounds(RectF outBounds, Matrix parentMatrix) {
    Path path = buildPath(parentMatrix);
    path.computeBounds(outBounds, false);
    float halfWidth = getWidthValue() * MathUtils.getScale(parentMatrix) / 2f;
    outBounds.set(outBounds.left - halfWidth - 1, outBounds.top - halfWidth - 1,
        outBounds.right + halfWidth + 1, outBounds.bottom + halfWidth + 1);
  }

  @Override
  public void getBoundsAtFrame(RectF outBounds, double frame) {
    Path path = new Path();
    RectF bounds = new RectF();
    for (PathContent content : paths) {
      path.addPath(content.getPathAtFrame(bounds, frame));
    }
    path.computeBounds(outBounds, false);
    float halfWidth = getWidthValue() / 2f;
    outBounds.set(outBounds.left - halfWidth - 1, outBounds.top - halfWidth - 1,
        outBounds.right + halfWidth + 1, outBounds.bottom + halfWidth + 1);
  }

  /** Strokes the paths under the matrix, with the caller's alpha (0..255) on top of the stroke's. */
  @Override
  public void drawWithOpacity(Canvas canvas, Bitmap bitmap, Matrix matrix, int parentAlpha) {
    float scale = MathUtils.getScale(matrix);
    paint.setStrokeWidth(getWidthValue() * scale);
    if (paint.getStrokeWidth() <= 0) {
      return;
    }
    paint.setAlpha(MiscUtils.clamp((int) (parentAlpha / 255f * getAlphaValue() / 255f * getPaintAlpha()), 0, 255));
    paint.setStrokeCap(getStrokeCap());
    paint.setStrokeJoin(getStrokeJoin());
    float[] dashes = getDashValues();
    if (dashes != null && dashes.length >= 2) {
      float[] scaled = new float[dashes.length % 2 == 0 ? dashes.length : dashes.length * 2];
      for (int i = 0; i < scaled.length; i++) {
        scaled[i] = dashes[i % dashes.length] * scale;
      }
      paint.setPathEffect(new DashPathEffect(scaled, getDashOffsetValue() * scale));
    } else {
      paint.setPathEffect(null);
    }
    canvas.drawPath(buildPath(matrix), paint);
  }

  /** Alpha (0..255) of the colour the subclass paints with; a shader paints fully opaque. */
  protected int getPaintAlpha() {
    return 255;
  }

  /** Draws the stroke fitted into the clip rect of the bitmap's canvas. */
  public void drawWithBitmap(Canvas canvas, Bitmap bitmap, Rect clip) {
    RectF bounds = new RectF();
    getBounds(bounds, new Matrix());
    Matrix matrix = new Matrix();
    if (bounds.width() > 0 && bounds.height() > 0) {
      matrix.setRectToRect(bounds, new RectF(clip), Matrix.ScaleToFit.CENTER);
    }
    drawWithOpacity(canvas, bitmap, matrix, 255);
  }

  @Override
  public void draw(Canvas canvas, Bitmap bitmap) {
    drawWithBitmap(canvas, bitmap, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
  }

  @Override
  public void invalidate() {
  }
}
