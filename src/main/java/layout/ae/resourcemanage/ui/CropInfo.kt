/*
 * Describes an image crop as crop points, rotation, aspect-ratio lock, flips and an optional clip
 * rectangle in [0, 1] fractions. When no clip rectangle is set, getClipRect derives one from the
 * crop points, and the clipRect overloads map that fractional rectangle onto a pixel rectangle.
 * clone, equals and hashCode all cover the same eight fields.
 */
package layout.ae.resourcemanage.ui

import android.graphics.Rect
import android.graphics.RectF
import com.cropper.CropPointsUtil
import java.io.Serializable

class CropInfo(
    var croppoints: FloatArray,
    var rotatedegree: Int,
    var fixAspectRatio: Boolean,

    // AspectRatio的x、y值
    var aspectRatioX: Int,
    var aspectRatioY: Int,

    var flipHorizontally: Boolean,
    var flipVertically: Boolean,

    /**
     * 内部记录裁剪区域的范围
     * 取值范围[0, 1]
     */
    private var clipRect: RectF? = null
) : Serializable {

    /**
     * Defaults: one zero crop point and no rotation, lock, ratios, flips or clip rectangle.
     */
    constructor() : this(FloatArray(1), 0, false, 0, 0, false, false)

    fun setClipRectF(rc: RectF?) {
        this.clipRect = rc
    }

    fun hasClipRect(): Boolean {
        return clipRect != null
    }

    /**
     * A clip rectangle set through setClipRectF wins; otherwise a new RectF is built from
     * croppoints through CropPointsUtil on every call.
     */
    fun getClipRect(): RectF {
        return clipRect ?: RectF(
            CropPointsUtil.getRectLeft(croppoints),
            CropPointsUtil.getRectTop(croppoints),
            CropPointsUtil.getRectRight(croppoints),
            CropPointsUtil.getRectBottom(croppoints)
        )
    }

    /**
     * toInt truncates, so a left of 10.9 clips from 10.
     */
    fun clipRect(rc: RectF): RectF {
        val rect = clipRect(Rect(rc.left.toInt(), rc.top.toInt(), rc.right.toInt(), rc.bottom.toInt()), getClipRect())
        return RectF(rect)
    }

    fun clipRect(rc: Rect): Rect {
        return clipRect(rc, getClipRect())!!
    }

    /**
     * 对原区域进行裁剪
     * @param clipRect 取值范围[0, 1]
     */
    fun clipRect(rc: Rect?, clipRect: RectF): Rect? {
        // A null rc returns null, while a non-null rc always yields a rect, which the !! in
        // clipRect(Rect) relies on.
        var rc = rc ?: return rc
        // A full unit clip returns the same rc instance, not a copy.
        if(clipRect.left == 0f && clipRect.right == 1f && clipRect.top == 0f && clipRect.bottom == 1f) {
            return rc
        }
        val width = rc.width()
        val height = rc.height()
        // For rc (100,50,300,250) and clip (0.25,0.1,0.75,0.6), scaling and rounding give
        // (50,20,150,120), and the offset then gives (150,70,250,170).
        val left = Math.round(clipRect.left * width)
        val top = Math.round(clipRect.top * height)
        val right = Math.round(clipRect.right * width)
        val bottom = Math.round(clipRect.bottom * height)

        val tmp = Rect(left, top, right, bottom)
        tmp.offset(rc.left, rc.top)
        rc = tmp

        return rc
    }

    /**
     * The copy shares the croppoints array and the clipRect object with this instance.
     */
    fun clone(): CropInfo {
        return CropInfo(croppoints, rotatedegree, fixAspectRatio,
            aspectRatioX, aspectRatioY, flipHorizontally, flipVertically, clipRect)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Classes must match exactly, so a subclass instance never equals a CropInfo.
        if (javaClass != other?.javaClass) return false

        other as CropInfo

        if (!croppoints.contentEquals(other.croppoints)) return false
        if (rotatedegree != other.rotatedegree) return false
        if (fixAspectRatio != other.fixAspectRatio) return false
        if (aspectRatioX != other.aspectRatioX) return false
        if (aspectRatioY != other.aspectRatioY) return false
        if (flipHorizontally != other.flipHorizontally) return false
        if (flipVertically != other.flipVertically) return false
        if (clipRect != other.clipRect) return false

        return true
    }

    override fun hashCode(): Int {
        var result = croppoints.contentHashCode()
        result = 31 * result + rotatedegree
        result = 31 * result + fixAspectRatio.hashCode()
        result = 31 * result + aspectRatioX
        result = 31 * result + aspectRatioY
        result = 31 * result + flipHorizontally.hashCode()
        result = 31 * result + flipVertically.hashCode()
        result = 31 * result + (clipRect?.hashCode() ?: 0)
        return result
    }
}
