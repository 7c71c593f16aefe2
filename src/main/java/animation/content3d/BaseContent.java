package animation.content3d;

import java.util.List;

import com.airbnb.lottie.model.content.ShapeContent;

/**
 * Base of the drawn contents: keeps the model item; contents that look at their neighbours or move
 * animations of their own override setContents and setProgress.
 */
public abstract class BaseContent implements Content {

  public final ShapeContent model;

  protected BaseContent(ShapeContent model) {
    this.model = model;
  }

  public ShapeContent getModel() {
    return model;
  }

  @Override
  public ShapeContent getContentModel() {
    return model;
  }

  @Override
  public long getId() {
    return model.getId();
  }

  @Override
  public String getName() {
    return model.getName();
  }

  @Override
  public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
  }

  @Override
  public void setProgress(float progress) {
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + getName() + "}";
  }
}
