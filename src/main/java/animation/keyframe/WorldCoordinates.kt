/*
 * Declares mappings of single coordinates, points and rectangles between world and screen values,
 * plus the left, top, width and height of the mapped area.
 */
package animation.keyframe

import android.graphics.PointF
import android.graphics.RectF

interface WorldCoordinates {

    fun toScreenY(y: Float): Float

    fun toScreenX(x: Float): Float

    fun scaleY(p: Float): Float

    fun scaleX(z: Float): Float

    fun toWorldPoint(world_x: Float, wolrd_y: Float): PointF

    fun toWorldX(x: Float): Float

    fun mapPoint(x: Float, y: Float): PointF

    fun mapPointF(pt: PointF): PointF

    fun mapRect(src: RectF): RectF

    fun getLeft(): Float

    fun getTop(): Float

    fun getWidth(): Float

    fun getHeight(): Float

}
