/*
 * Holds a per-frame snapshot of a content group: its child renders, float values and scale. Two
 * snapshots are equal by value when all of these and the parent's state match.
 */
package animation.content3d

import java.util.Arrays

class ContentGroupDataPerFrame(id: Long): ContentRender(id) {
    val children: ArrayList<ContentRender> = ArrayList<ContentRender>()
    var values = FloatArray(0)
    var scale: Float = 1f

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as ContentGroupDataPerFrame

        if (children != other.children) return false
        // The arrays are compared by content rather than by identity, and hashCode uses
        // contentHashCode to match.
        if (!values.contentEquals(other.values)) return false
        if (scale != other.scale) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + children.hashCode()
        result = 31 * result + values.contentHashCode()
        result = 31 * result + scale.hashCode()
        return result
    }
}
