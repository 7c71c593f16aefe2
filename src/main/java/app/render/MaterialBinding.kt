/*
 * Ties one PbrMaterial to a list of meshes and keeps the material's type name in step with its
 * transparency, render priority and visibility. The init block assigns the material to every mesh
 * and makes it a dependency of the node. It also installs a change listener that recomputes the
 * name through resolveName and pushes it with setMaterialType. The name setters fire that same
 * listener, so a changed name takes effect at once.
 */
package app.render

import app.callback.ActionCallback
import app.util2.AppLogger
import app.util2.GlobalFlags
import app.util2.ListUtils

class MaterialBinding(
    entity3D: MeshMaterialNode,
    @get:JvmName("meshList") val meshes: List<MeshRenderable>,
    @get:JvmName("pbrMaterial") val material: PbrMaterial,
    private val token: Any?
) {
    /**
     * Transparent variants are formed by adding a suffix to the transparent name, and
     * setTransparentName rebuilds both of them.
     */
    private var opaqueName = "model3d_opaque_with_uvmatrix"
    private var transparentName = "model3d_trans_with_uvmatrix"
    private var oneSideName = transparentName + "_oneside"
    private var twoSideName = transparentName + "_twoside"
    /**
     * Receives the base name and the visibility; a non-null result is used as is, and null falls
     * back to the default rule.
     */
    private var nameTransformer: ((String, Boolean) -> String?)? = null

    init {
        entity3D.addDependency(material)
        for (item in meshes) {
            item.material = material
        }
        // Replaces any listener already on the material, and the setters below depend on this one
        // being installed.
        material.changeListener = ActionCallback {
            updateMaterialName()
            if (GlobalFlags.enabled) {
                AppLogger.e(EntityCubeHolder.entityCube, "material changed:${it.material} name:${it.name}")
            }
        }
    }

    constructor(
        entity3D: MeshMaterialNode,
        mesh: MeshRenderable,
        material: PbrMaterial,
        token: Any? = null
    ) : this(entity3D, ListUtils.listOf(mesh), material, token)

    /**
     * Example with no transformer: a transparent, not visible material with priority modeOpaque
     * gives model3d_trans_with_uvmatrix_oneside_unlit.
     */
    fun resolveName(): String {
        val baseName = baseName()
        val custom = nameTransformer
        if (custom != null) {
            custom(baseName, material.isVisible())?.let { return it }
        }
        return if (material.isVisible()) baseName else baseName + "_unlit"
    }

    fun baseName(): String {
        if (!material.isTransparent()) {
            return opaqueName
        }
        val priority = material.getRenderPriority()
        return when (priority) {
            MaterialConstants.modeOpaque -> oneSideName
            MaterialConstants.modeTransparent -> twoSideName
            else -> transparentName
        }
    }

    fun getMaterial(): PbrMaterial = material

    fun getMeshes(): List<MeshRenderable> = meshes

    /**
     * Throws IllegalStateException unless exactly one mesh is bound.
     */
    fun getSingleMesh(): MeshRenderable {
        check(meshes.size == 1) { "meshes only be 1,current is ${meshes.size}" }
        return meshes[0]
    }

    fun getToken(): Any? = token

    fun updateMaterialName() {
        material.setMaterialType(resolveName())
    }

    /**
     * Does not recompute the name; call updateMaterialName afterwards.
     */
    fun setNameTransformer(transformer: ((String, Boolean) -> String?)?) {
        nameTransformer = transformer
    }

    fun setOpaqueName(name: String) {
        if (opaqueName != name) {
            opaqueName = name
            material.changeListener!!.doAction(material)
        }
    }

    /**
     * Also resets both side names, so the listener may run up to three times.
     */
    fun setTransparentName(name: String) {
        if (transparentName != name) {
            transparentName = name
            setOneSideName(transparentName + "_oneside")
            setTwoSideName(transparentName + "_twoside")
            material.changeListener!!.doAction(material)
        }
    }

    fun setOneSideName(name: String) {
        if (oneSideName != name) {
            oneSideName = name
            material.changeListener!!.doAction(material)
        }
    }

    fun setTwoSideName(name: String) {
        if (twoSideName != name) {
            twoSideName = name
            material.changeListener!!.doAction(material)
        }
    }
}
