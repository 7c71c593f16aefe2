/*
 * Builds a six-faced box node whose meshes are rebuilt from a rectangle and two thicknesses
 * whenever an input changes. Each face pairs its own MeshRenderable with its own PbrMaterial
 * through a MaterialBinding, and all six meshes become the node's children. updateGeometry
 * compares the new inputs with stored copies and sets MESH_BIT on any difference. While that bit
 * is set, it maps the inputs through WorldCoordinates, recomputes every CubeFace and hands each
 * face state to its mesh as the source mesh. Shadow flags are pushed on every call.
 */
package app.render

import android.graphics.RectF
import animation.keyframe.WorldCoordinates
import app.graph.NodeStates
import app.render2.getColorSlot
import app.render2.getIndexSlot
import app.render2.getNormalSlot
import app.render2.getPositionSlot
import app.render2.getTangentSlot
import app.render2.getUvSlot
import app.util2.AppLogger
import app.util2.GlobalFlags

class CuboidNode(name:String, group: GroupLayer) : MeshMaterialNode(name, group) {
    private var posThickness = 0f
    private var negThickness = 0f
    private val opaqueMaterialName = "model3d_opaque_with_uvmatrix"
    private val transMaterialName = "model3d_trans_with_uvmatrix"
    /**
     * Every face gets a separate mesh and a separate material, all created with the opaque
     * material name, so each face can be shaded on its own.
     */
    val frontFace = MaterialBinding(this, MeshRenderable(name+"_frontmesh"),
            PbrMaterial(name + "_frontmaterial", opaqueMaterialName))
    val backFace = MaterialBinding(this, MeshRenderable(name+"_backmesh"),
            PbrMaterial(name + "_backmaterial", opaqueMaterialName))
    val leftFace = MaterialBinding(this, MeshRenderable(name+"_leftmesh"),
            PbrMaterial(name + "_leftmaterial", opaqueMaterialName))
    val topFace = MaterialBinding(this, MeshRenderable(name+"_topmesh"),
            PbrMaterial(name + "_topmaterial", opaqueMaterialName))
    val rightFace = MaterialBinding(this, MeshRenderable(name+"_rightmesh"),
            PbrMaterial(name + "rightmaterial", opaqueMaterialName))
    val bottomFace = MaterialBinding(this, MeshRenderable(name+"_bottommesh"),
            PbrMaterial(name + "_bottommaterial", opaqueMaterialName))
    init {
        //所有 meshes 都作为 child
        val wholeMesh = ArrayList<MeshRenderable>()
        // The meshes of all six bindings are collected as children. Kotlin runs initialisers in
        // declaration order, so this block runs before bounds and the face states below exist.
        wholeMesh.addAll(frontFace.getMeshes())
        wholeMesh.addAll(backFace.getMeshes())
        wholeMesh.addAll(leftFace.getMeshes())
        wholeMesh.addAll(topFace.getMeshes())
        wholeMesh.addAll(rightFace.getMeshes())
        wholeMesh.addAll(bottomFace.getMeshes())
        setChildren(wholeMesh)
    }


    private val bounds = RectF()
    /**
     * These six CubeFace objects hold the computed geometry and are given to the face meshes as
     * source meshes when the mesh is rebuilt.
     */
    private val frontState =  CubeFace(getPositionSlot())
    private val backState = CubeFace(getNormalSlot())
    private val leftState = CubeFace(getUvSlot())
    private val topState = CubeFace(getColorSlot())
    private val rightState = CubeFace(getTangentSlot())
    private val bottomState =  CubeFace(getIndexSlot())
    /**
     * The order is front, back, left, right, top, bottom, which differs from the declaration order
     * above. hasTextures and faceStatus are indexed in this order, so index 3 drives the right
     * face and index 4 the top face.
     */
    private val faceStates = arrayListOf(frontState, backState, leftState,
        rightState, topState, bottomState)
    /**
     * Lists the bindings in the same order as faceStates.
     */
    private val faceSlots = arrayListOf(frontFace, backFace, leftFace,
        rightFace, topFace, bottomFace)
    /**
     * Starts as six false flags and six zero statuses, so a first call that passes all-false
     * textures and all-zero statuses does not set MESH_BIT through these two checks.
     */
    private var textureFlags = BooleanArray(6)
    private var faceStatuses = ShortArray(6)
    /**
     * Each input is compared with its stored value and copied in on change. Both arrays must hold
     * at least six entries, because the rebuild reads indexes 0 to 5 from the arrays passed in.
     */
    fun updateGeometry(rc: RectF, posthick_ui:Float,negthick_ui:Float, hasTextures:BooleanArray, faceStatus:ShortArray, castShadow:Boolean, receiveShadow:Boolean, worldCoordinate:WorldCoordinates){
        // RectF equality compares the four coordinates, so a new RectF with the same values causes
        // no rebuild.
        if(bounds != rc) {
            bounds.set(rc)
            setState(NodeStates.MESH_BIT)
        }
        if(posthick_ui != posThickness){
            posThickness = posthick_ui
            setState(NodeStates.MESH_BIT)
        }
        if(negthick_ui != negThickness){
            negThickness = negthick_ui
            setState(NodeStates.MESH_BIT)
        }

        // The caller's array is copied, not kept by reference; mutating it afterwards and passing
        // it again is compared against the stored copy.
        if(!hasTextures.contentEquals(textureFlags)){
            textureFlags = hasTextures.copyOf()
            setState(NodeStates.MESH_BIT)
        }

        if(!faceStatus.contentEquals(faceStatuses)){
            faceStatuses = faceStatus.copyOf()
            setState(NodeStates.MESH_BIT)
        }
        // Shadow flags are applied to all six meshes on every call and never set MESH_BIT.
        frontFace.getSingleMesh().setCastShadows(castShadow)
        frontFace.getSingleMesh().setReceiveShadows(receiveShadow)
        backFace.getSingleMesh().setCastShadows(castShadow)
        backFace.getSingleMesh().setReceiveShadows(receiveShadow)
        leftFace.getSingleMesh().setCastShadows(castShadow)
        leftFace.getSingleMesh().setReceiveShadows(receiveShadow)
        topFace.getSingleMesh().setCastShadows(castShadow)
        topFace.getSingleMesh().setReceiveShadows(receiveShadow)
        rightFace.getSingleMesh().setCastShadows(castShadow)
        rightFace.getSingleMesh().setReceiveShadows(receiveShadow)
        bottomFace.getSingleMesh().setCastShadows(castShadow)
        bottomFace.getSingleMesh().setReceiveShadows(receiveShadow)
        // The bit may also have been set before this call. A change in worldCoordinate alone does
        // not set it, so a new mapping takes effect only together with some other changed input.
        if(hasStateBit(NodeStates.MESH_BIT)) {
            if (GlobalFlags.enabled) {
                AppLogger.error(EntityCubeHolder.entityCube, "mesh is changed ,so update it")
            }
            // The bounds are mapped into world space, and both thicknesses go through scaleY
            // rather than a separate depth scale.
            val mappedBounds =
                worldCoordinate.mapRect(bounds)
            val posThick = worldCoordinate.scaleY(posthick_ui)
            val negthick = worldCoordinate.scaleY(negthick_ui)
            faceStates.forEachIndexed { index, cubeFace ->
                cubeFace.update(
                    hasTextures[index], faceStatus[index],
                    posThick, negthick, mappedBounds
                )
            }
            // Each mesh is rebound to its state only after all six states have been updated.
            frontFace.getSingleMesh().setSourceMesh(frontState)
            backFace.getSingleMesh().setSourceMesh(backState)
            leftFace.getSingleMesh().setSourceMesh(leftState)
            rightFace.getSingleMesh().setSourceMesh(rightState)
            topFace.getSingleMesh().setSourceMesh(topState)
            bottomFace.getSingleMesh().setSourceMesh(bottomState)
        }
    }


}
