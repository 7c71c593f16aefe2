/*
 * Strokes paths with a linear or radial gradient, reusing the stroke drawing of BaseStrokeContent
 * and only supplying the shader. Before each draw the animated start and end points, given as
 * fractions, are turned into absolute points inside a rectangle: the paths' bounds under the
 * parent matrix in drawWithOpacity, or the clip rectangle in drawWithBitmap. These absolute points
 * live in the startPoint and endPoint fields and feed both the gradient and the debug handles. The
 * gradient caches are cleared by invalidate and by a listener that is registered on the
 * composition in the constructor and removed in finalize.
 */
package animation.content3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import animation.keyframe.WorldCoordinates;
import app.geometry.MathUtils;
import android.util.LongSparseArray;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.persist.GradientType;

public class GradientStrokeContent extends BaseStrokeContent {
  public final LongSparseArray<LinearGradient> linearGradientCache = new LongSparseArray<>();
  public final LongSparseArray<RadialGradient> radialGradientCache = new LongSparseArray<>();
  /**
   * Scratch rectangle that updateGradientPoints refills from getBounds on each call.
   */
  public final RectF bounds = new RectF();
  public final Paint debugPaint;
  public float handleRadius;

  public final com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation<GradientColor, GradientColor> gradientColorAnimation;
  public final com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation<PointF, PointF> startPointAnimation;
  public final com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation<PointF, PointF> endPointAnimation;

  /**
   * Uses the fill's factory so the listener clears this object's own caches.
   */
  public LottieComposition.v_2 listener =
      GradientFillContent.createCacheListener(linearGradientCache, radialGradientCache);

  /**
   * Absolute gradient points, overwritten by the update methods; they must be refreshed before
   * building a shader or drawing handles.
   */
  public final PointF startPoint = new PointF();
  public final PointF endPoint = new PointF();

  public GradientStrokeContent(com.airbnb.lottie.model.layer.BaseLayer layer,
      com.airbnb.lottie.model.content.GradientStroke stroke) {
    super(layer, stroke, stroke.getOpacityState(), stroke.getWidthState(), stroke.getDashValues(),
        stroke.getOffsetState());
    debugPaint = new Paint();
    debugPaint.setColor(Color.BLUE);
    debugPaint.setStyle(Paint.Style.FILL);
    handleRadius = 5 * MathUtils.getDpScale();
    // The gradient colour, start and end animations come from the model's r0, v0 and p0 and are
    // added to the layer so they advance with its keyframes.
    gradientColorAnimation = stroke.r0().createAnimation();
    layer.addKeyframe(gradientColorAnimation);

    startPointAnimation = stroke.v0().createAnimation();
    layer.addKeyframe(startPointAnimation);

    endPointAnimation = stroke.p0().createAnimation();
    layer.addKeyframe(endPointAnimation);
    this.layer.composition.addBoundsListener(listener);
  }

  public void updateGradientPoints(Matrix parentMatrix) {
    // Bounds are measured under parentMatrix first, so the points are placed in the same space the
    // stroke is drawn in.
    getBounds(bounds, parentMatrix);
    updatePointsFromBounds(bounds);
  }

  public void updatePointsFromRect(Rect bounds) {
    PointF startPoint = startPointAnimation.getValue();
    PointF endPoint = endPointAnimation.getValue();
    // Integer version for clip rectangles: with bounds (0, 0, 200, 100) and a start of (0.5, 0.25)
    // the point becomes (100, 25).
    this.startPoint.set(bounds.left + (startPoint.x * bounds.width()),
        bounds.top + (startPoint.y * bounds.height()));
    this.endPoint.set(bounds.left + (endPoint.x * bounds.width()),
        bounds.top + (endPoint.y * bounds.height()));
  }

  public void updatePointsFromBounds(RectF boundsF) {
    PointF startPoint = startPointAnimation.getValue();
    PointF endPoint = endPointAnimation.getValue();
    this.startPoint.set(boundsF.left + (startPoint.x * boundsF.width()),
        boundsF.top + (startPoint.y * boundsF.height()));
    this.endPoint.set(boundsF.left + (endPoint.x * boundsF.width()),
        boundsF.top + (endPoint.y * boundsF.height()));
  }

  public void drawDebugHandles(Canvas canvas) {
    // Handles show only when the composition is not playing, its preview cache is not off and the
    // model's z0() is true; blue marks the start, red the end.
    if (!layer.composition.isPlaying() &&
        !layer.composition.isPreviewCacheOff() &&
        ((com.airbnb.lottie.model.content.GradientStroke) getModel()).z0()) {
      debugPaint.setColor(Color.BLUE);
      canvas.drawCircle(startPoint.x, startPoint.y, handleRadius, debugPaint);
      debugPaint.setColor(Color.RED);
      canvas.drawCircle(endPoint.x, endPoint.y, handleRadius, debugPaint);
    }
  }

  public final LinearGradient createLinearGradient(PointF startPoint, PointF end) {
    GradientColor gradientColor = gradientColorAnimation.getValue();
    int[] colors = gradientColor.getColors();
    float[] positions = gradientColor.getPositions();
    LinearGradient lg =
        new LinearGradient(startPoint.x, startPoint.y, end.x, end.y, colors, positions,
            Shader.TileMode.CLAMP);
    return lg;
  }

  public final RadialGradient createRadialGradient(PointF startPoint, PointF end) {
    GradientColor gradientColor = gradientColorAnimation.getValue();
    int[] colors = gradientColor.getColors();
    float[] positions = gradientColor.getPositions();
    float x0 = startPoint.x;
    float y0 = startPoint.y;
    float x1 = end.x;
    float y1 = end.y;
    // The radius is the start-to-end distance, so start (10, 10) and end (13, 14) give a radial
    // gradient of radius 5.
    float r = (float) Math.hypot(x1 - x0, y1 - y0);
    RadialGradient rg =
        new RadialGradient(x0, y0, r, colors, positions, Shader.TileMode.CLAMP);
    return rg;
  }

  @Override public ContentRender toContentModel(WorldCoordinates coordinates) {
    GradientStrokeData data = new GradientStrokeData(getId());
    // Shared stroke properties are written before the gradient-specific ones.
    applyStrokeTo(data, coordinates);
    data.setGradientColor(gradientColorAnimation.getValue());
    data.setStartPoint(startPointAnimation.getValue());
    data.setEndPoint(endPointAnimation.getValue());
    // The model's u0() supplies the gradient type here, and the draw methods use it to choose
    // linear or radial.
    data.setGradientType(((com.airbnb.lottie.model.content.GradientStroke)getModel()).u0());
    return data;
  }

  @Override
  public void finalize() throws Throwable {
    layer.composition.removeBoundsListener(listener);
    super.finalize();
  }

  @Override public void drawWithOpacity(Canvas canvas, Bitmap bitmap, Matrix parentMatrix, int alpha) {
    updateGradientPoints(parentMatrix);

    // The shader must be set on the inherited paint before the base class draws, since the base
    // draw uses that paint.
    Shader shader = ((com.airbnb.lottie.model.content.GradientStroke)getModel()).u0() == GradientType.Linear ? createLinearGradient(startPoint, endPoint) : createRadialGradient(startPoint, endPoint);
    paint.setShader(shader);
    super.drawWithOpacity(canvas, bitmap, parentMatrix, alpha);
  }

  @Override public void invalidate() {
    radialGradientCache.clear();
    linearGradientCache.clear();
  }

  @Override public void drawWithBitmap(Canvas canvas, Bitmap bitmap, Rect clip) {
    // A copy is scaled, so the caller's rectangle is left unchanged.
    Rect clipBounds = new Rect(clip);
    // Scales the clip down when the bitmap is smaller than it.
    if ( bitmap.getHeight() < clipBounds.height() || bitmap.getWidth() < clipBounds.width()) {
      Matrix matrix = new Matrix();
      // Scales about the clip's centre by the bitmap-to-clip ratio, for example a clip of (0, 0,
      // 400, 200) and a 200 by 100 bitmap give (100, 50, 300, 150); edges are truncated to ints.
      matrix.setScale (((float)bitmap.getWidth()) / clipBounds.width(),  ((float)bitmap.getHeight()) / clipBounds.height(),  clipBounds.centerX(), clipBounds.centerY() );
      RectF clipBoundsF = new RectF(clipBounds);
      matrix.mapRect(clipBoundsF);
      clipBounds.set((int)clipBoundsF.left, (int)clipBoundsF.top, (int)clipBoundsF.right, (int)clipBoundsF.bottom);
    }
    // The points are placed in the possibly shrunk clip, and the same rectangle is passed to the
    // base draw, so the gradient lines up with what is stroked.
    updatePointsFromRect(clipBounds);

    Shader shader = ((com.airbnb.lottie.model.content.GradientStroke)getModel()).u0() == GradientType.Linear ? createLinearGradient(startPoint, endPoint) : createRadialGradient(startPoint, endPoint);
    paint.setShader(shader);
    super.drawWithBitmap(canvas, bitmap, clipBounds);
  }

  @Override public Paint.Cap getStrokeCap() {
    return ((com.airbnb.lottie.model.content.GradientStroke) getModel()).getCapType().toPaintCap();
  }

  @Override public Paint.Join getStrokeJoin() {
    return ((com.airbnb.lottie.model.content.GradientStroke) getModel()).getJoinType().toPaintJoin();
  }
}
