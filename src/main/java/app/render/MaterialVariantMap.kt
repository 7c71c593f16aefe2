/*
 * Finds a lit override variant for a base material name. Each of twelve model3d, sphere and
 * cylinder uvmatrix material names maps to the same name with the suffix _videoae_override, and
 * findOverrideMaterial hands out that variant only when lighting is enabled.
 */
package app.render

object MaterialVariantMap {
    private val videoAeOverrideMap: LinkedHashMap<String, String> = linkedMapOf(
        "model3d_opaque_with_uvmatrix" to "model3d_opaque_with_uvmatrix_videoae_override",
        "model3d_trans_with_uvmatrix" to "model3d_trans_with_uvmatrix_videoae_override",
        "model3d_trans_with_uvmatrix_oneside" to "model3d_trans_with_uvmatrix_oneside_videoae_override",
        "model3d_trans_with_uvmatrix_twoside" to "model3d_trans_with_uvmatrix_twoside_videoae_override",
        "sphere_opaque_with_uvmatrix" to "sphere_opaque_with_uvmatrix_videoae_override",
        "sphere_trans_with_uvmatrix" to "sphere_trans_with_uvmatrix_videoae_override",
        "sphere_trans_with_uvmatrix_oneside" to "sphere_trans_with_uvmatrix_oneside_videoae_override",
        "sphere_trans_with_uvmatrix_twoside" to "sphere_trans_with_uvmatrix_twoside_videoae_override",
        "cylinder_opaque_with_uvmatrix" to "cylinder_opaque_with_uvmatrix_videoae_override",
        "cylinder_trans_with_uvmatrix" to "cylinder_trans_with_uvmatrix_videoae_override",
        "cylinder_trans_with_uvmatrix_oneside" to "cylinder_trans_with_uvmatrix_oneside_videoae_override",
        "cylinder_trans_with_uvmatrix_twoside" to "cylinder_trans_with_uvmatrix_twoside_videoae_override",
    )

    /**
     * Returns null when lighting is off and when the name has no entry; sphere_trans_with_uvmatrix
     * with light on gives sphere_trans_with_uvmatrix_videoae_override.
     */
    fun findOverrideMaterial(baseMaterial: String, enableLight: Boolean): String? {
        if (!enableLight) {
            return null
        }
        return videoAeOverrideMap[baseMaterial]
    }
}
