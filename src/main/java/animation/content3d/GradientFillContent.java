/*
 * Fills with a linear or radial gradient whose colours, opacity and start and end points come from
 * keyframe animations registered on the owning layer. setContents collects the sibling PathContent
 * items, and getBounds, drawWithOpacity and getBoundsAtFrame combine their paths. draw paints the
 * gradient over the whole bitmap, placing the animated points as fractions of the bitmap size,
 * while drawWithOpacity places them as fractions of the paths' bounds and then maps them with the
 * given matrix. Two gradient caches are cleared by invalidate and by a bounds listener that is
 * registered on the composition in the constructor and removed in finalize.
 */
package animation.content3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.Nullable;

import animation.keyframe.WorldCoordinates;
import app.geometry.MiscUtils;
import app.geometry.MathUtils;
import app.util2.BitmapUtils;
import android.util.LongSparseArray;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.persist.GradientType;

import java.util.ArrayList;
import java.util.List;

public class GradientFillContent extends BaseContent implements DrawingContent, Content {

  /**
   * Keyed gradient caches; invalidate, the bounds listener callback and nothing else shown here
   * touch them, and they only ever clear them.
   */
  public final LongSparseArray<LinearGradient> linearGradientCache = new LongSparseArray<>();
  public final LongSparseArray<RadialGradient> radialGradientCache = new LongSparseArray<>();
  /**
   * Sibling paths this fill covers, rebuilt by setContents.
   */
  public final List<PathContent> contents = new ArrayList<>();

  public com.airbnb.lottie.model.layer.BaseLayer layer;
  /**
   * Derived as the layer's base time divided by 32 and truncated, so a base time of 100 gives 3.
   */
  public final int cacheSteps;
  public final com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation<GradientColor, GradientColor> gradientColorAnimation;
  public final com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation<Integer, Integer> opacityAnimation;
  public final com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation<PointF, PointF> startPointAnimation;
  public final com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation<PointF, PointF> endPointAnimation;

  /**
   * Optional; when set, its value is applied to the paint in both draw paths.
   */
  @Nullable public com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation<ColorFilter, ColorFilter> colorFilterAnimation;

  /**
   * Built at field initialisation so it exists before the constructor registers it, and the same
   * instance must be passed to removeBoundsListener in finalize.
   */
  public LottieComposition.v_2 listener = createCacheListener(linearGradientCache, radialGradientCache);

  /** A listener that clears both caches and holds no content, shared with the stroke's. */
  static LottieComposition.v_2 createCacheListener(
      final LongSparseArray<LinearGradient> linearCache,
      final LongSparseArray<RadialGradient> radialCache) {
    // The callback ignores both rectangles and just empties the two caches it was given, so fill
    // and stroke share one behaviour.
    return new LottieComposition.v_2() {
      @Override public void a(RectF oldRect, RectF newRect) {
        linearCache.clear();
        radialCache.clear();
      }
    };
  }

  public GradientFillContent(com.airbnb.lottie.model.layer.BaseLayer layer,
      com.airbnb.lottie.model.content.GradientFillContent gradientFill) {
    super(gradientFill);
    this.layer = layer;
    this.cacheSteps = (int) (layer.getLayer().getBaseTime() / 32.0);

    // Each animation is added to the layer so it advances with the layer's keyframes; all four
    // must exist before any draw method reads them.
    gradientColorAnimation = gradientFill.getColor().createAnimation();
    layer.addKeyframe(gradientColorAnimation);

    opacityAnimation = gradientFill.getOpacity().createAnimation();
    layer.addKeyframe(opacityAnimation);
    startPointAnimation = gradientFill.start.createAnimation();
    layer.addKeyframe(startPointAnimation);

    endPointAnimation = gradientFill.getEnd().createAnimation();
    layer.addKeyframe(endPointAnimation);

    // Registered last, after every field is set; finalize undoes it.
    this.layer.composition.addBoundsListener(listener);
  }

  private LinearGradient createLinearGradient(PointF startPoint, PointF endPoint) {
    GradientColor gradientColor = gradientColorAnimation.getValue();
    int[] colors = gradientColor.getColors();
    float[] positions = gradientColor.getPositions();
    LinearGradient shader =
        new LinearGradient(startPoint.x, startPoint.y, endPoint.x, endPoint.y, colors, positions,
            Shader.TileMode.CLAMP);
    return shader;
  }

  private RadialGradient createRadialGradient(PointF startPoint, PointF endPoint) {
    GradientColor gradientColor = gradientColorAnimation.getValue();
    int[] colors = gradientColor.getColors();
    float[] positions = gradientColor.getPositions();
    float x0 = startPoint.x;
    float y0 = startPoint.y;
    float x1 = endPoint.x;
    float y1 = endPoint.y;
    // The radial gradient is centred on the start point with its radius equal to the distance to
    // the end point, for example start (0, 0) and end (30, 40) give radius 50.
    float radius = (float) Math.hypot(x1 - x0, y1 - y0);
    RadialGradient shader =
        new RadialGradient(x0, y0, radius, colors, positions, Shader.TileMode.CLAMP);
    return shader;
  }

  @Override public void setContents(List<Content> contentsBefore,
      List<Content> contentsAfter) {
    // Only PathContent entries from contentsAfter are kept, in their order; contentsBefore is
    // ignored and the previous list is replaced.
    contents.clear();
    for (int i = 0; i < contentsAfter.size(); i++) {
      Content content = contentsAfter.get(i);
      if (content instanceof PathContent) {
        contents.add((PathContent) content);
      }
    }
  }

  @Override public ContentRender toContentModel(WorldCoordinates coordinates) {
    GradientFillData data = new GradientFillData(getId());
    data.setEndPoint(endPointAnimation.getValue());
    data.setStartPoint(startPointAnimation.getValue());
    data.setFillType(getFillModel().getFillType());
    data.setGradientType(getFillModel().getGradientType());
    data.setGradientColor(gradientColorAnimation.getValue());
    // Marked dirty only when the model's isHidden is true and the composition is neither playing
    // nor has its preview cache off; the same condition shows the debug handles in draw.
    boolean dirty = ((com.airbnb.lottie.model.content.GradientFillContent) getModel()).isHidden() &&
        !layer.composition.isPlaying() &&
        !layer.composition.isPreviewCacheOff();
    data.setDirty(dirty);
    // Opacity is passed on in its 0 to 100 form, unscaled.
    data.setAlpha(opacityAnimation.getValue());
    return data;
  }

  @Override public void invalidate() {
    linearGradientCache.clear();
    radialGradientCache.clear();
  }

  @Override public void getBounds(RectF outBounds, Matrix parentMatrix) {
    Path path = new Path();
    RectF bounds = new RectF();
    // Reset first, so the result is only the union of the current paths' bounds mapped by
    // parentMatrix; with no paths it stays empty.
    outBounds.setEmpty();
    for (int i = 0; i < contents.size(); i++) {
      PathContent content = contents.get(i);
      bounds.setEmpty();
      path.addPath(content.getPath(bounds), parentMatrix);
      parentMatrix.mapRect(bounds);
      // While the running rectangle is still empty the next bounds replace it instead of being
      // unioned.
      if (outBounds.isEmpty()) {
        outBounds.set(bounds);
      } else {
        outBounds.union(bounds);
      }
      bounds.setEmpty();
    }
  }

  @Override
  public void finalize() throws Throwable {
    // Unregisters the listener added in the constructor so the composition stops calling into this
    // object.
    layer.composition.removeBoundsListener(listener);
    super.finalize();
  }

  @Override public void draw(Canvas canvas, Bitmap bitmap) {
    Path path = new Path();
    path.setFillType(getFillModel().getFillType());
    RectF clip = new RectF();
    // The gradient spans the whole bitmap: for a 200 by 100 bitmap a start point of (0.5, 0.25)
    // lands at (100, 25).
    clip.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    PointF startPoint = startPointAnimation.getValue();
    PointF endPoint = endPointAnimation.getValue();
    PointF start = new PointF();
    PointF end = new PointF();
    start.set(clip.left + (startPoint.x * clip.width()),
        clip.top + (startPoint.y * clip.height()));
    end.set(clip.left + (endPoint.x * clip.width()),
        clip.top + (endPoint.y * clip.height()));

    Shader shader =
        getFillModel().getGradientType() == GradientType.Linear ?
            createLinearGradient(start, end) : createRadialGradient(start, end);

    // Set up the paint.
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setShader(shader);
    // Opacity is scaled from 0 to 100 into 0 to 255 and clamped, so 50 becomes 127.
    paint.setAlpha(MiscUtils.clamp((int) (opacityAnimation.getValue() / 100f * 255), 0, 255));
    if (colorFilterAnimation != null) {
      paint.setColorFilter(colorFilterAnimation.getValue());
    }

    if (bitmap.getHeight() < clip.height() || bitmap.getWidth() < clip.width()) {
      Matrix matrix = new Matrix();
      matrix.setScale(((float) bitmap.getWidth()) / clip.width(),
          (float) bitmap.getHeight() / clip.height(), clip.centerX(), clip.centerY());
      matrix.mapRect(clip);
    }
    canvas.drawRect(clip, paint);
    // Blue and red circles mark the start and end points under the same condition that sets the
    // dirty flag in toContentModel.
    if (!layer.composition.isPlaying() &&
        !layer.composition.isPreviewCacheOff() &&
        ((com.airbnb.lottie.model.content.GradientFillContent) getModel()).isHidden()) {
      Paint debugPaint = new Paint();
      debugPaint.setStyle(Paint.Style.FILL);
      debugPaint.setColor(Color.BLUE);
      canvas.drawCircle(start.x, start.y, handleRadius, debugPaint);
      debugPaint.setColor(Color.RED);
      canvas.drawCircle(end.x, end.y, handleRadius, debugPaint);
    }
  }
  public float handleRadius = 5 * MathUtils.getDpScale();

  @Override public void drawWithOpacity(Canvas canvas, Bitmap bitmap, Matrix matrix, int alpha) {
    Path path = new Path();
    path.setFillType(getFillModel().getFillType());
    RectF clipBounds = new RectF();
    RectF bounds = new RectF();
    for (int i = 0; i < contents.size(); i++) {
      PathContent content = contents.get(i);
      // Paths are added untransformed so the union below is in local coordinates, where the
      // normalised points are placed before both are mapped by the same matrix.
      path.addPath(content.getPath(bounds), MathUtils.identityMatrix);
      if (clipBounds.isEmpty()) {
        clipBounds.set(bounds);
      } else {
        clipBounds.union(bounds);
      }
      bounds.setEmpty();
    }
    // Transforming the path after the bounds are taken keeps the path and the mapped start and end
    // points in one coordinate space.
    path.transform(matrix);

    PointF startPoint = startPointAnimation.getValue();
    PointF endPoint = endPointAnimation.getValue();
    PointF start = new PointF();
    PointF end = new PointF();
    start.set(clipBounds.left + (startPoint.x * clipBounds.width()),
        clipBounds.top + (startPoint.y * clipBounds.height()));
    end.set(clipBounds.left + (endPoint.x * clipBounds.width()),
        clipBounds.top + (endPoint.y * clipBounds.height()));
    MiscUtils.mapPoint(start, matrix);
    MiscUtils.mapPoint(end, matrix);

    Shader shader =
        getFillModel().getGradientType() == GradientType.Linear ?
            createLinearGradient(start, end) : createRadialGradient(start, end);

    // Set up the paint.
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setShader(shader);
    if (colorFilterAnimation != null) {
      paint.setColorFilter(colorFilterAnimation.getValue());
    }

    // Combines the caller's alpha with the opacity, for example alpha 128 and opacity 50 give
    // 128/255 × 0.5 ≈ 0.251, which becomes 64.
    float a = (alpha / 255f) * (opacityAnimation.getValue() / 100f);
    paint.setAlpha(MiscUtils.clamp((int) (a * 255), 0, 255));

    canvas.drawPath(path, paint);
    if (!layer.composition.isPlaying() &&
        !layer.composition.isPreviewCacheOff() &&
        ((com.airbnb.lottie.model.content.GradientFillContent) getModel()).isHidden()) {
      Paint debugPaint = new Paint();
      debugPaint.setStyle(Paint.Style.FILL);
      debugPaint.setColor(Color.BLUE);
      canvas.drawCircle(start.x, start.y, handleRadius, debugPaint);
      debugPaint.setColor(Color.RED);
      canvas.drawCircle(end.x, end.y, handleRadius, debugPaint);
    }
  }

  @Override public void getBoundsAtFrame(RectF outBounds, double frame) {
    Path path = new Path();
    RectF bounds = new RectF();
    for (int i = 0; i < contents.size(); i++) {
      PathContent content = contents.get(i);
      // Bounds come from each path at the requested frame rather than its current state; outBounds
      // is not reset first, so an existing non-empty value is unioned in.
      path.addPath(content.getPathAtFrame(bounds, frame), BitmapUtils.matrix);
      if (outBounds.isEmpty()) {
        outBounds.set(bounds);
      } else {
        outBounds.union(bounds);
      }
      bounds.setEmpty();
    }
    outBounds
        .set(outBounds.left, outBounds.top, outBounds.right, outBounds.bottom);
  }

  public com.airbnb.lottie.model.content.GradientFillContent getFillModel() {
    return (com.airbnb.lottie.model.content.GradientFillContent) model;
  }

  public boolean hasTransparency() {
    // Any opacity below 100 counts as transparent before the colours are checked.
    int alpha = opacityAnimation.getValue();
    if (alpha < 100) {
      return true;
    }

    GradientColor gradientColor = gradientColorAnimation.getValue();
    // With no gradient colour yet, only the opacity decides, so the result is false here.
    if (gradientColor == null) {
      return false;
    }

    return gradientColor.hasAlpha();
  }
}
