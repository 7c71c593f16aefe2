package decoder

import pl.droidsonroids.gif.FrameSource

/**
 * Base of the frame sources that are not GIF drawables (such as video): a frame source a drawable
 * plays, whose every frame operation the subclass supplies.
 */
abstract class FrameDecoder : FrameSource
