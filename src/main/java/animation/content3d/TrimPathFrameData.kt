package animation.content3d

import com.airbnb.lottie.persist.TrimPathType

/**
 * A trim at one frame: start and end in percent of the path length, offset in degrees of a whole
 * turn round the path.
 */
class TrimPathFrameData(id: Long) : ContentRender(id) {
    @JvmField
    var start = 0f
    @JvmField
    var end = 100f
    @JvmField
    var offset = 0f
    @JvmField
    var type: TrimPathType? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false
        other as TrimPathFrameData
        return start == other.start && end == other.end && offset == other.offset && type == other.type
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + start.hashCode()
        result = 31 * result + end.hashCode()
        result = 31 * result + offset.hashCode()
        result = 31 * result + (type?.hashCode() ?: 0)
        return result
    }
}
