/*
 * Captures a material's strength, linear RGB colour, light position, reflection flag and mapping
 * mode as one immutable value with exact float equality. The two getters pack the separate float
 * fields into arrays for callers that want vector form.
 */
package app.render

internal class MaterialSnapshot(
    val strength01: Float,
    val linearRed: Float,
    val linearGreen: Float,
    val linearBlue: Float,
    val lightX: Float,
    val lightY: Float,
    val lightZ: Float,
    val reflectionEnabled: Boolean,
    val mappingMode: Int,
) {
    /**
     * Returns a new three-element array on each call, so writing into it leaves the snapshot
     * unchanged.
     */
    fun getLightPosition(): FloatArray {
        return floatArrayOf(lightX, lightY, lightZ)
    }

    fun getLinearColor(): FloatArray {
        return floatArrayOf(linearRed, linearGreen, linearBlue)
    }

    /**
     * Float.compareTo treats NaN as equal to NaN and 0.0f as different from -0.0f, which == does
     * not.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MaterialSnapshot) return false
        if (strength01.compareTo(other.strength01) != 0) return false
        if (linearRed.compareTo(other.linearRed) != 0) return false
        if (linearGreen.compareTo(other.linearGreen) != 0) return false
        if (linearBlue.compareTo(other.linearBlue) != 0) return false
        if (lightX.compareTo(other.lightX) != 0) return false
        if (lightY.compareTo(other.lightY) != 0) return false
        if (lightZ.compareTo(other.lightZ) != 0) return false
        if (reflectionEnabled != other.reflectionEnabled) return false
        if (mappingMode != other.mappingMode) return false

        return true
    }

    /**
     * Float.hashCode follows the same bit-level rules as compareTo, so snapshots that are equal
     * under equals always hash the same.
     */
    override fun hashCode(): Int {
        var result = strength01.hashCode()
        result = 31 * result + linearRed.hashCode()
        result = 31 * result + linearGreen.hashCode()
        result = 31 * result + linearBlue.hashCode()
        result = 31 * result + lightX.hashCode()
        result = 31 * result + lightY.hashCode()
        result = 31 * result + lightZ.hashCode()
        result = 31 * result + reflectionEnabled.hashCode()
        result = 31 * result + mappingMode.hashCode()
        return result
    }

    override fun toString(): String {
        return "GlbMaterialJniSnapshot(strength01=$strength01, linearRed=$linearRed, linearGreen=$linearGreen, linearBlue=$linearBlue, lightX=$lightX, lightY=$lightY, lightZ=$lightZ, reflectionEnabled=$reflectionEnabled, mappingMode=$mappingMode)"
    }
}
