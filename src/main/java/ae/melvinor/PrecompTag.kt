/*
 * Holds the log tag that PrecompResource uses when a frame fails to load.
 */
package ae.melvinor

object PrecompTag {
	val TAG: String = "PrecompRes"

	fun getTag(): String {
		return TAG
	}
}
