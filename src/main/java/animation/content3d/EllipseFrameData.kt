/*
 * Holds an ellipse's frame state on top of ContentRender: an optional source render, an optional
 * centre point and a reversed flag. Equality and hashing cover all three plus the base class's own
 * comparison.
 */
package animation.content3d

import android.graphics.PointF

class EllipseFrameData(id: Long) : ContentRender(id) {
    var sourceData: ContentRender? = null
    var center: PointF? = null
    var reversed = false
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Needs an exact class match, so an instance of a subclass never equals this one.
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as EllipseFrameData

        if (center != other.center) return false
        if (sourceData != other.sourceData) return false
        if (reversed != other.reversed) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (center?.hashCode() ?: 0)
        result = 31 * result + (sourceData?.hashCode() ?: 0)
        result = 31 * result + reversed.hashCode()
        return result
    }
}
