package app.glb

object CylinderModelNames {
    /**
     * Used as the log tag by CylinderNativeModel.
     */
    const val CYLINDER_MODEL_NAME = "CylinderModel"

    /** Log tag used by [CylinderNativeModel]. */
    @JvmStatic
    fun getCylinderModelName(): String {
        return CYLINDER_MODEL_NAME
    }
}
