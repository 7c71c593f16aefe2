/*
 * Publishes the constant "CommonFensaNo" through the read-only property tag, keeping the backing
 * value private.
 */
package fensano

private val TAG = "CommonFensaNo"

val tag: String get() = TAG
