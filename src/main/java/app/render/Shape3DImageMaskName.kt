package app.render

/**
 * Log tag used by MaskLayer.
 */
object Shape3DImageMaskName {
    const val NAME = "Shape3DImageMask"

    val name: String
        get() = NAME
}
