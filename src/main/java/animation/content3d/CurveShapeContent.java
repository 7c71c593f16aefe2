package animation.content3d;

import android.graphics.Path;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.model.content.CurveShapeData;
import com.airbnb.lottie.model.content.IShapeData;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.persist.TrimPathType;

import java.util.List;

import animation.keyframe.WorldCoordinates;

/**
 * Path of a free shape drawn with the pen: its animated shape data as a path.
 */
public class CurveShapeContent extends BaseContent implements PathContent {

  public final BaseLayer layer;
  public final BaseKeyframeAnimation<IShapeData, Path> shapeAnimation;
  @Nullable
  public TrimPathContent trimPath;
  public final Path path = new Path();
  public boolean valid;

  @SuppressWarnings("unchecked")
  public CurveShapeContent(BaseLayer layer, CurveShapeData shape) {
    super(shape);
    this.layer = layer;
    shapeAnimation = (BaseKeyframeAnimation<IShapeData, Path>) shape.getPathAnimation().createAnimation();
    layer.addKeyframe(shapeAnimation);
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
    shapeAnimation.setProgress(progress);
    valid = false;
  }

  @Override
  public synchronized Path getPath(@Nullable RectF outBounds) {
    if (!valid) {
      path.reset();
      Path shapePath = shapeAnimation.getCurrentValue();
      if (shapePath != null) {
        path.set(shapePath);
      }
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
    float progress = layer.getLayer().timeToProgress(frame);
    Path framePath = new Path();
    Path shapePath = shapeAnimation.getValueAt(progress);
    if (shapePath != null) {
      framePath.set(shapePath);
    }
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
    ShapeContentDataPerFrame data = new ShapeContentDataPerFrame(getId());
    data.setShape(shapeAnimation.getValue());
    data.setNext(trimPath != null ? trimPath.toContentModel(coordinates) : null);
    return data;
  }
}
