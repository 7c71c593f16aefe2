/*
 * Exposes the fixed string "AllKeyframe" through the read-only property allKeyframeTag, keeping
 * the backing constant private.
 */
package fensano

private val TAG = "AllKeyframe"

val allKeyframeTag: String get() = TAG
