/*
 * Bundles a tonemap, white balance, contrast and saturation as one snapshot.
 */
package dratetec

import android.graphics.PointF

data class DrateTecValue(
    val tonemap: Int,
    val whiteBalance: PointF,
    val contrast: Float,
    val saturation: Float,
)
