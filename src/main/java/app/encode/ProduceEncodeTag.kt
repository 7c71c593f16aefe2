/*
 * Supplies one log tag shared by this package's encoding code.
 */
package app.encode

private const val TAG = "ProduceEncode"

internal fun getTag(): String {
    return TAG
}
