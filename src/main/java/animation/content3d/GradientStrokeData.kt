/*
 * Extends the per-frame stroke data with gradient colour, start and end points and gradient type.
 * Equality first defers to the base stroke comparison and then checks the four gradient fields.
 * Hashing folds the same four fields into the base hash, counting null as 0, so equal objects
 * always hash alike.
 */
package animation.content3d

import android.graphics.PointF
import com.airbnb.lottie.model.content.GradientColor
import com.airbnb.lottie.persist.GradientType

class GradientStrokeData(id: Long) : BaseStrokeDataPerFrame(id) {
    var gradientColor: GradientColor? = null
    var startPoint: PointF? = null
    var endPoint: PointF? = null
    var gradientType: GradientType? = null
    /**
     * The exact class is required, so a plain BaseStrokeDataPerFrame never equals a GradientStrokeData.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        // Base stroke fields are checked first, so a mismatch there returns before any gradient
        // field is read.
        if (!super.equals(o)) return false
        val that = o as GradientStrokeData
        if (gradientColor != that.gradientColor) return false
        if (startPoint != that.startPoint) return false
        if (endPoint != that.endPoint) return false
        return gradientType == that.gradientType
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (gradientColor?.hashCode() ?: 0)
        result = 31 * result + (startPoint?.hashCode() ?: 0)
        result = 31 * result + (endPoint?.hashCode() ?: 0)
        return 31 * result + (gradientType?.hashCode() ?: 0)
    }

}
