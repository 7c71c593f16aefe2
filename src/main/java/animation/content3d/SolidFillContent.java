/*
 * Fills paths with one animated colour at an animated opacity. setContents collects sibling
 * PathContent items; drawWithOpacity draws their combined path under a matrix, while draw fills
 * the whole bitmap, and both reuse one paint. The colour and opacity alphas are multiplied
 * together, and in drawWithOpacity with the caller's alpha as well.
 */
package animation.content3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import animation.keyframe.WorldCoordinates;
import app.geometry.MiscUtils;
import app.util2.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class SolidFillContent extends BaseContent implements DrawingContent, Content {

  /**
   * Reused across draws; its colour and alpha are reset at the start of each draw method.
   */
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public final com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation<Integer, Integer> colorAnimation;
  public final com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation<Integer, Integer> opacityAnimation;

  public final List<PathContent> contents = new ArrayList<>();

  public com.airbnb.lottie.model.layer.BaseLayer layer;

  public SolidFillContent(com.airbnb.lottie.model.layer.BaseLayer layer,
      com.airbnb.lottie.model.content.ShapeFill shapeFill) {
    super(shapeFill);
    this.layer = layer;
    // With no colour or no opacity the animations stay null and nothing is registered on the
    // layer; the draw, model and transparency methods read both without checking, so they expect
    // both to be present.
    if ((shapeFill.getColor() == null) || (shapeFill.getOpacity() == null)) {
      colorAnimation = null;
      opacityAnimation = null;
      return;
    }
    Path path = new Path();
    path.setFillType(shapeFill.getFillType());

    // Added to the layer so the values advance with its keyframes.
    colorAnimation = shapeFill.getColor().createAnimation();
    layer.addKeyframe(colorAnimation);
    opacityAnimation = shapeFill.getOpacity().createAnimation();
    layer.addKeyframe(opacityAnimation);
  }

  @Override public void setContents(List<Content> contentsBefore,
      List<Content> contentsAfter) {
    // Keeps only the PathContent entries from contentsAfter, replacing the previous list.
    contents.clear();
    for (int i = 0; i < contentsAfter.size(); i++) {
      Content content = contentsAfter.get(i);
      if (content instanceof PathContent) {
        contents.add((PathContent) content);
      }
    }
  }

  @Override public ContentRender toContentModel(WorldCoordinates coordinates) {
    FillFrameData data = new FillFrameData(getId());
    // The current colour animation value is what gets passed to setFillRule.
    data.setFillRule(colorAnimation.getValue());
    data.setAlpha(opacityAnimation.getValue());
    return data;
  }

  @Override public void invalidate() {
  }

  @Override public void getBounds(RectF outBounds, Matrix parentMatrix) {
    Path path = new Path();
    RectF bounds = new RectF();
    // outBounds is not reset, so a non-empty incoming rectangle is unioned with the mapped path
    // bounds.
    for (int i = 0; i < contents.size(); i++) {
      PathContent content = contents.get(i);
      path.addPath(content.getPath(bounds), parentMatrix);
      parentMatrix.mapRect(bounds);
      if (outBounds.isEmpty()) {
        outBounds.set(bounds);
      } else {
        outBounds.union(bounds);
      }
      bounds.setEmpty();
    }
    // Grows the result by one pixel on each side, so (10, 10, 50, 50) becomes (9, 9, 51, 51).
    outBounds.set(outBounds.left - 1, outBounds.top - 1, outBounds.right + 1,
        outBounds.bottom + 1);
  }

  @Override public void draw(Canvas canvas, Bitmap bitmap) {
    int intColor = colorAnimation.getValue();
    paint.setColor(intColor);

    // The colour's own alpha times the opacity: colour alpha 255 and opacity 50 give 0.5, stored
    // as 127.
    float alpha = (Color.alpha(intColor) / 255f) * opacityAnimation.getValue() / 100f;
    int alphaint = (int) (alpha * 255f);
    paint.setAlpha(MiscUtils.clamp(alphaint, 0, 255));

    canvas.drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
  }

  @Override
  public void drawWithOpacity(Canvas canvas, Bitmap bitmap, Matrix matrix, int alpha) {
    int intColor = colorAnimation.getValue();
    paint.setColor(intColor);

    float f1 = alpha / 255f;
    float colorAlpha = Color.alpha(intColor) / 255f;
    float opacityAlpha = (float) opacityAnimation.getValue() / 100;
    // Three factors multiply, for example alpha 255, colour alpha 128 and opacity 100 give 128.
    float a = f1 * colorAlpha * opacityAlpha;
    int alphaint = (int) (255f * a);
    paint.setAlpha(MiscUtils.clamp(alphaint, 0, 255));

    Path path = new Path();
    for (int i = 0; i < contents.size(); i++) {
      PathContent content = contents.get(i);
      // Bounds are not needed here, so null is passed instead of a rectangle.
      path.addPath(content.getPath(null), matrix);
    }
    canvas.drawPath(path, paint);
  }

  @Override public void getBoundsAtFrame(RectF outBounds, double frame) {
    Path path = new Path();
    RectF bounds = new RectF();
    for (int i = 0; i < contents.size(); i++) {
      PathContent content = contents.get(i);
      path.addPath(content.getPathAtFrame(bounds, frame), BitmapUtils.matrix);
      if (outBounds.isEmpty()) {
        outBounds.set(bounds);
      } else {
        outBounds.union(bounds);
      }
      bounds.setEmpty();
    }
    // Uses the paths at the given frame and applies the same one-pixel margin as getBounds.
    outBounds.set(outBounds.left - 1, outBounds.top - 1, outBounds.right + 1, outBounds.bottom + 1);
  }

  public boolean hasTransparency() {
    // Opacity below 100 or colour alpha below 255 makes the fill transparent.
    if (opacityAnimation.getValue() < 100) {
      return true;
    }

    int color = colorAnimation.getValue();
    int alpha = Color.alpha(color);
    return alpha < 255;
  }
}
