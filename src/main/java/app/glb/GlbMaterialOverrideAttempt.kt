/*
 * Holds a flat copy of one material part edit: slot indices, the revision it was made against,
 * highlight values, and the reflection split into presence, enabled flag, resource id and integer
 * mapping mode. As a data class its equality covers every field.
 */
package app.glb

import com.airbnb.lottie.persist.GlbMaterialPartState

data class GlbMaterialOverrideAttempt(
    val entityIndex: Int,
    val primitiveIndex: Int,
    val editRevision: Long,
    val highlightStrength: Float?,
    val highlightColor: Int?,
    val reflectionPresent: Boolean,
    val reflectionEnabled: Boolean,
    val reflectionResourceId: Long?,
    val reflectionMappingMode: Int
) {
    companion object {
        /**
         * A missing reflection gives present false, enabled false, a null resource and mode 0. Any
         * mapping mode other than 1 is stored as 0, so mode 3 becomes 0.
         */
        fun fromPartState(
            state: GlbMaterialPartState,
            editRevision: Long
        ): GlbMaterialOverrideAttempt {
            val reflection = state.reflection
            return GlbMaterialOverrideAttempt(
                entityIndex = state.entityIndex,
                primitiveIndex = state.primitiveIndex,
                editRevision = editRevision,
                highlightStrength = state.highlightStrength,
                highlightColor = state.highlightColor,
                reflectionPresent = reflection != null,
                reflectionEnabled = reflection?.enabled == true,
                reflectionResourceId = reflection?.resId,
                reflectionMappingMode = if (reflection?.mappingMode == 1) 1 else 0
            )
        }
    }

}
