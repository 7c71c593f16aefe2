package drawables;

import pl.droidsonroids.gif.FrameSource;

/**
 * Base class of the frame sources that decode through a handle of their own (GIF and WebP
 * decoders, bitmap files): each implements the source calls itself and takes the frame buffer
 * format of FrameSource unless it says otherwise.
 */
public abstract class MyDrawableBase implements FrameSource {
}
