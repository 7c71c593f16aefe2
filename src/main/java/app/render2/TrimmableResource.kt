package app.render2

/** A named engine resource that can drop what it holds before the engine's caches go. */
interface TrimmableResource {
    fun trim()
}
