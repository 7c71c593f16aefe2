/*
 * Value key for a width and height pair, where equality requires the same concrete class and both
 * sizes.
 */
package animation.keyframe

class SceneSizeToken(val width: Int, val height: Int) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SceneSizeToken

        if (width != other.width) return false
        return height == other.height
    }

    override fun hashCode(): Int {
        // For example, 100 by 50 hashes to 100*31+50 = 3150.
        return width * 31 + height
    }

    override fun toString(): String {
        return "SceneSizeToken(width=$width, height=$height)"
    }
}
