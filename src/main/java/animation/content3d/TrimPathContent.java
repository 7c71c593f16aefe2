package animation.content3d;

import android.graphics.Path;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.model.content.AlbumMediaFragment;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.persist.TrimPathType;

import animation.keyframe.WorldCoordinates;
import app.geometry.MathUtils;

/**
 * Trim of the paths in its group: only the part between start and end (percent of the length,
 * moved round by the offset in degrees) is drawn.
 */
public class TrimPathContent extends BaseContent implements ModifierContent {

  public final BaseLayer layer;
  public final TrimPathType type;
  public final BaseKeyframeAnimation<Float, Float> startAnimation;
  public final BaseKeyframeAnimation<Float, Float> endAnimation;
  public final BaseKeyframeAnimation<Float, Float> offsetAnimation;

  public TrimPathContent(BaseLayer layer, AlbumMediaFragment trimPath) {
    super(trimPath);
    this.layer = layer;
    TrimPathType trimType = trimPath.getTrimPathState().type;
    this.type = trimType != null ? trimType : TrimPathType.Simultaneously;
    startAnimation = trimPath.getStart().createAnimation();
    endAnimation = trimPath.getEnd().createAnimation();
    offsetAnimation = trimPath.getOffset().createAnimation();
    layer.addKeyframe(startAnimation);
    layer.addKeyframe(endAnimation);
    layer.addKeyframe(offsetAnimation);
  }

  public TrimPathType getType() {
    return type;
  }

  public BaseKeyframeAnimation<?, Float> getStart() {
    return startAnimation;
  }

  public BaseKeyframeAnimation<?, Float> getEnd() {
    return endAnimation;
  }

  public BaseKeyframeAnimation<?, Float> getOffset() {
    return offsetAnimation;
  }

  /** Keeps the whole path: start 0, end 100 and no offset. */
  public boolean isInactive() {
    return valueOf(startAnimation.getCurrentValue(), 0f) == 0f
        && valueOf(endAnimation.getCurrentValue(), 100f) == 100f
        && valueOf(offsetAnimation.getCurrentValue(), 0f) % 360f == 0f;
  }

  @Override
  public void setProgress(float progress) {
    startAnimation.setProgress(progress);
    endAnimation.setProgress(progress);
    offsetAnimation.setProgress(progress);
  }

  /** Trims the path in place with the values now. */
  public void apply(Path path) {
    MathUtils.applyTrimPath(path, valueOf(startAnimation.getCurrentValue(), 0f) / 100f,
        valueOf(endAnimation.getCurrentValue(), 100f) / 100f,
        valueOf(offsetAnimation.getCurrentValue(), 0f) / 360f);
  }

  /** Trims the path in place with the values at a progress of the layer. */
  public void applyAt(Path path, float progress) {
    MathUtils.applyTrimPath(path, valueOf(startAnimation.getValueAt(progress), 0f) / 100f,
        valueOf(endAnimation.getValueAt(progress), 100f) / 100f,
        valueOf(offsetAnimation.getValueAt(progress), 0f) / 360f);
  }

  @Override
  public ContentRender toContentModel(WorldCoordinates coordinates) {
    TrimPathFrameData data = new TrimPathFrameData(getId());
    data.start = valueOf(startAnimation.getCurrentValue(), 0f);
    data.end = valueOf(endAnimation.getCurrentValue(), 100f);
    data.offset = valueOf(offsetAnimation.getCurrentValue(), 0f);
    data.type = type;
    return data;
  }

  private static float valueOf(Float value, float fallback) {
    return value != null ? value : fallback;
  }
}
