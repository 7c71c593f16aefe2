/*
 * Builds and refreshes the 3D plane nodes that draw a text layer one character at a time, and
 * links each character's textures to shared front and back mix textures. collectNodes is the
 * per-frame entry point. It passes keys and flags to the setters, and each setter raises a dirty
 * flag only when its value changes. If dirty or secondaryDirty is set, the glyph atlas and the
 * border patch nodes are rebuilt; nodesDirty alone only recomputes node matrices. Render state and
 * alpha are then refreshed for every character, and updateMixTextures maps each character to its
 * normalized region in the atlas using getAtlasRect and getCharBounds.
 */
package com.airbnb.lottie.model.layer

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import com.sellelix.math.Matrix4
import com.elrirel.data.MySize
import app.animation.timeline.getTypeName
import common.normalizeRect
import engine.SceneRender
import analytics.BitmapPool
import app.render2.getNormalSlot
import app.render2.getPositionSlot
import app.render.BitmapLayer
import app.render.CacheKey2
import app.render.Image3dTextureLayer
import app.render.MaskEffectLayer
import app.render.NodeGroup
import app.render.TextMaskMaterial
import app.render.TwoSidedPlaneNode
import app.graph.MeshNode
import app.graph.NodeStates
import app.util2.AppLogger
import util.MatrixUtils
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Keeps characters between calls, so a CharId that appears again reuses its plane node and
 * textures. All three dirty flags start true, so the first collectNodes call both regenerates
 * textures and positions nodes.
 */
class TextLayerRenderer(private val renderLayer: MediaLayer) {
    private var primaryDpf: CacheKey2? = null
    private var secondaryDpf: CacheKey2? = null
    private var textMotionDpf: CacheKey2? = null
    private var effectEnabled = false
    private var maskEnabled = false
    private var dpfGroup: NodeGroup? = null
    /**
     * Replaced as a whole at the end of collectNodes; between calls it holds the previous call's
     * characters, which findCharacter searches for reuse.
     */
    var characters = ArrayList<TextCharacter>()
        private set
    /**
     * One node per border patch from the last regeneration; it is cleared and rebuilt only when
     * textures are regenerated, otherwise the same nodes are returned again.
     */
    var slaveNodes = ArrayList<TwoSidedPlaneNode>()
        private set

    private val baseTexture = Image3dTextureLayer(this)
    /**
     * Raised by changes to the primary key, the effect flag or the mask flag; together with
     * secondaryDirty it forces atlas regeneration in collectNodes.
     */
    private var dirty = true
    private var secondaryDirty = true
    /**
     * Raised by text motion key or group changes and by every regeneration; on its own it requests
     * only matrix recomputation.
     */
    private var nodesDirty = true
    /**
     * Named after the layer, so each layer's front and back mix textures are distinct; both are
     * reconfigured on every updateMixTextures call.
     */
    private val frontMixTexture = MaskEffectLayer(
        renderLayer.getLayerName() + "_front_mixtexture",
        renderLayer.composition.getEffectsDir(),
    )
    private val backMixTexture = MaskEffectLayer(
        renderLayer.getLayerName() + "_back_mixtexture",
        renderLayer.composition.getEffectsDir(),
    )

    /**
     * Pairs a scene plane node with the CharId it shows; texture names use only the first entry of
     * charId.ids.
     */
    class TextCharacter(
        val model: TwoSidedPlaneNode,
        var charId: MediaLayer.CharId
    ) {

        val frontTexture = TextMaskMaterial("${charId.ids[0]}_frontfinaltexture")
        var rawTexture: BitmapLayer? = null
        val backTexture = TextMaskMaterial("${charId.ids[0]}_backfinaltexture")
        // Textures are rebuilt only when a different node is assigned; assigning null updates the
        // field but keeps the previous raw texture and sizes.
        var node: MediaLayer.GlyphNode? = null
            set(value) {
                if (field != value) {
                    field = value
                    if (value != null) {
                        rawTexture = BitmapLayer(
                            value.char_texture,
                            "${charId.ids[0]}_rawtexture"
                        )

                        // Sizes are the rounded width and height of the glyph's iot rect, e.g.
                        // 12.4 by 30.6 becomes 12 by 31; the back texture copies these sizes and
                        // shares the same raw texture.
                        frontTexture.width = value.iot.width().roundToInt()
                        frontTexture.height = value.iot.height().roundToInt()
                        frontTexture.charTexture = rawTexture
                        backTexture.width = frontTexture.width
                        backTexture.height = frontTexture.height
                        backTexture.charTexture = rawTexture
                    }
                }
            }
    }

    /**
     * Linear search by CharId equality; returns the first match or null.
     */
    fun findCharacter(charId: MediaLayer.CharId): TextCharacter? = characters.find { it.charId == charId }

    /**
     * Updates the change-tracked inputs, reuses or creates characters, regenerates the atlas and
     * border nodes when needed, positions the nodes, and appends both character and border nodes
     * to allNodes.
     */
    fun collectNodes(sceneRender: SceneRender, allNodes: MutableList<MeshNode>) {
        val composition = renderLayer.documentKeyframes
        setSecondaryDpf(renderLayer.getSecondaryDpf(sceneRender))
        setPrimaryDpf(renderLayer.getRenderDpf(sceneRender))
        // A new group is built on every call, so whether setDpfGroup raises nodesDirty depends on
        // how NodeGroup equality compares it with the previous group.
        val group = NodeGroup()
        group.addChild(renderLayer.keyframeTransform.getDPF())
        group.addChild(renderLayer.getTextMotionDPF())
        // Walks up to the root, so a transform key change in any ancestor is included in the
        // group.
        var parent = renderLayer.parent
        while (parent != null) {
            group.addChild(parent.keyframeTransform.getDPF())
            parent = parent.parent
        }
        setDpfGroup(group)
        setTextMotionDpf(renderLayer.layer.getDpfGroup2())
        setEffectEnabled(
            !renderLayer.composition.isTextCompressed()
                    && !renderLayer.composition.isTextLocked()
                    && renderLayer.effectEnabled
        )
        val textAnimator = renderLayer.textAnimator
        // The mask needs a text animator whose path data is idle and has a done state; a
        // compressed or locked composition turns off both effect and mask.
        setMaskEnabled(
            !renderLayer.composition.isTextCompressed()
                    && !renderLayer.composition.isTextLocked()
                    && textAnimator != null
                    && textAnimator.pathData.getStateIdle()
                    && textAnimator.pathData.getStateDone() != null
        )

        val documentData = renderLayer.getCurrentText()
        val documents = renderLayer.generateDocumentDataId(documentData)
        // Ignored documents are dropped; each other document reuses the previous character with
        // the same CharId or gets a new plane node named after it, and the entity group is marked
        // dirty once per kept document.
        val newCharacters = documents.mapNotNull {
            if (MediaLayer.isDocumentIgnored(it.ids))
                return@mapNotNull null
            val character = findCharacter(it)
                ?: TextCharacter(
                    TwoSidedPlaneNode("Text3DImage_$it", renderLayer.get3DNoThickEntityGroup()),
                    it
                )
            renderLayer.get3DNoThickEntityGroup().setDirty(renderLayer.layer.getEntityGroupState())
            character
        }

        val layer = renderLayer.layer
        val layerBounds = layer.getBounds()
        // Captured before the flags are cleared, so the matrix step below can tell whether
        // textures were generated in this call.
        val texNodes = secondaryDirty || dirty
        var matrix: Matrix4? = null
        if (texNodes) {
            // generate texture
            secondaryDirty = false
            // Regeneration assigns new glyph nodes, so matrices must be recomputed as well.
            nodesDirty = true
            dirty = false
            baseTexture.state = NodeStates.TEXTURE_BIT
            matrix = Matrix4()
            val tempMatrix = Matrix()
            val globalMatrix = renderLayer.get3DControlMatrix4(MatrixUtils.DEFAULT, sceneRender)
            val mat2: Matrix4
            // Without replacement, the layer matrix is multiplied into identity and the global
            // control matrix is applied on the left; with replacement, the global matrix is
            // applied to the replace matrix first.
            if (!layer.isReplaceMatrix()) {
                mat2 = renderLayer.keyframeTransform.getMatrix4(
                    layer, sceneRender, layerBounds,
                    layer.getLayerSpace()
                )
                tempMatrix.preConcat(
                    renderLayer.keyframeTransform.getMatrix(layer.getLayerSpace(), layer.getLayerSpace())
                )
                matrix.mul(mat2)
                matrix.mulLeft(globalMatrix)
            } else {
                mat2 = renderLayer.keyframeTransform.getMatrix4WithReplace(
                    layer,
                    sceneRender,
                    layerBounds,
                    layer.replaceFrom,
                    layer.replaceTo,
                    layer.getLayerSpace()
                )
                mat2.mulLeft(globalMatrix)
                matrix.mulLeft(mat2)
            }
            // The atlas bitmap is sized from the root composition and drawn by getGlyphNodes
            // through a Canvas, which also fills borderPatches.
            val size = renderLayer.getRootComposition().getAtlasSize()
            val atlasTexture = BitmapPool.obtainArgb8888(size.width, size.height)
            val borderPatches: MutableList<MediaLayer.BorderPatch> = mutableListOf()
            renderLayer.getGlyphNodes(
                documentData, null, matrix, sceneRender,
                Canvas(atlasTexture), atlasTexture, borderPatches, 255, true, false
            )
                .forEach { node ->
                    val character = newCharacters.firstOrNull { node.charId == it.charId }
                    if (character != null) {
                        character.node = node
                    } else {
                        AppLogger.error(getTypeName(), "failed to find node for :${node.charId.ids}")
                    }
                }

            slaveNodes.clear()
            val materialIds = shortArrayOf(1, 1)
            // frontId advances twice per patch, so the first patch names its node slave_0 and its
            // bitmap slave_1, and the second uses slave_2 and slave_3.
            var frontId = 0
            for (border in borderPatches) {
                val node = TwoSidedPlaneNode("slave_${frontId++}", renderLayer.get3DNoThickEntityGroup())
                node.frontMaterial.setForceAlpha(true)
                node.backMaterial.setForceAlpha(true)
                node.updateRenderState(
                    materialIds,
                    border.rectF,
                    false,
                    false,
                    sceneRender
                )
                node.setMatrix(border.matrix.values)
                renderLayer.updateMaterial(getPositionSlot(), node.frontMaterial)
                renderLayer.updateMaterial(getNormalSlot(), node.backMaterial)
                val texBitmap = BitmapLayer(border.bitmap, "slave_${frontId++}")
                // Front and back faces share one bitmap layer built from the patch bitmap.
                node.frontMaterial.setTexture(texBitmap)
                node.backMaterial.setTexture(texBitmap)
                slaveNodes.add(node)
            }
        }
        if (nodesDirty) {
            // update node matrices
            if (!texNodes && !renderLayer.getBooleanFlags().getOptions().isEnabled()) {
                // skip notify when texture generated
                renderLayer.notifyLayerChanged(
                    documentData,
                    newCharacters.mapNotNull { it.node },
                    sceneRender
                )
            }
            nodesDirty = false
            // A matrix is built here only when no regeneration ran in this call; it uses the same
            // composition as above.
            if (matrix == null) {
                matrix = Matrix4()
                val tempMatrix = Matrix()
                val globalMatrix = renderLayer.get3DControlMatrix4(MatrixUtils.DEFAULT, sceneRender)
                val mat2: Matrix4
                if (!layer.isReplaceMatrix()) {
                    mat2 = renderLayer.keyframeTransform.getMatrix4(
                        layer, sceneRender, layerBounds,
                        layer.getLayerSpace()
                    )
                    tempMatrix.preConcat(
                        renderLayer.keyframeTransform.getMatrix(layer.getLayerSpace(), layer.getLayerSpace())
                    )
                    matrix.mul(mat2)
                    matrix.mulLeft(globalMatrix)
                } else {
                    mat2 = renderLayer.keyframeTransform.getMatrix4WithReplace(
                        layer,
                        sceneRender,
                        layerBounds,
                        layer.replaceFrom,
                        layer.replaceTo,
                        layer.getLayerSpace()
                    )
                    mat2.mulLeft(globalMatrix)
                    matrix.mulLeft(mat2)
                }
            }
            // Each plane's matrix is the glyph's own matrix with the layer matrix applied on the
            // left; a character whose node was never set throws here.
            newCharacters.forEach {
                val charMatrix = Matrix4(it.node!!.matrix4).apply {
                    mulLeft(matrix)
                }
                it.model.setMatrix(charMatrix.values)
            }
        }
        val boundIndex = renderLayer.getLayerBoundsIndex()
        val materialIndices = renderLayer.getMaterialIndices()
        // Runs on every call regardless of dirty flags, refreshing material indices, facing, alpha
        // and state for each character; a null material index array throws.
        for (it in newCharacters) {
            val node = it.model
            node.updateRenderState(
                materialIndices!!, it.node!!.iot, layer.isFacingDisabled(), layer.isPointAtDisabled(),
                sceneRender
            )
            renderLayer.updateMaterial(getPositionSlot(), it.model.getFrontMaterial())
            renderLayer.updateMaterial(getNormalSlot(), it.model.getBackMaterial())
            // Face material type 0 forces alpha and any other type clears it, so the flag is reset
            // on every frame.
            if (it.model.getFrontMaterial().getFaceMaterialType() == 0) {
                it.model.getFrontMaterial().setForceAlpha(true)
            } else {
                it.model.getFrontMaterial().setForceAlpha(false)
            }
            if (it.model.getBackMaterial().getFaceMaterialType() == 0) {
                it.model.getBackMaterial().setForceAlpha(true)
            } else {
                it.model.getBackMaterial().setForceAlpha(false)
            }
            it.node!!.setState(boundIndex)
            // Glyph alpha is on a 0 to 255 scale, so 128 gives about 0.5; the back face copies the
            // front value.
            it.model.getFrontMaterial().alpha = it.node!!.getAlpha() / 255f
            it.model.getBackMaterial().alpha = it.model.getFrontMaterial().alpha
        }
        // Replaced only after the new characters are configured, so updateMixTextures and
        // getAtlasRect see the current set.
        characters.clear()
        characters.addAll(newCharacters)
        updateMixTextures(sceneRender)
        allNodes += characters.map { it.model }
        allNodes += slaveNodes
    }

    fun getRenderLayer(): MediaLayer {
        return renderLayer
    }

    /**
     * With the options flag on, the atlas is the layer bounds moved to the origin. Otherwise it is
     * the union of the layer bounds and every glyph's iot rect, rounded outward to whole pixels,
     * e.g. left 2.3 and right 40.1 become 2 and 41.
     */
    fun getAtlasRect(): RectF {
        val layerBounds = renderLayer.layer.getBounds()
        if (renderLayer.getBooleanFlags().getOptions().isEnabled()) {
            return RectF(0f, 0f, layerBounds.width(), layerBounds.height())
        }
        val rect = RectF(layerBounds)
        characters.forEach {
            val u = it.node?.iot
            if (u != null)
                rect.union(u)
        }
        rect.set(
            floor(rect.left),
            floor(rect.top),
            ceil(rect.right),
            ceil(rect.bottom)
        )
        return rect
    }

    /**
     * Recomputes the atlas rect on each call, moves the glyph rect into atlas space and normalizes
     * it by the atlas size; e.g. atlas left 10 and glyph left 30 give 20 before normalizing. The
     * negated comparisons also reject NaN sizes.
     */
    fun getCharBounds(mi: TextCharacter): FloatArray {
        val atlasRect = getAtlasRect()
        if (mi.node == null)
            throw IllegalStateException("data is null")
        if (!(atlasRect.width() > 0f) || !(atlasRect.height() > 0f))
            throw IllegalStateException("text atlas size <= 0")

        val rect = RectF(mi.node!!.iot)
        rect.offset(-atlasRect.left, -atlasRect.top)
        val normRect = normalizeRect(rect, atlasRect.width(), atlasRect.height())
        return floatArrayOf(normRect.left, normRect.top, normRect.right, normRect.bottom)
    }

    /**
     * Each setter compares with inequality and raises its dirty flag only on a real change; a
     * primary key change forces atlas regeneration.
     */
    fun setPrimaryDpf(value: CacheKey2?) {
        if (primaryDpf != value) {
            primaryDpf = value
            dirty = true
        }
    }

    fun setSecondaryDpf(value: CacheKey2?) {
        if (secondaryDpf != value) {
            secondaryDpf = value
            secondaryDirty = true
        }
    }

    /**
     * A text motion key change requests only matrix recomputation, not a new atlas.
     */
    fun setTextMotionDpf(value: CacheKey2?) {
        if (textMotionDpf != value) {
            textMotionDpf = value
            nodesDirty = true
        }
    }

    fun setEffectEnabled(value: Boolean) {
        if (effectEnabled != value) {
            effectEnabled = value
            dirty = true
        }
    }

    fun setMaskEnabled(value: Boolean) {
        if (maskEnabled != value) {
            maskEnabled = value
            dirty = true
        }
    }

    fun setDpfGroup(value: NodeGroup?) {
        if (dpfGroup != value) {
            dpfGroup = value
            nodesDirty = true
        }
    }

    /**
     * Both mix textures use the atlas rect as their bounds. Each takes its raw texture from the
     * timeline's front or top renderer when one exists, otherwise the base texture directly.
     */
    fun updateMixTextures(sceneRender: SceneRender) {
        val layer = renderLayer.layer
        val timeline = renderLayer.timeline
        val atlasRect = getAtlasRect()
        val atlasSize = MySize(
            atlasRect.width().roundToInt(),
            atlasRect.height().roundToInt()
        )
        frontMixTexture.bound = atlasRect
        backMixTexture.bound = atlasRect
        if (timeline.hasFrontRenderer()) {
            frontMixTexture.setRawTexture(
                timeline.getFrontRenderer(
                    sceneRender, baseTexture,
                    atlasSize.width, atlasSize.height
                )
            )
        } else {
            frontMixTexture.rawTexture = baseTexture
        }
        if (timeline.hasTopRenderer()) {
            backMixTexture.setRawTexture(
                timeline.getTopRenderer(
                    sceneRender, baseTexture,
                    atlasSize.width, atlasSize.height
                )
            )
        } else {
            backMixTexture.rawTexture = baseTexture
        }

        // Effects must not be null; the same effects, pivot and time stretch configure both sides.
        val effects = renderLayer.getEffects()
        frontMixTexture.updateEffects(
            effects!!, renderLayer.layer.getPivotX().toFloat(),
            renderLayer.layer.getPivotY().toFloat(), renderLayer.layer
                .getTimeStretch()
        )
        backMixTexture.updateEffects(
            effects, renderLayer.layer.getPivotX().toFloat(),
            renderLayer.layer.getPivotY().toFloat(), renderLayer.layer
                .getTimeStretch()
        )
        // The layer mask is attached when the layer or a parent has one; otherwise any earlier
        // mask is cleared.
        if (renderLayer.hasLayerMaskOrParent(false)) {
            frontMixTexture.mask = renderLayer.getMaskTexture("layermask")
            backMixTexture.mask = renderLayer.getMaskTexture("layermask")
        } else {
            frontMixTexture.mask = null
            backMixTexture.mask = null
        }

        // Each character samples its normalized region from the whole mix texture, and the front
        // and back textures share the same region array.
        for (character in characters) {
            character.frontTexture.region = getCharBounds(character)
            character.frontTexture.wholeTexture = frontMixTexture
            character.backTexture.region = character.frontTexture.region
            character.backTexture.wholeTexture = backMixTexture
            character.model.frontMaterial.setTexture(character.frontTexture)
            character.model.backMaterial.setTexture(character.backTexture)
            // The back texture mask is applied only when the layer has no overflow setting;
            // otherwise the materials keep whatever mask they already had.
            if (layer.getOverflow() == null) {
                character.model.frontMaterial.setTextureMask(renderLayer.getBackTexture())
                character.model.backMaterial.setTextureMask(renderLayer.getBackTexture())
            }
        }
    }
}
