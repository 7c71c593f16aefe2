/*
 * Holds one integer flag constant that has only the lowest bit set.
 */
package animation.keyframe

object RenderFlagOne {
    const val FLAG_ONE: Int = 0x00000001
}
