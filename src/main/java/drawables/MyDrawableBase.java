package drawables;

import pl.droidsonroids.gif.e_2;

/**
 * Base class of the frame sources that decode through a handle of their own (GIF and WebP
 * decoders, bitmap files): each implements the source calls itself and takes the frame buffer
 * format of e_2 unless it says otherwise.
 */
public abstract class MyDrawableBase implements e_2 {
}
