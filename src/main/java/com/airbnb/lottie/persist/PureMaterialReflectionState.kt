/*
 * Stores reflection overrides: an enabled flag, an optional resource id, an optional crop and a
 * mapping mode. The mapping mode is always MAPPING_CUBIC or MAPPING_SPHERICAL, on construction,
 * read and write. Clone, equals and hashCode treat the crop by content through the CropInfo
 * helpers.
 */
package com.airbnb.lottie.persist

import java.io.Serializable
import layout.ae.resourcemanage.ui.CropInfo

class PureMaterialReflectionState(
    var enabled: Boolean = false,
    var resId: Long? = null,
    var cropInfo: CropInfo? = null,
    mappingMode: Int = MAPPING_SPHERICAL
) : Serializable {
    // Normalized on every read as well as on every write.
    var mappingMode: Int = normalizeMapping(mappingMode)
        get() {
            // Re-clamps a field restored by deserialization without the setter.
            field = normalizeMapping(field)
            return field
        }
        set(value) {
            field = normalizeMapping(value)
        }

    fun clone(): PureMaterialReflectionState {
        // The crop is deep-copied, so the clone's croppoints and clip rect are separate objects.
        return PureMaterialReflectionState(enabled, resId, cropInfo.deepCopyForPureMaterial(), mappingMode)
    }

    override fun equals(other: Any?): Boolean {
        return other is PureMaterialReflectionState &&
                enabled == other.enabled &&
                resId == other.resId &&
                cropInfo.pureMaterialContentEquals(other.cropInfo) &&
                mappingMode == other.mappingMode
    }

    override fun hashCode(): Int {
        var result = enabled.hashCode()
        result = 31 * result + (resId?.hashCode() ?: 0)
        // A null crop hashes as 0.
        result = 31 * result + cropInfo.pureMaterialContentHashCode()
        result = 31 * result + mappingMode
        return result
    }

    companion object {
        const val MAPPING_CUBIC = 1
        const val MAPPING_SPHERICAL = 0

        private fun normalizeMapping(value: Int): Int {
            // 1 stays cubic, and any other value such as 0, 2 or -1 becomes spherical.
            return if (value == MAPPING_CUBIC) MAPPING_CUBIC else MAPPING_SPHERICAL
        }
    }
}
