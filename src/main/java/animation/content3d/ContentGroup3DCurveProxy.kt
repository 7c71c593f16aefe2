/*
 * Builds and refreshes the 3D model node for a content group that has thickness. Each render call
 * creates the ModelNode once, lets strokeMeshContent rebuild its fill and border meshes, and turns
 * every face mesh that has geometry into a material part. Each part is keyed by a value-equal
 * token (FillToken per face, BorderToken per border and face), so getOrAddPart can hand back the
 * same part on later frames. updateParts gathers the fill parts first and then the parts for every
 * border. It then drops the parts that were not gathered this frame and makes the remaining meshes
 * the node's children. The part methods dereference modelNode with !!, so render must create the
 * node before they run.
 */
package animation.content3d

import animation.keyframe.WorldCoordinates
import app.animation.timeline.RenderLayer2
import app.graph.RenderableNode
import app.model3d.Face
import app.render.MaterialBinding
import app.render.ModelNode
import java.util.ArrayList

class ContentGroup3DCurveProxy(val contentGroup: ContentGroup, val renderLayer: RenderLayer2) {
    /**
     * Stays null until the first render call; after that the same node is reused on every frame.
     */
    var modelNode: ModelNode? = null
    val strokeMeshContent = StrokeMeshContent(contentGroup, renderLayer)
    val faceTextureManager = FaceTextureManager(contentGroup, renderLayer)
    /**
     * Holds one BorderRenderer per border object, created the first time that border is seen; no
     * code here removes entries.
     */
    val borderRenderers: HashMap<BaseStrokeContent, BorderRenderer> = HashMap()

    fun render(sceneRender: WorldCoordinates): ModelNode {
        if (modelNode == null) {
            modelNode = ModelNode(
                getGroupName(),
                renderLayer.thickCache
            )
        }
        // The dirty flag is reset on every frame from the layer's separate-render setting, not
        // only when the node is created.
        renderLayer.thickCache.dirty = renderLayer.getLayer().isSeparateRenderFor3D()
        // The meshes must be rebuilt before updateParts, because it reads fillMesh and
        // borderMeshes from strokeMeshContent.
        strokeMeshContent.update(sceneRender)
        updateParts(sceneRender)
        val values = renderLayer.computeMatrix(sceneRender, true, contentGroup)
        modelNode!!.matrix = values.values
        modelNode!!.setShadowFlags(renderLayer.getLayer().castsShadow(), renderLayer.getLayer().receivesShadow())

        return modelNode!!
    }

    /**
     * When getName() is null, the name falls back to the debug name plus "_contentgroup_" plus the
     * id; for example, debug name "L1" and id 7 give "L1_contentgroup_7".
     */
    fun getGroupName(): String {
        return contentGroup.getName()
            ?: (contentGroup.layer.getDebugName() + "_contentgroup_" + contentGroup.id)
    }

    /**
     * Two tokens are equal when they have the same border and the same face index. This lets
     * getOrAddPart match the part made for that border face on an earlier frame.
     */
    class BorderToken(val border: BaseStrokeContent, val faceIndex: Int) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as BorderToken

            if (border != other.border) return false
            if (faceIndex != other.faceIndex) return false

            return true
        }

        override fun hashCode(): Int {
            // The hash is 31 * border hash + faceIndex; for example, a border hash of 10 and face
            // 2 give 312.
            var result = border.hashCode()
            result = 31 * result + faceIndex
            return result
        }
    }

    /**
     * Identifies a fill part by face index alone, because a group has only one fill mesh.
     */
    class FillToken(val faceIndex: Int) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as FillToken

            if (faceIndex != other.faceIndex) return false

            return true
        }

        override fun hashCode(): Int {
            return faceIndex
        }
    }

    /**
     * Makes or reuses one part for each border face that has points, and adds each part to
     * allparts. It then sets the part's polygon offset, opacity, alpha, material and texture.
     */
    fun addBorderParts(
        sceneRender: WorldCoordinates,
        border: BaseStrokeContent,
        meshtokens: ExtrudedBorderMesh,
        allparts: ArrayList<MaterialBinding>
    ) {
        // Each slot is indexed by a Face constant. A face with no points leaves its slot null, so
        // that face gets no part on this frame.
        val mats: Array<MaterialBinding?> = arrayOfNulls(6)
        repeat(6) { mats[it] = null }

        if (meshtokens.frontFace.hasPoints()) {
            mats[Face.FRONT] = modelNode!!.getOrAddPart(BorderToken(border, Face.FRONT))
            mats[Face.FRONT]!!.getSingleMesh().setSourceMesh(meshtokens.frontFace)
        }

        if (meshtokens.backFace.hasPoints()) {
            mats[Face.BACK] = modelNode!!.getOrAddPart(BorderToken(border, Face.BACK))
            mats[Face.BACK]!!.getSingleMesh().setSourceMesh(meshtokens.backFace)
        }

        if (meshtokens.leftFace.hasPoints()) {
            mats[Face.LEFT] = modelNode!!.getOrAddPart(BorderToken(border, Face.LEFT))
            mats[Face.LEFT]!!.getSingleMesh().setSourceMesh(meshtokens.leftFace)
        }

        if (meshtokens.rightFace.hasPoints()) {
            mats[Face.RIGHT] = modelNode!!.getOrAddPart(BorderToken(border, Face.RIGHT))
            mats[Face.RIGHT]!!.getSingleMesh().setSourceMesh(meshtokens.rightFace)
        }

        if (meshtokens.topFace.hasPoints()) {
            mats[Face.TOP] = modelNode!!.getOrAddPart(BorderToken(border, Face.TOP))
            mats[Face.TOP]!!.getSingleMesh().setSourceMesh(meshtokens.topFace)
        }

        if (meshtokens.bottomFace.hasPoints()) {
            mats[Face.BOTTOM] = modelNode!!.getOrAddPart(BorderToken(border, Face.BOTTOM))
            mats[Face.BOTTOM]!!.getSingleMesh().setSourceMesh(meshtokens.bottomFace)
        }

        // The renderer is looked up by border identity as the map key, so the same border keeps
        // its cached renderer from frame to frame.
        var borderRenderer = borderRenderers.get(border)
        if (borderRenderer == null) {
            borderRenderer = BorderRenderer(border, contentGroup, renderLayer)
            borderRenderers.put(border, borderRenderer)
        }

        val modelParams = contentGroup.layer.getLayerProperties()

        //update border bounds
        borderRenderer.updateBorder(meshtokens.borderBounds, sceneRender)

        // key follows the array index, so it always equals the Face constant of the current slot.
        var key = 0
        for (mat in mats) {
            mat?.let {
                allparts.add(it)

                // Only the side faces get polygon offset; front and back faces are drawn without
                // it.
                mat.material.setPolygonOffsetEnabled(key != Face.FRONT && key != Face.BACK)
                // The alpha scaling below reads the alpha that applyOpacity leaves on the
                // material, so this call must come first.
                contentGroup.applyOpacity(mat.material)

                // Front and back take border.getAlphaValue(false) only when that face has a
                // template, otherwise getAlphaValue(true). Side faces take getAlphaValue(false) only
                // when the face is active in the model params. Opacity is baseOpacity * r / 255, so a base of 255 and r =
                // 128 gives about 0.5.
                if (key == Face.FRONT) {
                    if (border.getStrokeContent().hasFrontBorder()) {
                        val r =
                            border.getAlphaValue(false)
                        mat.material.setAlpha(
                            (mat.material.getAlpha() * r).toFloat() / 255.0f
                        )
                    } else {
                        val r = border.getAlphaValue(true)
                        mat.material.setAlpha(
                            (mat.material.getAlpha() * r).toFloat() / 255.0f
                        )
                    }
                } else if (key == Face.BACK) {
                    if (border.getStrokeContent().hasBackBorder()) {
                        val r =
                            border.getAlphaValue(false)
                        mat.material.setAlpha(
                            (mat.material.getAlpha() * r).toFloat() / 255.0f
                        )
                    } else {
                        val r = border.getAlphaValue(true)
                        mat.material.setAlpha(
                            (mat.material.getAlpha() * r).toFloat() / 255.0f
                        )
                    }
                } else {
                    if (!modelParams.isFaceActive(key)) {
                        val r = border.getAlphaValue(true)
                        mat.material.setAlpha(
                            (mat.material.getAlpha() * r).toFloat() / 255.0f
                        )
                    } else {
                        val r = border.getAlphaValue(false)
                        mat.material.setAlpha(
                            (mat.material.getAlpha() * r).toFloat() / 255.0f
                        )
                    }
                }

                // A front or back face that has its own border template takes that template's
                // material. Every other face takes the layer's material for its face index.
                if (key == Face.FRONT && border.getStrokeContent().hasFrontBorder()) {
                    renderLayer.applyMaterial(
                        border.getStrokeContent().getFrontBorderTexture().getMaterial(),
                        mat.material
                    )
                } else if (key == Face.BACK && border.getStrokeContent().hasBackBorder()) {
                    renderLayer.applyMaterial(
                        border.getStrokeContent().getBackBorderTexture().getMaterial(),
                        mat.material
                    )
                } else {
                    renderLayer.updateMaterial(key, mat.material)
                }

                // The texture is set last so that it is not replaced by the material updates
                // above.
                val partTexture = borderRenderer.getFaceTexture(key)
                mat.material.setTexture(partTexture)
            }

            key++
        }
    }

    /**
     * Makes or reuses the fill parts from strokeMeshContent.fillMesh, and adds them to allparts
     * with their opacity, force-alpha flag, material and texture.
     */
    fun addFillParts(
        sceneRender: WorldCoordinates,
        allparts: ArrayList<MaterialBinding>
    ) {
        val mats: Array<MaterialBinding?> = arrayOfNulls(6)
        repeat(6) { mats[it] = null }
        // The !! relies on the caller: updateParts calls this only when fillMesh is not null.
        val fillMeshTokens = strokeMeshContent.fillMesh!!

        if (fillMeshTokens.frontFaceMesh.getVertices().isNotEmpty()) {
            mats[Face.FRONT] = modelNode!!.getOrAddPart(FillToken(Face.FRONT))
            mats[Face.FRONT]!!.getSingleMesh().setSourceMesh(fillMeshTokens.frontFaceMesh)
        }

        if (fillMeshTokens.backFaceMesh.getVertices().isNotEmpty()) {
            mats[Face.BACK] = modelNode!!.getOrAddPart(FillToken(Face.BACK))
            mats[Face.BACK]!!.getSingleMesh().setSourceMesh(fillMeshTokens.backFaceMesh)
        }

        // With a full border, the side fill faces are skipped, so only front and back fill parts
        // can exist.
        if (!strokeMeshContent.hasFullBorder) {
            if (fillMeshTokens.leftFaceMesh.getVertices().isNotEmpty()) {
                mats[Face.LEFT] = modelNode!!.getOrAddPart(FillToken(Face.LEFT))
                mats[Face.LEFT]!!.getSingleMesh().setSourceMesh(fillMeshTokens.leftFaceMesh)
            }

            if (fillMeshTokens.rightFaceMesh.getVertices().isNotEmpty()) {
                mats[Face.RIGHT] = modelNode!!.getOrAddPart(FillToken(Face.RIGHT))
                mats[Face.RIGHT]!!.getSingleMesh().setSourceMesh(fillMeshTokens.rightFaceMesh)
            }

            if (fillMeshTokens.topFaceMesh.getVertices().isNotEmpty()) {
                mats[Face.TOP] = modelNode!!.getOrAddPart(FillToken(Face.TOP))
                mats[Face.TOP]!!.getSingleMesh().setSourceMesh(fillMeshTokens.topFaceMesh)
            }

            if (fillMeshTokens.bottomFaceMesh.getVertices().isNotEmpty()) {
                mats[Face.BOTTOM] = modelNode!!.getOrAddPart(FillToken(Face.BOTTOM))
                mats[Face.BOTTOM]!!.getSingleMesh().setSourceMesh(fillMeshTokens.bottomFaceMesh)
            }
        }

        val modelParams = contentGroup.layer.getLayerProperties()
        // The textures are refreshed once, before the loop asks for each face's texture.
        faceTextureManager.updateTextures(sceneRender)

        var key = 0
        for (mat in mats) {
            mat?.let {
                allparts.add(it)
                // As with borders, polygon offset is turned on for the side faces only.
                mat.material.setPolygonOffsetEnabled(key != Face.FRONT && key != Face.BACK)
                contentGroup.applyOpacity(mat.material)

                // Inactive front or back faces, and inactive side faces while the front is also
                // inactive, become transparent only when contentGroup.isHidden() is true. All other faces
                // are always opaque.
                if (!modelParams.isFaceActive(key) && (key == Face.FRONT || key == Face.BACK) ||
                    !modelParams.isFaceActive(key) && (key != Face.FRONT && key != Face.BACK) && !modelParams.isFaceActive(
                        Face.FRONT
                    )
                ) {
                    // The flag is set explicitly in both branches, so a value left over from an
                    // earlier frame does not stay on a reused part.
                    if (contentGroup.isHidden()) {
                        mat.material.setForceAlpha(true)
                    } else {
                        mat.material.setForceAlpha(false)
                    }
                } else {
                    mat.material.setForceAlpha(false)
                }

                renderLayer.updateMaterial(key, mat.material)
                val partTexture = faceTextureManager.getFaceTexture(key)
                mat.material.setTexture(partTexture)
            }
            key++
        }
    }

    /**
     * Gathers this frame's parts in a fixed order, drops the stale ones, and rebuilds the node's
     * children from the meshes of the parts that remain.
     */
    fun updateParts(sceneRender: WorldCoordinates) {
        val allparts = arrayListOf<MaterialBinding>()
        val fillMeshTokens = strokeMeshContent.fillMesh

        if (fillMeshTokens != null) {
            addFillParts(sceneRender, allparts)
        }

        // Each border mesh entry adds its own parts, after the fill parts.
        for (iterator in strokeMeshContent.borderMeshes) {
            addBorderParts(sceneRender, iterator.key, iterator.value, allparts)
        }

        // allparts holds only the parts touched this frame. Faces with empty meshes, and borders
        // no longer in borderMeshes, are missing from it.
        modelNode!!.removeExcludedParts(allparts)
        // The size of allparts is only a starting capacity, because each part may add more than
        // one mesh.
        val meshArray = ArrayList<RenderableNode>(allparts.size)
        allparts.forEach {
            meshArray.addAll(it.meshes)
        }
        // The children follow the order of allparts: fill faces in Face order, then each border in
        // map iteration order.
        modelNode!!.setChildren(meshArray)
    }
}
