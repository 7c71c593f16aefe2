/*
 * Defines an empty mask, 0, and a mask with both low bits set, 3, which equals 1 or 2.
 */
package animation.keyframe

object RenderFlagsZero {
    const val FLAG_NONE: Int = 0x00000000

    const val FLAG_ALL: Int = 0x00000003
}
