package app.media.renderer

/** A panel drawn over the preview; it says whether it takes touches. */
interface Renderable {
    fun isInteractive(): Boolean
}
