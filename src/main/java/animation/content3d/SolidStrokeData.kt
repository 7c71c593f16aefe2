package animation.content3d

/**
 * A stroke of one colour at one frame.
 */
class SolidStrokeData(id: Long) : BaseStrokeDataPerFrame(id) {
    @JvmField
    var color = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false
        return color == (other as SolidStrokeData).color
    }

    override fun hashCode(): Int = 31 * super.hashCode() + color
}
