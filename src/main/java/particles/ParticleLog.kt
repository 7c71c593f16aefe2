/*
 * Holds the one log tag shared by the particle resource code.
 */
package particles

object ParticleLog {
    private const val TAG = "particle res"

    fun tag(): String {
        return TAG
    }
}
