/*
 * Declares a one-method contract that turns a source bitmap into a result bitmap.
 */
package ae.melvinor

import android.graphics.Bitmap

interface BitmapFilter {

    fun apply(src: Bitmap): Bitmap
}
