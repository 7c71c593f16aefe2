package ixnetia

/**
 * Log tag of the particle parameter editors.
 */
object LogTag {
    private const val TAG = "ParticleEdit"

    @JvmStatic
    fun tag(): String = TAG
}
