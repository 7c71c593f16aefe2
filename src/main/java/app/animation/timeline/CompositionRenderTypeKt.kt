package app.animation.timeline

/**
 * Type name used to identify CompositionRender entries.
 */
val compositionRenderTypeName = "CompositionRender"

/** The type name above, as the composition renderers read it for their log tag. */
fun getTypeName(): String = compositionRenderTypeName
