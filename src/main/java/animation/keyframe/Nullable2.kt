/*
 * Declares a single getter that returns an untyped value, which may be null.
 */
package animation.keyframe

interface Nullable2 {
    fun get(): Any?
}
