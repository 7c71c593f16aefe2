/*
 * Defines two distinct single-bit flags, 1 and 2, which can be combined with bitwise or.
 */
package animation.keyframe

object RenderFlagsTwo {

    const val FLAG_A: Int = 0x00000001

    const val FLAG_B: Int = 0x00000002
}
