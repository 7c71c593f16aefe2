package animation.content3d;

import android.graphics.Path;
import android.graphics.RectF;

import androidx.annotation.Nullable;

/**
 * A content that gives a path: the fills and strokes after it in the group draw along it.
 */
public interface PathContent extends Content {

  /** The path now, in layer pixels; outBounds (may be null) gets its bounds. */
  Path getPath(@Nullable RectF outBounds);

  /** The path at a frame of the layer; outBounds (may be null) gets its bounds. */
  Path getPathAtFrame(@Nullable RectF outBounds, double frame);

  /** The values behind the path changed; the next getPath builds it again. */
  void invalidate();
}
