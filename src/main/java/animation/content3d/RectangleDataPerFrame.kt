/*
 * Holds one frame's rectangle geometry (size, corner radius and a roundness render), with equality
 * and a hash built from these three fields plus the base class's.
 */
package animation.content3d

import android.graphics.PointF

class RectangleDataPerFrame(id : Long) : ContentRender(id) {
    @JvmField
    var size : PointF? = null
    @JvmField
    var cornerRadius : Float? = null
    @JvmField
    var roundness : ContentRender? = null

    fun setCornerRadius(cornerRadius: Float?) {
        this.cornerRadius = cornerRadius
    }

    fun setSize(size: PointF?) {
        this.size = size
    }

    fun setRoundness(roundness: ContentRender?) {
        this.roundness = roundness
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as RectangleDataPerFrame

        // PointF equality compares x and y, a null matches only null, and roundness relies on its
        // own equals.
        if (size != other.size) return false
        if (cornerRadius != other.cornerRadius) return false
        if (roundness != other.roundness) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (size?.hashCode() ?: 0)
        result = 31 * result + (cornerRadius?.hashCode() ?: 0)
        result = 31 * result + (roundness?.hashCode() ?: 0)
        return result
    }
}
