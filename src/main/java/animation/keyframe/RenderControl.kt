/*
 * Declares buffer clearing with keep flags, flushing and release operations for a renderer.
 */
package animation.keyframe

interface RenderControl {

    fun clearBuffers(keepColor: Boolean, keepDepth: Boolean)

    fun flush()

    fun release()
}
