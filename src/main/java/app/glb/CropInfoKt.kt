/*
 * Builds a CropInfo copy whose crop-point array and clip rect are not shared with the source.
 */
package app.glb

import android.graphics.RectF
import layout.ae.resourcemanage.ui.CropInfo

internal fun CropInfo.deepCopy(): CropInfo {
    return CropInfo(
        croppoints.copyOf(),
        rotatedegree,
        fixAspectRatio,
        aspectRatioX,
        aspectRatioY,
        flipHorizontally,
        flipVertically,
    ).also { copy ->
        if (hasClipRect()) {
            // A fresh RectF stops later edits to the copy's clip rect from changing the original.
            copy.setClipRectF(RectF(getClipRect()))
        }
    }
}
