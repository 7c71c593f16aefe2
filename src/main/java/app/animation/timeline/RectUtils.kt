/*
 * Insets a RectF in place by the same amount on every side.
 */
package app.animation.timeline

import android.graphics.RectF

fun shrinkRect(rc: RectF, expend_width: Float) {
    rc.left += expend_width
    rc.right -= expend_width
    rc.top += expend_width
    rc.bottom -= expend_width
}
