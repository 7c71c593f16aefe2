/*
 * Holds one frame's stroke settings (width, alpha, cap, join, dash pattern and offset) and its
 * child renders, with value equality and a matching hash so frames with the same stroke state
 * compare equal.
 */
package animation.content3d

import android.graphics.Paint

open class BaseStrokeDataPerFrame(id : Long) : ContentRender(id) {
    @JvmField
    var width : Float = 0f
    @JvmField
    var alpha = 255
    @JvmField
    var cap : Paint.Cap? = null
    @JvmField
    var join : Paint.Join? = null
    @JvmField
    val children = ArrayList<ContentRender>()
    @JvmField
    var dashPattern : FloatArray? = null
    @JvmField
    var dashOffset = 0f

    fun setCap(cap: Paint.Cap?) {
        this.cap = cap
    }

    fun setDashOffset(dashOffset: Float) {
        this.dashOffset = dashOffset
    }

    fun setDashPattern(dashPattern: FloatArray?) {
        this.dashPattern = dashPattern
    }

    fun setJoin(join: Paint.Join?) {
        this.join = join
    }

    fun setAlpha(alpha: Int) {
        this.alpha = alpha
    }

    fun setWidth(width: Float) {
        this.width = width
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means a subclass instance never equals a base instance, even
        // when every field matches.
        if (other?.javaClass != javaClass) return false
        if (!super.equals(other)) return false

        other as BaseStrokeDataPerFrame

        if (width != other.width) return false
        if (alpha != other.alpha) return false
        if (cap != other.cap) return false
        if (join != other.join) return false
        // ArrayList equality checks size, order and each child's own equals.
        if (children != other.children) return false
        // Arrays compare by identity under !=, so the pattern is compared element by element here;
        // two null patterns count as equal.
        if (dashPattern != null) {
            if (other.dashPattern == null) return false
            if(!dashPattern.contentEquals(other.dashPattern)) return false
        }else{
            if (other.dashPattern != null) return false
        }
        if (dashOffset != other.dashOffset) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + width.hashCode()
        result = 31 * result + alpha
        result = 31 * result + (cap?.hashCode() ?: 0)
        result = 31 * result + (join?.hashCode() ?: 0)
        result = 31 * result + children.hashCode()
        // contentHashCode hashes the array elements, which agrees with the content comparison in
        // equals; a null pattern adds 0.
        result = 31 * result + (dashPattern?.contentHashCode() ?: 0)
        result = 31 * result + dashOffset.hashCode()
        return result
    }
}
