/*
 * Draws a flat rectangle as two meshes, a front face and a back face, each with its own
 * PbrMaterial, under one MeshMaterialNode. updateRenderState maps a UI rect into world space,
 * applies shadow flags and per-face texture modes on every call, and rebuilds both FaceQuadMesh
 * states only when its inputs differ from the cached ones, then sets the MESH_BIT state. Each
 * material's change listener picks a shader name from its transparency, render priority and
 * visibility.
 */
package app.render

import app.callback.ActionCallback
import android.graphics.PointF
import android.graphics.RectF
import animation.keyframe.WorldCoordinates
import app.graph.NodeStates
import app.render2.getNormalSlot
import app.render2.getPositionSlot
import app.util2.AppLogger
import app.util2.GlobalFlags
import app.util2.ListUtils

class TwoSidedPlaneNode(name: String, group: GroupLayer) :
    MeshMaterialNode(name, group) {
    private val frontNode = MeshRenderable("${name}_front")
    val frontMaterial =
        PbrMaterial("${name}_frontmaterial", "model3d_trans_with_uvmatrix")

    private val backNode = MeshRenderable("${name}_back")
    val backMaterial =
        PbrMaterial("${name}_backmaterial", "model3d_trans_with_uvmatrix")

    private val lastUvRect = RectF()
    private val frontState = FaceQuadMesh(true)
    private val backState = FaceQuadMesh(false)

    /**
     * Cached inputs of the last rebuild; lastUvRect is copied into, while lastWorldRect and
     * lastFaces keep the passed objects.
     */
    private var lastWorldRect = RectF()
    private var lastFaces: ShortArray? = null

    init {
        setChildren(ListUtils.listOf(backNode, frontNode))
        frontNode.material = frontMaterial
        addDependency(frontMaterial)
        backNode.material = backMaterial
        addDependency(backMaterial)

        // The listeners run the companion functions with the changed material, rewriting its
        // material type.
        frontMaterial.changeListener = ActionCallback { material -> updateFrontMaterial(material) }

        backMaterial.changeListener = ActionCallback { material -> updateBackMaterial(material) }
    }

    fun updateRenderState(
        renderFaces: ShortArray,
        uirc: RectF,
        castShadow: Boolean,
        receiveShadow: Boolean,
        worldCoordinate: WorldCoordinates,
    ) {
        val rc = worldCoordinate.mapRect(uirc)

        // Shadow flags and texture modes are applied before the cache check, so they update even
        // when the geometry is reused.
        frontNode.setReceiveShadows(receiveShadow)
        frontNode.setCastShadows(castShadow)
        backNode.setCastShadows(castShadow)
        backNode.setReceiveShadows(receiveShadow)
        // The front face reads renderFaces at getPositionSlot and the back face at getNormalSlot,
        // both here and in the mesh rebuild below.
        frontMaterial.textureMode = renderFaces[getPositionSlot()]
        backMaterial.textureMode = renderFaces[getNormalSlot()]

        // The meshes are rebuilt only when the rects or the face array change.
        if (
            rc == lastWorldRect &&
                lastUvRect == uirc &&
                lastFaces == renderFaces
        ) {
            // Returning keeps the previous meshes; arrays compare by reference, so the same
            // ShortArray edited in place also returns here.
            return
        }
        lastUvRect.set(uirc)
        lastWorldRect = rc
        lastFaces = renderFaces
        // Both faces share the world length of one vertical pixel, taken from scaleY(1f).
        frontState.onePixelWorldLen = worldCoordinate.scaleY(1f)
        backState.onePixelWorldLen = frontState.onePixelWorldLen
        frontState.setWorldRect(rc, renderFaces[getPositionSlot()])

        // Both materials get the world coordinates' left-top corner through setWorldDim.
        val pt = PointF(worldCoordinate.getLeft(), worldCoordinate.getTop())

        frontMaterial.setWorldDim(pt)
        backMaterial.setWorldDim(pt)

        backState.setWorldRect(rc, renderFaces[getNormalSlot()])
        // Meshes are handed over only after both states have their world rects, and MESH_BIT is
        // set last.
        frontNode.setSourceMesh(frontState)
        backNode.setSourceMesh(backState)

        setState(NodeStates.MESH_BIT)
    }

    companion object {
        /**
         * A transparent material maps modeAuto to model3d_trans_with_uvmatrix, modeOpaque to the
         * _oneside variant, modeTransparent to the _twoside variant and any other priority to the
         * plain name; an opaque one gets model3d_opaque_with_uvmatrix. E.g. transparent with
         * modeTransparent gives model3d_trans_with_uvmatrix_twoside.
         */
        private fun updateFrontMaterial(newMaterial: PbrMaterial) {
            if (newMaterial.isTransparent()) {
                if (newMaterial.getRenderPriority() == MaterialConstants.modeAuto) {
                    newMaterial.setMaterialType(
                        "model3d_trans_with_uvmatrix"
                    )
                } else if (newMaterial.getRenderPriority() == MaterialConstants.modeOpaque) {
                    newMaterial.setMaterialType(
                        "model3d_trans_with_uvmatrix_oneside"
                    )
                } else if (newMaterial.getRenderPriority() == MaterialConstants.modeTransparent) {
                    newMaterial.setMaterialType(
                        "model3d_trans_with_uvmatrix_twoside"
                    )
                } else {
                    newMaterial.setMaterialType(
                        "model3d_trans_with_uvmatrix"
                    )
                }
                // An invisible material gets _unlit appended to the name its material property
                // then reports.
                if (!newMaterial.isVisible()) {
                    newMaterial.setMaterialType(newMaterial.material + "_unlit")
                }
                // Logs at error level only when GlobalFlags.enabled is set.
                if (GlobalFlags.enabled) {
                    AppLogger.e(
                        MaterialConstants.materialTag,
                        "front alpha changed, use material:" + newMaterial.material,
                    )
                }
            } else {
                newMaterial.setMaterialType(
                    "model3d_opaque_with_uvmatrix"
                )
                if (!newMaterial.isVisible()) {
                    newMaterial.setMaterialType(newMaterial.material + "_unlit")
                }
                if (GlobalFlags.enabled) {
                    AppLogger.e(
                        MaterialConstants.materialTag,
                        "front alpha changed, use material:" + newMaterial.material,
                    )
                }
            }
        }

        /**
         * Same selection as updateFrontMaterial; only the log text differs.
         */
        private fun updateBackMaterial(newMaterial: PbrMaterial) {
            if (newMaterial.isTransparent()) {
                if (newMaterial.getRenderPriority() == MaterialConstants.modeAuto) {
                    newMaterial.setMaterialType(
                        "model3d_trans_with_uvmatrix"
                    )
                } else if (newMaterial.getRenderPriority() == MaterialConstants.modeOpaque) {
                    newMaterial.setMaterialType(
                        "model3d_trans_with_uvmatrix_oneside"
                    )
                } else if (newMaterial.getRenderPriority() == MaterialConstants.modeTransparent) {
                    newMaterial.setMaterialType(
                        "model3d_trans_with_uvmatrix_twoside"
                    )
                } else {
                    newMaterial.setMaterialType(
                        "model3d_trans_with_uvmatrix"
                    )
                }
                if (!newMaterial.isVisible()) {
                    newMaterial.setMaterialType(newMaterial.material + "_unlit")
                }
                if (GlobalFlags.enabled) {
                    AppLogger.e(
                        MaterialConstants.materialTag,
                        "back alpha changed, use material:" + newMaterial.material,
                    )
                }
            } else {
                newMaterial.setMaterialType(
                    "model3d_opaque_with_uvmatrix"
                )
                if (!newMaterial.isVisible()) {
                    newMaterial.setMaterialType(newMaterial.material + "_unlit")
                }
                if (GlobalFlags.enabled) {
                    AppLogger.e(
                        MaterialConstants.materialTag,
                        "back alpha changed, use material:" + newMaterial.material,
                    )
                }
            }
        }
    }
}
