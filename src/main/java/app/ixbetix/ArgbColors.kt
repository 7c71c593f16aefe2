package app.ixbetix

import android.graphics.Color

/**
 * Color constants for image matte.
 */
object ArgbColors {
    /** Color whose alpha and blue channels both take the matte alpha value. */
    val argbColor: Int = Color.argb(MatteLauncher2.alpha, 0, 0,
        MatteLauncher2.alpha * 255 / 255)
}
