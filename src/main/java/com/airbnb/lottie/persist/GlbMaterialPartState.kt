/*
 * Describes per-primitive overrides for one entity: an optional highlight strength, highlight
 * color and reflection state, plus optional entity and material names. highlightStrength is kept
 * normalized in the constructor, the setter and the getter: null stays null, NaN becomes 0 and
 * every other value is clamped to 0..100. copy and clone pass the reflection through its clone,
 * equality and hashing cover all seven fields, and isDefault reports whether none of the three
 * overrides is set.
 */
package com.airbnb.lottie.persist

import java.io.Serializable

class GlbMaterialPartState(
    val entityIndex: Int,
    val primitiveIndex: Int,
    var entityName: String? = null,
    var materialName: String? = null,
    highlightStrength: Float? = null,
    var highlightColor: Int? = null,
    var reflection: GlbReflectionState? = null
) : Serializable {
    /**
     * The getter normalizes again and writes back, so a value placed in the backing field without
     * going through the setter is clamped when it is read.
     */
    var highlightStrength: Float? = normalizeHighlightStrength(highlightStrength)
        get() {
            field = normalizeHighlightStrength(field)
            return field
        }
        set(value) {
            field = normalizeHighlightStrength(value)
        }

    /**
     * With no arguments the defaults reproduce this object; reflection goes through clone even
     * when one is passed explicitly.
     */
    fun copy(
        entityIndex: Int = this.entityIndex,
        primitiveIndex: Int = this.primitiveIndex,
        entityName: String? = this.entityName,
        materialName: String? = this.materialName,
        highlightStrength: Float? = this.highlightStrength,
        highlightColor: Int? = this.highlightColor,
        reflection: GlbReflectionState? = this.reflection
    ): GlbMaterialPartState {
        return GlbMaterialPartState(
            entityIndex = entityIndex,
            primitiveIndex = primitiveIndex,
            entityName = entityName,
            materialName = materialName,
            highlightStrength = highlightStrength,
            highlightColor = highlightColor,
            reflection = reflection?.clone()
        )
    }

    fun clone(): GlbMaterialPartState {
        return copy()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is GlbMaterialPartState) {
            return false
        }
        // highlightStrength is read through the normalizing getter on both sides, so values stored
        // out of range compare as their clamped forms.
        return this.entityIndex == other.entityIndex &&
            this.primitiveIndex == other.primitiveIndex &&
            this.entityName == other.entityName &&
            this.materialName == other.materialName &&
            this.highlightStrength == other.highlightStrength &&
            this.highlightColor == other.highlightColor &&
            this.reflection == other.reflection
    }

    override fun hashCode(): Int {
        var result = entityIndex
        result = 31 * result + primitiveIndex
        result = 31 * result + (entityName?.hashCode() ?: 0)
        result = 31 * result + (materialName?.hashCode() ?: 0)
        result = 31 * result + (highlightStrength?.hashCode() ?: 0)
        result = 31 * result + (highlightColor ?: 0)
        result = 31 * result + (reflection?.hashCode() ?: 0)
        return result
    }

    /**
     * Names are not checked, so a part with only entityName and materialName set still counts as
     * default.
     */
    fun isDefault(): Boolean {
        return highlightStrength == null &&
            highlightColor == null &&
            reflection == null
    }

    companion object {
        /**
         * Example: 150f becomes 100f, -3f becomes 0f, 42.5f is unchanged and NaN becomes 0f; NaN
         * is handled first because coerceIn's comparisons are all false for NaN, so it would be
         * returned unchanged.
         */
        private fun normalizeHighlightStrength(value: Float?): Float? {
            if (value == null) {
                return null
            }
            if (value.isNaN()) {
                return 0.0f
            }
            return value.coerceIn(0.0f, 100.0f)
        }
    }
}
