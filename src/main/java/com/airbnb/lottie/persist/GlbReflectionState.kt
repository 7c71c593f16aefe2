/*
 * Holds the serializable reflection settings for a GLB material: an enable flag, a resource id, an
 * optional crop and a mapping mode that can only be spherical or cubic. copy and clone build a
 * separate instance whose CropInfo is rebuilt by deepCopyForGlbMaterial, with its own croppoints
 * array and clip RectF. equals and hashCode compare the crop by content through the private
 * CropInfo extensions. So two states holding separately copied but equal crops are equal and hash
 * alike.
 */
package com.airbnb.lottie.persist

import android.graphics.RectF

import java.io.Serializable

import layout.ae.resourcemanage.ui.CropInfo

class GlbReflectionState(
    var enabled: Boolean = false,
    var resId: Long? = null,
    var cropInfo: CropInfo? = null,
    mappingMode: Int = MAPPING_SPHERICAL
) : Serializable {

    companion object {
        const val MAPPING_SPHERICAL = 0
        const val MAPPING_CUBIC = 1

        private fun normalizeMappingMode(value: Int): Int {
            // Only MAPPING_CUBIC survives as itself: 1 stays 1, while 0, 5 or -1 all become
            // MAPPING_SPHERICAL (0).
            return if (value == MAPPING_CUBIC) MAPPING_CUBIC else MAPPING_SPHERICAL
        }
    }

    // Any unknown mode falls back to spherical mapping.
    var mappingMode: Int = normalizeMappingMode(mappingMode)
        get() {
            // The backing field can be written without the setter, for example by Java
            // deserialization, which skips constructors and setters. Normalizing again on read
            // means callers only ever see 0 or 1.
            field = normalizeMappingMode(field)
            return field
        }
        set(value) {
            field = normalizeMappingMode(value)
        }

    fun clone(): GlbReflectionState {
        // Calls copy with every default, so the clone also gets a deep-copied crop.
        return copy()
    }

    // The copy gets its own CropInfo instance.
    fun copy(
        enabled: Boolean = this.enabled,
        resId: Long? = this.resId,
        cropInfo: CropInfo? = this.cropInfo,
        mappingMode: Int = this.mappingMode
    ): GlbReflectionState {
        // Any cropInfo passed in is copied too, so copy(cropInfo = x) stores a copy of x, not x
        // itself. The mapping mode is normalized again by the constructor.
        return GlbReflectionState(
            enabled,
            resId,
            cropInfo?.let { deepCopyForGlbMaterial(it) },
            mappingMode
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlbReflectionState) return false

        // The crop is compared by content rather than identity, so a clone equals its source.
        return enabled == other.enabled &&
            resId == other.resId &&
            cropInfo.contentEquals(other.cropInfo) &&
            mappingMode == other.mappingMode
    }

    /**
     * Agrees with equals: the crop contributes its content hash, and mappingMode is already
     * normalized to 0 or 1.
     */
    override fun hashCode(): Int {
        var result = enabled.hashCode()
        result = 31 * result + (resId?.hashCode() ?: 0)
        result = 31 * result + cropInfo.contentHashCode()
        result = 31 * result + mappingMode
        return result
    }
}

private fun deepCopyForGlbMaterial(cropInfo: CropInfo): CropInfo {
    return CropInfo(
        croppoints = cropInfo.croppoints.copyOf(),
        rotatedegree = cropInfo.rotatedegree,
        fixAspectRatio = cropInfo.fixAspectRatio,
        aspectRatioX = cropInfo.aspectRatioX,
        aspectRatioY = cropInfo.aspectRatioY,
        flipHorizontally = cropInfo.flipHorizontally,
        flipVertically = cropInfo.flipVertically
    ).apply {
        // A clip rect is copied into a new RectF only when the source has one; otherwise the new
        // CropInfo keeps whatever its constructor sets up.
        if (cropInfo.hasClipRect()) {
            setClipRectF(RectF(cropInfo.getClipRect()))
        }
    }
}

private fun CropInfo?.contentEquals(other: CropInfo?): Boolean {
    // If both sides are null, the identity check returns true. If only one is null, the next line
    // returns false.
    if (this === other) return true
    if (this == null || other == null) return false
    if (!croppoints.contentEquals(other.croppoints)) return false
    if (rotatedegree != other.rotatedegree) return false
    if (fixAspectRatio != other.fixAspectRatio) return false
    if (aspectRatioX != other.aspectRatioX) return false
    if (aspectRatioY != other.aspectRatioY) return false
    if (flipHorizontally != other.flipHorizontally) return false
    if (flipVertically != other.flipVertically) return false
    if (hasClipRect() != other.hasClipRect()) return false
    // Clip rects are compared only when both crops have one; if neither does, the crops are
    // already equal.
    if (!hasClipRect()) return true

    val thisClip = getClipRect()
    val otherClip = other.getClipRect()
    return thisClip.left == otherClip.left &&
        thisClip.top == otherClip.top &&
        thisClip.right == otherClip.right &&
        thisClip.bottom == otherClip.bottom
}

private fun CropInfo?.contentHashCode(): Int {
    // A null crop hashes to 0, which matches contentEquals treating two nulls as equal.
    if (this == null) return 0

    var result = croppoints.contentHashCode()
    result = 31 * result + rotatedegree
    result = 31 * result + fixAspectRatio.hashCode()
    result = 31 * result + aspectRatioX
    result = 31 * result + aspectRatioY
    result = 31 * result + flipHorizontally.hashCode()
    result = 31 * result + flipVertically.hashCode()
    // The clip edges are mixed in only when a clip rect exists, just as contentEquals compares
    // them only in that case.
    if (hasClipRect()) {
        val clip = getClipRect()
        result = 31 * result + clip.left.hashCode()
        result = 31 * result + clip.top.hashCode()
        result = 31 * result + clip.right.hashCode()
        result = 31 * result + clip.bottom.hashCode()
    }
    return result
}
