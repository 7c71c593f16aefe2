/*
 * Holds a fill's frame state on top of ContentRender: the child renders it covers, a fill rule and
 * an alpha that starts at 255. Equality and hashing cover all of them plus the base state.
 */
package animation.content3d

class FillFrameData(id: Long) : ContentRender(id) {
    val items = ArrayList<ContentRender>()
    var fillRule = 0
    var alpha = 255
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as FillFrameData

        if (fillRule != other.fillRule) return false
        if (alpha != other.alpha) return false
        // List equality is ordered, so the same items in a different order make the two frames
        // unequal.
        if (items != other.items) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + fillRule
        result = 31 * result + alpha
        result = 31 * result + items.hashCode()
        return result
    }
}
