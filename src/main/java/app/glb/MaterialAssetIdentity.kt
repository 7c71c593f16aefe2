/*
 * Value type whose equality covers provider, generation and optional token together.
 */
package app.glb

data class MaterialAssetIdentity(val provider: String, val generation: Long, val token: Any?)
