/*
 * A serializable 2D texture transform whose scale starts at (1, 1).
 */
package com.airbnb.lottie.persist

import android.graphics.PointF
import java.io.Serializable

class TextureTransform : Serializable {
    var translate = PointF()

    var scale = PointF(1f, 1f)

    var rotate = 0f

    fun clone(): TextureTransform {
        // New PointF objects keep the copy independent of this transform's points.
        return TextureTransform().also { copy ->
            copy.translate = PointF(translate.x, translate.y)
            copy.scale = PointF(scale.x, scale.y)
            copy.rotate = rotate
        }
    }
}
