/*
 * Holds a colour as three float channels.
 */
package app.render

internal data class LinearRgb(val red: Float, val green: Float, val blue: Float)
