package animation.content3d;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.model.content.ShapeRectangle;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.TrimPathType;

import java.util.List;

import animation.keyframe.WorldCoordinates;

/**
 * Path of a rectangle with rounded corners; its top left corner is at the group's origin, like the
 * ellipse of CircleDrawable.
 */
public class RectangleContent extends BaseContent implements PathContent {

  public final BaseLayer layer;
  public final ShapeRectangle rectangle;
  public final BaseKeyframeAnimation<android.graphics.PointF, android.graphics.PointF> sizeAnimation;
  @Nullable
  public final BaseKeyframeAnimation<Float, Float> cornerRadiusAnimation;
  @Nullable
  public TrimPathContent trimPath;
  public final Path path = new Path();
  public boolean valid;

  public RectangleContent(BaseLayer layer, ShapeRectangle rectangle) {
    super(rectangle);
    this.layer = layer;
    this.rectangle = rectangle;
    sizeAnimation = rectangle.getSize().createAnimation();
    layer.addKeyframe(sizeAnimation);
    cornerRadiusAnimation = rectangle.getCornerRadius() != null ? rectangle.getCornerRadius().createAnimation() : null;
    if (cornerRadiusAnimation != null) {
      layer.addKeyframe(cornerRadiusAnimation);
    }
  }

  @Override
  public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
    trimPath = null;
    for (Content content : contentsBefore) {
      if (content instanceof TrimPathContent
          && ((TrimPathContent) content).getType() == TrimPathType.Simultaneously) {
        trimPath = (TrimPathContent) content;
      }
    }
    valid = false;
  }

  @Override
  public void setProgress(float progress) {
    sizeAnimation.setProgress(progress);
    if (cornerRadiusAnimation != null) {
      cornerRadiusAnimation.setProgress(progress);
    }
    valid = false;
  }

  private Layer modelLayer() {
    return layer.getLayer();
  }

  /** Size in layer pixels from the stored (layer relative) size. */
  private PointF pixelSize(PointF size) {
    return size != null ? modelLayer().getScreenContext().toPixelPoint(size) : new PointF();
  }

  private float pixelRadius(Float radius) {
    return radius != null ? modelLayer().getScreenContext().mapLength(radius) : 0f;
  }

  private static void buildRect(Path path, PointF size, float radius) {
    path.reset();
    float r = Math.max(0f, Math.min(radius, Math.min(size.x, size.y) / 2f));
    if (r > 0) {
      path.addRoundRect(new RectF(0, 0, size.x, size.y), r, r, Path.Direction.CW);
    } else {
      path.addRect(new RectF(0, 0, size.x, size.y), Path.Direction.CW);
    }
  }

  @Override
  public synchronized Path getPath(@Nullable RectF outBounds) {
    if (!valid) {
      buildRect(path, pixelSize(sizeAnimation.getCurrentValue()),
          cornerRadiusAnimation != null ? pixelRadius(cornerRadiusAnimation.getCurrentValue()) : 0f);
      if (trimPath != null) {
        trimPath.apply(path);
      }
      valid = true;
    }
    if (outBounds != null) {
      path.computeBounds(outBounds, true);
    }
    return path;
  }

  @Override
  public Path getPathAtFrame(@Nullable RectF outBounds, double frame) {
    float progress = modelLayer().timeToProgress(frame);
    Path framePath = new Path();
    buildRect(framePath, pixelSize(sizeAnimation.getValueAt(progress)),
        cornerRadiusAnimation != null ? pixelRadius(cornerRadiusAnimation.getValueAt(progress)) : 0f);
    if (trimPath != null) {
      trimPath.applyAt(framePath, progress);
    }
    if (outBounds != null) {
      framePath.computeBounds(outBounds, true);
    }
    return framePath;
  }

  @Override
  public void invalidate() {
    valid = false;
  }

  @Override
  public ContentRender toContentModel(WorldCoordinates coordinates) {
    RectangleDataPerFrame data = new RectangleDataPerFrame(getId());
    data.setSize(pixelSize(sizeAnimation.getCurrentValue()));
    data.setCornerRadius(cornerRadiusAnimation != null ? pixelRadius(cornerRadiusAnimation.getCurrentValue()) : 0f);
    data.setRoundness(trimPath != null ? trimPath.toContentModel(coordinates) : null);
    return data;
  }
}
