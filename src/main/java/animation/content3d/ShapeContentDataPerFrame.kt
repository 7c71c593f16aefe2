package animation.content3d

import com.airbnb.lottie.model.content.IShapeData

/**
 * Per-frame shape data. Equality checks only the shape, not next, and hashCode uses
 * only whether a shape is present, so it agrees with shapeEquals.
 */
class ShapeContentDataPerFrame(id : Long) : ContentRender(id) {
    @JvmField
    var shape : IShapeData? = null
    @JvmField
    var next : ContentRender? = null

    fun setShape(shape: IShapeData?) {
        this.shape = shape
    }

    fun setNext(next: ContentRender?) {
        this.next = next
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as ShapeContentDataPerFrame

        // Shapes compare with shapeEquals rather than equals. Two nulls are equal; a null and a
        // non-null are not.
        if (shape != null) {
            if(!shape!!.shapeEquals(other.shape))
                return false
        }else {
            if (other.shape != null)
                return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (if (shape != null) 1 else 0)
        return result
    }
}
