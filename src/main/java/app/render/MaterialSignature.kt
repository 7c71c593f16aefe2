/*
 * Describes a material as plain values: its parameter list, type, transparency and two-sided
 * flags, and its texture signatures. It gives that description value equality, so two signatures
 * built from the same inputs compare equal and hash alike, and they can serve as map or set keys.
 * Equality and hashing read the same nine fields, which keeps the two consistent.
 */
package app.render

internal class MaterialSignature(
    val parameters: List<Pair<String, Any?>>,
    val materialType: Int,
    val forceTransparent: Boolean,
    val useTwoSideRender: Boolean,
    val transparencyMode: Int,
    val isExtrudeSideFace: Boolean,
    val baseTexture: PureTextureInputSignature?,
    val maskTexture: PureTextureInputSignature?,
    val extraTextures: List<Pair<String, PureTextureInputSignature?>>,
) {
    /**
     * Lists compare element by element and in order, so the same parameters in a different order
     * differ. An array stored as a parameter value compares by identity, not by content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MaterialSignature) return false
        if (parameters != other.parameters) return false
        if (materialType != other.materialType) return false
        if (forceTransparent != other.forceTransparent) return false
        if (useTwoSideRender != other.useTwoSideRender) return false
        if (transparencyMode != other.transparencyMode) return false
        if (isExtrudeSideFace != other.isExtrudeSideFace) return false
        if (baseTexture != other.baseTexture) return false
        if (maskTexture != other.maskTexture) return false
        if (extraTextures != other.extraTextures) return false

        return true
    }

    /**
     * Folds the same fields that equals checks, using the usual 31 multiplier. A null texture adds
     * 0, so signatures without base or mask textures still hash.
     */
    override fun hashCode(): Int {
        var result = parameters.hashCode()
        result = 31 * result + materialType.hashCode()
        result = 31 * result + forceTransparent.hashCode()
        result = 31 * result + useTwoSideRender.hashCode()
        result = 31 * result + transparencyMode.hashCode()
        result = 31 * result + isExtrudeSideFace.hashCode()
        result = 31 * result + (baseTexture?.hashCode() ?: 0)
        result = 31 * result + (maskTexture?.hashCode() ?: 0)
        result = 31 * result + extraTextures.hashCode()
        return result
    }

    override fun toString(): String {
        return "PureMaterialInputSignature(parameters=$parameters, materialType=$materialType, forceTransparent=$forceTransparent, useTwoSideRender=$useTwoSideRender, transparencyMode=$transparencyMode, isExtrudeSideFace=$isExtrudeSideFace, baseTexture=$baseTexture, maskTexture=$maskTexture, extraTextures=$extraTextures)"
    }
}
