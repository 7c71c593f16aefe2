/*
 * Measures the pixel bounds of a whole string into a caller-supplied Rect.
 */
package app.text

import android.graphics.Paint
import android.graphics.Rect

/**
 * Overwrites rect with the bounds of text from index 0 to its length.
 */
fun Paint.measureTextBounds(text: String, rect: Rect) {
    getTextBounds(text, 0, text.length, rect)
}
