/*
 * Describes one of three pending material edits for a primitive keyed by GlbMaterialRenderKey:
 * acknowledging an attempt, resetting with an optional attempt, or applying a MaterialSnapshot
 * with its attempt.
 */
package app.render

import app.glb.GlbMaterialOverrideAttempt

internal sealed interface EditOperation {
    val key: GlbMaterialRenderKey

    data class Acknowledge(
        override val key: GlbMaterialRenderKey,
        val editAttempt: GlbMaterialOverrideAttempt,
    ) : EditOperation

    data class Reset(
        override val key: GlbMaterialRenderKey,
        val editAttempt: GlbMaterialOverrideAttempt?,
    ) : EditOperation

    data class Apply(
        override val key: GlbMaterialRenderKey,
        val snapshot: MaterialSnapshot,
        val editAttempt: GlbMaterialOverrideAttempt,
    ) : EditOperation
}
