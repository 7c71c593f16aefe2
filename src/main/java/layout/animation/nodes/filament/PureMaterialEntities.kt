/*
 * Implements MaterialBinder with Filament, for the render scene of the owning
 * FiPureModelEntitiesNode. A candidate wraps a MaterialInstance that
 * renderScene.createMaterialInstance makes for a cacheId and material name. isUsable later checks
 * that the scene's cache still hands back that same instance. A mesh's material identity is the
 * MaterialInstance at primitive 0 of its renderable, read and written through the engine's
 * RenderableManager. The lookup, binding, parameter and texture calls catch any Throwable, log it
 * and return null or false.
 */
package layout.animation.nodes.filament

import app.render.MaterialBinding
import app.render.MaterialParams
import app.render.MeshRenderable
import app.render2.BitmapTextures
import app.util2.AppLogger
import com.airbnb.lottie.model.pure3d.PureMaterialSlotKey
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture

internal class PureMaterialEntities(private val owner: FiPureModelEntitiesNode) : MaterialBinder {

    /**
     * identity returns the wrapped MaterialInstance, which is the type bindMaterial casts to.
     */
    data class AndroidCandidate(
        private val key: PureMaterialSlotKey,
        private val materialName: String,
        override val cacheId: Long,
        val instance: MaterialInstance
    ) : MaterialBinder.Candidate {
        override val name: String
            get() = materialName
        override val identity: Any
            get() = instance
    }


    /**
     * Returns null for a mesh with no entity id. Only primitive 0 is read, so a mesh with several
     * primitives reports just its first material.
     */
    override fun getMaterialIdentity(mesh: MeshRenderable): Any? {
        try {
            val rm = owner.renderScene.engine.renderableManager
            val entity = mesh.getEntityId() ?: return null
            val ri = rm.getInstance(entity)
            return rm.getMaterialInstanceAt(ri, 0)
        } catch (t: Throwable) {
            AppLogger.error(TAG, t)
            return null
        }
    }


    override fun bindMaterial(mesh: MeshRenderable, materialIdentity: Any): Boolean {
        try {
            val rm = owner.renderScene.engine.renderableManager
            val entity = mesh.getEntityId() ?: return false
            val ri = rm.getInstance(entity)
            // An identity that is not a MaterialInstance fails this cast, which is caught below
            // and reported as false.
            rm.setMaterialInstanceAt(ri, 0, materialIdentity as MaterialInstance)
            return true
        } catch (t: Throwable) {
            AppLogger.error(TAG, t)
            return false
        }
    }


    override fun setParameter(candidate: MaterialBinder.Candidate, name: String, value: Any): Boolean {
        try {
            // A candidate from another binder fails the cast and returns false.
            MaterialParams.applyParameter((candidate as AndroidCandidate).instance, name, value)
            return true
        } catch (t: Throwable) {
            AppLogger.error(TAG, t)
            return false
        }
    }


    override fun findCandidate(
        part: MaterialBinding,
        key: PureMaterialSlotKey,
        materialName: String,
        cacheId: Long
    ): MaterialBinder.Candidate? {
        try {
            // Each call creates a new candidate; any throw from createMaterialInstance yields
            // null.
            return AndroidCandidate(
                key,
                materialName,
                cacheId,
                owner.renderScene.createMaterialInstance(cacheId, materialName)
            )
        } catch (t: Throwable) {
            AppLogger.error(TAG, t)
            return null
        }
    }


    /**
     * The texture must be a non-null Filament Texture, since a null or other type fails the cast
     * and returns false. The sampler always comes from BitmapTextures.defaultSampler.
     */
    override fun setTexture(candidate: MaterialBinder.Candidate, name: String, texture: Any?): Boolean {
        try {
            (candidate as AndroidCandidate).instance.setParameter(
                name, texture as Texture, BitmapTextures.defaultSampler()
            )
            return true
        } catch (t: Throwable) {
            AppLogger.error(TAG, t)
            return false
        }
    }


    /**
     * Has no try block; the placeholder identity is the scene's dummyTexture object.
     */
    override fun createMaterialIdentity(): Any {
        return owner.renderScene.dummyTexture
    }


    /**
     * Compares by reference, so a candidate goes stale once the cache returns a different instance
     * for its cacheId and name. There is no try block, so a foreign candidate throws
     * ClassCastException here.
     */
    override fun isUsable(candidate: MaterialBinder.Candidate): Boolean {
        val current = candidate as AndroidCandidate
        return owner.renderScene.getCachedMaterialInstance(
            current.cacheId,
            current.name
        ) === current.instance
    }

    companion object {
        private const val TAG: String = "PureMaterialEntities"
    }
}
