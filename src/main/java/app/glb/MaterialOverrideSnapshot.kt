/*
 * Holds one slot's optional highlight strength, color and reflection settings.
 */
package app.glb

data class MaterialOverrideSnapshot(
    val highlightStrength: Float?,
    val highlightColor: Int?,
    val reflection: MaterialReflectionSnapshot?,
) {
    fun hasHighlight(): Boolean {
        // A color alone does not count; a strength or an enabled reflection is needed.
        return highlightStrength != null || reflection?.enabled == true
    }

    fun deepCopy(): MaterialOverrideSnapshot {
        // copy() is shallow, so the reflection is deep-copied to avoid sharing its CropInfo.
        return copy(reflection = reflection?.deepCopy())
    }
}
