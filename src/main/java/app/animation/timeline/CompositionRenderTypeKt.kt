package app.animation.timeline

/**
 * Type name used to identify CompositionRender entries.
 */
val compositionRenderTypeName = "CompositionRender"
