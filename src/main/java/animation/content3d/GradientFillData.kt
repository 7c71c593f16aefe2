/*
 * Holds the gradient fill settings for one content render: colour stops, start and end points,
 * gradient type, alpha, fill rule, a dirty flag and a list of per-frame renders. Equality and
 * hashing combine the base ContentRender result with all eight of these fields, so two instances
 * match only when every one agrees.
 */
package animation.content3d

import android.graphics.Path
import android.graphics.PointF
import com.airbnb.lottie.model.content.GradientColor
import com.airbnb.lottie.persist.GradientType

class GradientFillData(id: Long) : ContentRender(id) {
    var gradientColor: GradientColor? = null
    var startPoint: PointF? = null
    var endPoint: PointF? = null
    var gradientType: GradientType? = null
    var dirty = false
    var alpha: Int = 255
    /**
     * Defaults to even-odd, so overlapping subpaths leave holes unless this is changed.
     */
    var fillType: Path.FillType = Path.FillType.EVEN_ODD
    val frames = arrayListOf<ContentRender>()
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        // The exact runtime class is required, so a subclass instance never equals a plain
        // GradientFillData.
        if (o == null || javaClass != o.javaClass) return false
        if (!super.equals(o)) return false
        val that = o as GradientFillData
        if (gradientColor != that.gradientColor)
            return false
        if (alpha != that.alpha) return false
        if (startPoint != that.startPoint) return false
        if (endPoint != that.endPoint) return false
        if (fillType != that.fillType) return false
        if (gradientType != that.gradientType) return false
        // The frames list compares element by element, so this result depends on each
        // ContentRender's own equals.
        return if (frames != that.frames) false else if (dirty != that.dirty) false else true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (gradientColor?.hashCode() ?: 0)
        result = 31 * result + alpha
        result = 31 * result + (startPoint?.hashCode() ?: 0)
        result = 31 * result + (endPoint?.hashCode() ?: 0)
        result = 31 * result + fillType.hashCode()
        result = 31 * result + (gradientType?.hashCode() ?: 0)
        // Because frames and dirty are mutable, changing them after the object is used as a hash
        // key breaks lookups.
        result = 31 * result + frames.hashCode()
        return 31 * result + dirty.hashCode()
    }


}
