/*
 * Exposes one compile-time string constant, the log tag every ModelConverter message uses.
 */
package app.glb

object ModelConvertTag {
    const val TAG = "ModelConvert"
}
