/*
 * Holds optional highlight strength, highlight colour and reflection overrides as a serializable
 * value with deep cloning and value equality. Strength always passes through normalizeStrength,
 * which keeps it null or within 0 to 100. The CropInfo extensions below supply the deep copy,
 * content equality and content hash that PureMaterialReflectionState relies on for its crop data.
 */
package com.airbnb.lottie.persist

import android.graphics.RectF
import java.io.Serializable
import java.util.Arrays
import layout.ae.resourcemanage.ui.CropInfo

/**
 * Persisted Pure Material highlight and reflection overrides.
 */
class PureMaterialOverrideState(
    highlightStrength: Float? = null,
    var highlightColor: Int? = null,
    var reflection: PureMaterialReflectionState? = null
) : Serializable {
    // Normalized on every read as well as on every write.
    var highlightStrength: Float? = normalizeStrength(highlightStrength)
        get() {
            // Java deserialization restores the backing field without calling the setter, so the
            // getter clamps the field again and stores the result.
            field = normalizeStrength(field)
            return field
        }
        set(value) {
            field = normalizeStrength(value)
        }

    fun clone(): PureMaterialOverrideState {
        // Strength and colour are immutable boxed values and can be shared, but the reflection is
        // cloned so edits to the copy do not reach this instance.
        return PureMaterialOverrideState(highlightStrength, highlightColor, reflection?.clone())
    }

    override fun equals(other: Any?): Boolean {
        return other is PureMaterialOverrideState &&
                highlightStrength == other.highlightStrength &&
                highlightColor == other.highlightColor &&
                reflection == other.reflection
    }

    override fun hashCode(): Int {
        // Null entries hash as 0. Equal states hash alike because strength is normalized, so -0f
        // never reaches the boxed Float hash.
        return Arrays.hashCode(arrayOf<Any?>(highlightStrength, highlightColor, reflection))
    }

    fun isDefault(): Boolean {
        // True only when none of the three overrides is set. A strength of 0f or a disabled
        // reflection still counts as set.
        return highlightStrength == null &&
                highlightColor == null &&
                reflection == null
    }
}

private fun normalizeStrength(value: Float?): Float? {
    if (value == null) {
        return null
    }
    // The check value == 0f also matches -0f and returns +0f. Without it, coerceIn would keep -0f,
    // and the boxed hash would then differ from that of an equal 0f.
    if (value.isNaN() || value == Float.NEGATIVE_INFINITY || value == 0f) {
        return 0f
    }
    if (value == Float.POSITIVE_INFINITY) {
        return 100f
    }
    // Traced examples: null stays null, NaN becomes 0, -5 becomes 0, 42.5 stays 42.5, 150 becomes
    // 100, and +infinity becomes 100.
    return value.coerceIn(0f, 100f)
}

internal fun CropInfo?.deepCopyForPureMaterial(): CropInfo? {
    if (this == null) {
        return null
    }
    // The croppoints array is copied so that writes to it through either object do not affect the
    // other.
    return CropInfo(
        croppoints.copyOf(),
        rotatedegree,
        fixAspectRatio,
        aspectRatioX,
        aspectRatioY,
        flipHorizontally,
        flipVertically
    ).also { copy ->
        if (hasClipRect()) {
            // A fresh RectF is built so the copy never shares the clip rectangle object.
            val rect = getClipRect()
            copy.setClipRectF(RectF(rect))
        }
    }
}

internal fun CropInfo?.pureMaterialContentEquals(other: CropInfo?): Boolean {
    // Identity also covers the case where both are null.
    if (this === other) {
        return true
    }
    if (this == null || other == null) {
        return false
    }
    if (!croppoints.contentEquals(other.croppoints) ||
        rotatedegree != other.rotatedegree ||
        fixAspectRatio != other.fixAspectRatio ||
        aspectRatioX != other.aspectRatioX ||
        aspectRatioY != other.aspectRatioY ||
        flipHorizontally != other.flipHorizontally ||
        flipVertically != other.flipVertically ||
        hasClipRect() != other.hasClipRect()
    ) {
        return false
    }
    // When neither side has a clip rect, the rects are ignored even if they differ.
    if (!hasClipRect()) {
        return true
    }
    val rect = getClipRect()
    val otherRect = other.getClipRect()
    // Float == treats 0f and -0f as equal, which the hash below respects.
    return rect.left == otherRect.left &&
            rect.top == otherRect.top &&
            rect.right == otherRect.right &&
            rect.bottom == otherRect.bottom
}

internal fun CropInfo?.pureMaterialContentHashCode(): Int {
    if (this == null) {
        return 0
    }
    var result = croppoints.contentHashCode()
    result = 31 * result + rotatedegree
    result = 31 * result + fixAspectRatio.hashCode()
    result = 31 * result + aspectRatioX
    result = 31 * result + aspectRatioY
    result = 31 * result + flipHorizontally.hashCode()
    result = 31 * result + flipVertically.hashCode()
    // The rect contributes only when present, matching equals, which ignores it otherwise.
    if (hasClipRect()) {
        val rect = getClipRect()
        result = 31 * result + rect.left.pureMaterialContentHashCode()
        result = 31 * result + rect.top.pureMaterialContentHashCode()
        result = 31 * result + rect.right.pureMaterialContentHashCode()
        result = 31 * result + rect.bottom.pureMaterialContentHashCode()
    }
    return result
}

// Keeps 0f and -0f hashing alike, as == treats them as equal.
private fun Float.pureMaterialContentHashCode(): Int {
    return if (this == 0f) 0 else hashCode()
}
