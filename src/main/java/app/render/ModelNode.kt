/*
 * Holds a model's parts, each a MaterialBinding of meshes, a PBR material and a token, and keeps
 * the node's dependencies in step with that list. Each add path registers the part's meshes and
 * material as dependencies, and each remove path unregisters them. Parts are matched by token
 * equality; removal goes by a list of tokens, a list of parts to keep, or a single token. The
 * highlight and shadow setters act only on parts present when they are called, so parts added
 * later get neither.
 */
package app.render

import android.graphics.Color
import app.util2.AppLogger
import app.util2.GlobalFlags
import app.util2.ListUtils

open class ModelNode(name:String, group:GroupLayer) : MeshMaterialNode(name,group) {
    private val opaqueMaterialName = "model3d_opaque_with_uvmatrix"
    private val transMaterialName = "model3d_trans_with_uvmatrix"
    /**
     * Cached so that repeating the same highlight value returns at once.
     */
    private var highlighted = false
    private val parts = ArrayList<MaterialBinding>()

    /**
     * No token check is made, so two calls with one token give two parts; findPart and
     * getOrAddPart then return the first.
     */
    fun addPart(token:Any, meshes:List<MeshRenderable>): MaterialBinding {
        val binding = MaterialBinding(this,meshes,PbrMaterial("${name}_material_${token}",opaqueMaterialName),token)
        parts.add(binding)
        binding.getMeshes().forEach { mesh ->
            addDependency(mesh)
        }
        addDependency(binding.getMaterial())
        return binding
    }

    /**
     * A missing part gets one new mesh named "<name>_mesh_<token>" and a material
     * "<name>_material_<token>" using the opaque material.
     */
    fun getOrAddPart(token:Any): MaterialBinding {
        val part = parts.find { it.getToken() == token}
        if(part != null) {
            return  part
        }
        val binding = MaterialBinding(this,MeshRenderable("${name}_mesh_${token}"),PbrMaterial("${name}_material_${token}",opaqueMaterialName),token)
        parts.add(binding)
        binding.getMeshes().forEach { mesh ->
            addDependency(mesh)
        }
        addDependency(binding.getMaterial())
        return binding
    }

    fun findPart(token:Any): MaterialBinding? {
        return parts.find { it.getToken() == token}
    }

    /**
     * This is the live list, so editing it directly skips the dependency bookkeeping done by the
     * add and remove methods.
     */
    fun getParts(): ArrayList<MaterialBinding> {
        return parts
    }

    /**
     * Every part whose token is in includeTokens goes, duplicates too; the predicate unregisters
     * its material and meshes as it matches.
     */
    fun removeIncludedTokens(includeTokens:List<Any>) {
        val count = ListUtils.removeWhere(parts) { part -> removeIncludedPart(includeTokens, this, part) }
        if (GlobalFlags.enabled) {
            AppLogger.error(EntityCurveTag.TAG, "remove part count:${count}")
        }
    }

    /**
     * Parts are kept only if includeParts contains them by equality; e.g. parts A, B, C with
     * includeParts [B] removes A and C, logging count 2.
     */
    fun removeExcludedParts(includeParts:List<MaterialBinding>) {
        val count = ListUtils.removeWhere(parts) { part -> removeExcludedPart(includeParts, this, part) }
        if (GlobalFlags.enabled) {
            AppLogger.error(EntityCurveTag.TAG, "remove part count:${count}")
        }
    }

    companion object {
        private fun removeIncludedPart(
            includeTokens: List<Any>,
            modelNode: ModelNode,
            part: MaterialBinding
        ): Boolean {
            if (includeTokens.contains(part.getToken())) {
                modelNode.removeDependency(part.getMaterial())
                part.getMeshes().forEach { mesh -> modelNode.removeDependency(mesh) }
                return true
            }
            return false
        }

        private fun removeExcludedPart(
            includeParts: List<MaterialBinding>,
            modelNode: ModelNode,
            part: MaterialBinding
        ): Boolean {
            if (!includeParts.contains(part)) {
                modelNode.removeDependency(part.getMaterial())
                part.getMeshes().forEach { mesh -> modelNode.removeDependency(mesh) }
                return true
            }
            return false
        }

        private fun matchesToken(token: Any, part: MaterialBinding): Boolean {
            return part.getToken() == token
        }
    }

    fun removePart(token:Any) {
        // Only the first part with an equal token is removed; a missing token throws when
        // GlobalFlags.enabled and otherwise returns silently.
        var part = ListUtils.removeFirstWhere(parts) { part -> matchesToken(token, part) }
        if(part == null && GlobalFlags.enabled) {
            throw IllegalStateException("failed to remove part")
        }
        if(part == null) {
            return
        }
        part.getMeshes().forEach { mesh ->
            removeDependency(mesh)
        }
        removeDependency(part.getMaterial())
    }

    fun setHighlighted(value: Boolean) {
        if (highlighted == value) return
        highlighted = value
        // Switching on sets a select colour of alpha 80, pure green, and selects each material;
        // switching off only deselects and leaves that colour in place.
        if (value) {
            parts.forEach { part ->
                part.getMaterial().setSelectColor(Color.argb(80,0,255,0))
                part.getMaterial().setSelected(true)
            }
        } else {
            parts.forEach { part ->
                part.getMaterial().setSelected(false)
            }
        }
    }

    fun setShadowFlags(castShadow:Boolean, receiveShadow:Boolean) {
        // Both flags are written to every mesh of every current part, even when unchanged.
        parts.forEach { part ->
            part.getMeshes().forEach { mesh ->
                mesh.setCastShadows(castShadow)
                mesh.setReceiveShadows(receiveShadow)
            }
        }
    }
}
