/*
 * Abstracts a rendering backend for material overrides: find a candidate material for a slot,
 * check that it is usable, set its parameters and textures, and bind a material identity onto a
 * mesh. The Boolean results report whether each step took effect.
 */
package layout.animation.nodes.filament

import app.render.MeshRenderable
import app.render.MaterialBinding
import com.airbnb.lottie.model.pure3d.PureMaterialSlotKey

internal interface MaterialBinder {
    fun createMaterialIdentity(): Any
    fun getMaterialIdentity(mesh: MeshRenderable): Any?
    fun findCandidate(part: MaterialBinding, key: PureMaterialSlotKey, materialName: String, cacheId: Long): Candidate?
    fun isUsable(candidate: Candidate): Boolean
    fun setParameter(candidate: Candidate, name: String, value: Any): Boolean
    fun setTexture(candidate: Candidate, name: String, texture: Any?): Boolean
    fun bindMaterial(mesh: MeshRenderable, materialIdentity: Any): Boolean

    interface Candidate {
        val identity: Any
        val name: String
        val cacheId: Long
    }
}
