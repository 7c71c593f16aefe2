package ixnetia

/**
 * Log tag of the particle emitter's basic settings panel.
 */
object MaterialEditTask {
    private const val TAG = "ParticleBasic"

    @JvmStatic
    fun tag(): String = TAG
}
