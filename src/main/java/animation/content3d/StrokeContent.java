package animation.content3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.model.content.ShapeStroke;
import com.airbnb.lottie.model.layer.BaseLayer;

import animation.keyframe.WorldCoordinates;

/**
 * Drawn stroke of one animated colour.
 */
public class StrokeContent extends BaseStrokeContent {

  public final BaseKeyframeAnimation<Integer, Integer> colorAnimation;

  public StrokeContent(BaseLayer layer, ShapeStroke stroke) {
    super(layer, stroke, stroke.getOpacityState(), stroke.getWidthState(), stroke.getDashValues(),
        stroke.getOffsetState());
    colorAnimation = stroke.getColorAnimatable().createAnimation();
    layer.addKeyframe(colorAnimation);
  }

  public int getColorValue() {
    Integer color = colorAnimation.getCurrentValue();
    return color != null ? color : 0xFFFFFFFF;
  }

  @Override
  public void setProgress(float progress) {
    super.setProgress(progress);
    colorAnimation.setProgress(progress);
  }

  @Override
  public ContentRender toContentModel(WorldCoordinates coordinates) {
    SolidStrokeData data = new SolidStrokeData(getId());
    applyStrokeTo(data, coordinates);
    data.color = getColorValue();
    return data;
  }

  @Override
  protected int getPaintAlpha() {
    return (getColorValue() >>> 24) & 0xff;
  }

  @Override
  public void drawWithOpacity(Canvas canvas, Bitmap bitmap, Matrix matrix, int parentAlpha) {
    paint.setShader(null);
    paint.setColor(getColorValue());
    super.drawWithOpacity(canvas, bitmap, matrix, parentAlpha);
  }
}
