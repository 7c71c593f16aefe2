package app.particle

/**
 * Tag of the particle render layer
 */
object ParticleLayerTag {
    /**
     * This is a fixed identifier used to find the particle render layer; changing it breaks any
     * lookup by this name.
     */
    const val TAG: String = "ParticleRenderLayer"

    fun getTag(): String {
        return TAG
    }
}
