package animation.content3d;

import java.util.List;

import animation.keyframe.WorldCoordinates;

/**
 * What a shape model item becomes on a drawn shape layer: fills, strokes, paths, trims and the
 * groups holding them. It knows the model it came from, the contents around it in its group, and
 * gives the values it shows at a frame for the 3D side.
 */
public interface Content {

  long getId();

  String getName();

  /** The model item this content draws. */
  com.airbnb.lottie.model.content.ShapeContent getContentModel();

  /**
   * Tells the content what stands before it (drawn earlier, and the group's outer contents) and
   * after it in its group; fills and strokes take the paths, paths take the trims.
   */
  void setContents(List<Content> contentsBefore, List<Content> contentsAfter);

  /** Moves the content's animations to a progress of the layer. */
  void setProgress(float progress);

  /** The values the content shows now, for the 3D side. */
  ContentRender toContentModel(WorldCoordinates coordinates);
}
