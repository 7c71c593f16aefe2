/*
 * Builds and textures the 3D mesh for one character of a thick text layer, keyed by charId, inside
 * a shared ModelNode. rebuildParts turns the current glyph data into a filled shape (FillMesh)
 * and, when textData.e() is true, an extruded border (ExtrudedBorderMesh). Each face's mesh is
 * bound to a MaterialBinding in frontParts or borderParts, at the index a slot getter returns.
 * updateFaceTextures then gives those parts raw or animated textures wrapped in MaskEffectLayer
 * nodes, and calls updateTextures for the border when there is one. attachParts and updateOpacity
 * walk the same arrays, so they rely on rebuildParts having filled them first.
 */
package com.airbnb.lottie.model.layer

import android.graphics.RectF
import com.airbnb.lottie.model.DocumentData
import animation.content3d.ExtrudedBorderMesh
import animation.content3d.FillMesh
import animation.keyframe.WorldCoordinates
import app.render.BitmapLayer
import app.render.MaskEffectLayer
import app.render.MaterialBinding
import app.render.ModelNode
import app.graph.RenderableNode
import app.render.PartTexture
import render.toRelative
import app.render2.getColorSlot
import app.render2.getIndexSlot
import app.render2.getNormalSlot
import app.render2.getPositionSlot
import app.render2.getTangentSlot
import app.render2.getUvSlot
import app.animation.timeline.itemName
import app.util2.AppLogger

/**
 * Holds per-character state across frames: the glyph data from setTextData, the generated mesh
 * content, one MaterialBinding per face and one MaskEffectLayer per face. The effect nodes and
 * part keys persist for the builder's lifetime, while mesh content and raw bitmaps are recreated
 * on each rebuild or texture pass.
 */
class TextCharMeshBuilder(
    private val model: ModelNode,
    private val renderLayer: TextRenderLayer,
    private val charId: TextRenderLayer.CharId,
) {
    /**
     * Raw front-face bitmap, recreated from textData.p on every createRawTextures call; faces that
     * are not animated fall back to it.
     */
    private var frontTexture: BitmapLayer? = null

    /**
     * Raw border bitmap from textData.o. It is set only while textData.e() is true and reset to
     * null otherwise, and the border texture methods dereference it with !!.
     */
    private var borderTexture: BitmapLayer? = null
    private var textData: TextRenderLayer.GlyphNode? = null
    /**
     * Previous mesh content, kept so the next rebuild can release (shape) or clear (border) it
     * before building a new one.
     */
    private var shapeContent: FillMesh? = null
    private var borderContent: ExtrudedBorderMesh? = null

    /**
     * Identity keys passed to model.getOrAddPart, one per shape face. The same objects are passed
     * on every rebuild, and the border faces use a separate set, so shape and border parts never
     * share a key.
     */
    private val frontKey: Any = Any()
    private val backKey: Any = Any()
    private val leftKey: Any = Any()
    private val rightKey: Any = Any()
    private val topKey: Any = Any()
    private val bottomKey: Any = Any()

    /**
     * Indexed by the slot getters: getPositionSlot for front, getNormalSlot for back, then the UV,
     * color, tangent and index slots for left, right, top and bottom. A null entry means that face
     * has no mesh this rebuild. The size of 6 matches the slot loop in attachParts.
     */
    private var frontParts = arrayOfNulls<MaterialBinding>(6)
    private var borderParts = arrayOfNulls<MaterialBinding>(6)


    /**
     * Effect wrappers for each shape face, named from charId and rooted at the composition's
     * effects directory. The texture methods set rawTexture and a size on them and call
     * updateEffects on every pass.
     */
    private var frontTextureNode =
        MaskEffectLayer("${charId.toString()}_front_effect_texturenode", renderLayer.composition.getEffectsDir())
    private var backTextureNode =
        MaskEffectLayer("${charId.toString()}_back_effect_texturenode", renderLayer.composition.getEffectsDir())
    private var leftTextureNode =
        MaskEffectLayer("${charId.toString()}_left_effect_texturenode", renderLayer.composition.getEffectsDir())
    private var rightTextureNode =
        MaskEffectLayer("${charId.toString()}_right_effect_texturenode", renderLayer.composition.getEffectsDir())
    private var topTextureNode =
        MaskEffectLayer("${charId.toString()}_top_effect_texturenode", renderLayer.composition.getEffectsDir())
    private var bottomTextureNode =
        MaskEffectLayer("${charId.toString()}_bottom_effect_texturenode", renderLayer.composition.getEffectsDir())

    /**
     * These are for the border side faces only. Border front and back get the raw border texture
     * or a texture from proxy instead (see updateBorderTexture).
     */
    private var borderLeftNode =
        MaskEffectLayer("${charId.toString()}_borderleft_effect_texturenode", renderLayer.composition.getEffectsDir())
    private var borderRightNode =
        MaskEffectLayer(
            "${charId.toString()}_borderright_effect_texturenode",
            renderLayer.composition.getEffectsDir()
        )
    private var borderTopNode =
        MaskEffectLayer("${charId.toString()}_bordertop_effect_texturenode", renderLayer.composition.getEffectsDir())
    private var borderBottomNode =
        MaskEffectLayer(
            "${charId.toString()}_borderbottom_effect_texturenode",
            renderLayer.composition.getEffectsDir()
        )

    private val borderFrontKey = Any()
    private val borderBackKey = Any()
    private val borderLeftKey = Any()
    private val borderRightKey = Any()
    private val borderTopKey = Any()
    private val borderBottomKey = Any()


    /**
     * Disposes the previous border content, builds a new ExtrudedBorderMesh from proxy.e() and
     * textData's c() and w, and binds its faces. Front and back are always bound; each side face
     * is bound only when its mesh has points, so a flat border leaves those slots null. textData
     * must be non-null. Expects borderParts to have been reset, as rebuildParts does; otherwise
     * side parts from an earlier rebuild stay in place.
     */
    fun updateBorderParts(sceneRender: WorldCoordinates, proxy: ThickText3DRenderer) {
        borderContent?.clearMeshes()
        val matHR = proxy.e()
        val curves = textData!!.c()
        val proto = textData!!.w
        val content = ExtrudedBorderMesh(sceneRender, matHR, curves, true, 0, proto)
        this.borderContent = content

        // rebuild must run before the face meshes below are read, since the parts take those
        // meshes as their source.
        content.rebuild()

        val frontPart = model.getOrAddPart(borderFrontKey)
        frontPart.getSingleMesh().setSourceMesh(content.frontFace)
        borderParts[getPositionSlot()] = frontPart

        val backPart = model.getOrAddPart(borderBackKey)
        backPart.getSingleMesh().setSourceMesh(content.backFace)
        borderParts[getNormalSlot()] = backPart

        // Skipping an empty side keeps a part without geometry out of the inventory that
        // rebuildParts collects.
        if (content.leftFace.hasPoints()) {
            val leftPart = model.getOrAddPart(borderLeftKey)
            leftPart.getSingleMesh().setSourceMesh(content.leftFace)
            borderParts[getUvSlot()] = leftPart
        }

        if (content.rightFace.hasPoints()) {
            val rightPart = model.getOrAddPart(borderRightKey)
            rightPart.getSingleMesh().setSourceMesh(content.rightFace)
            borderParts[getColorSlot()] = rightPart

        }

        if (content.topFace.hasPoints()) {
            val topPart = model.getOrAddPart(borderTopKey)
            topPart.getSingleMesh().setSourceMesh(content.topFace)
            borderParts[getTangentSlot()] = topPart

        }

        if (content.bottomFace.hasPoints()) {
            val bottomPart = model.getOrAddPart(borderBottomKey)
            bottomPart.getSingleMesh().setSourceMesh(content.bottomFace)
            borderParts[getIndexSlot()] = bottomPart
        }
    }

    /**
     * Same pattern as updateBorderParts for the filled glyph shape. It releases the old FillMesh
     * and builds one from textData's u, e() and v plus proxy.e(). Front and back are then always
     * bound, and each side face only when it has points.
     */
    fun updateShapeParts(sceneRender: WorldCoordinates, proxy: ThickText3DRenderer) {
        shapeContent?.release()
        val faceBounds = textData!!.u
        val orientation = textData!!.e()
        val matHR = proxy.e()
        val proto = textData!!.v

        val content = FillMesh(sceneRender, faceBounds, orientation, true, matHR, 0, proto)
        shapeContent = content

        content.rebuild()

        val frontPart = model.getOrAddPart(frontKey)
        frontPart.getSingleMesh().setSourceMesh(content.frontFaceMesh)
        frontParts[getPositionSlot()] = frontPart

        val backPart = model.getOrAddPart(backKey)
        backPart.getSingleMesh().setSourceMesh(content.backFaceMesh)
        frontParts[getNormalSlot()] = backPart

        if (content.leftFaceMesh.hasPoints()) {
            val leftPart = model.getOrAddPart(leftKey)
            leftPart.getSingleMesh().setSourceMesh(content.leftFaceMesh)
            frontParts[getUvSlot()] = leftPart
        }

        if (content.rightFaceMesh.hasPoints()) {
            val rightPart = model.getOrAddPart(rightKey)
            rightPart.getSingleMesh().setSourceMesh(content.rightFaceMesh)
            frontParts[getColorSlot()] = rightPart

        }

        if (content.topFaceMesh.hasPoints()) {
            val topPart = model.getOrAddPart(topKey)
            topPart.getSingleMesh().setSourceMesh(content.topFaceMesh)
            frontParts[getTangentSlot()] = topPart

        }

        if (content.bottomFaceMesh.hasPoints()) {
            val bottomPart = model.getOrAddPart(bottomKey)
            bottomPart.getSingleMesh().setSourceMesh(content.bottomFaceMesh)
            frontParts[getIndexSlot()] = bottomPart

        }

    }

    /**
     * Only rebuilds geometry; textures, materials and alpha are set by separate calls.
     */
    fun render(sceneRender: WorldCoordinates, proxy: ThickText3DRenderer) {
        rebuildParts(sceneRender, proxy)

    }


    /**
     * Does nothing when no glyph data is set, leaving any earlier textures in place. Otherwise it
     * makes a new front BitmapLayer on each call, and a border BitmapLayer only when textData.e()
     * is true.
     */
    fun createRawTextures() {
        if (textData == null) return
        frontTexture = BitmapLayer(textData!!.p, "${charId.toString()}_raw_fronttexture")
        if (textData!!.e()) {
            borderTexture = BitmapLayer(textData!!.o, "${charId.toString()}_raw_bordertexture")
        } else {
            borderTexture = null
        }

    }


    /**
     * Full geometry rebuild for the current textData, which must be non-null. textData.a() runs
     * first. Both arrays are then replaced with empty ones, so faces missing from this rebuild
     * keep no old parts. Then the shape, and the border if textData.e() holds, are rebuilt. For
     * example, with a border and all six faces on both meshes, the inventory ends with 12 parts,
     * shape parts first.
     */
    fun rebuildParts(sceneRender: WorldCoordinates, proxy: ThickText3DRenderer) {
        textData!!.a()

        frontParts = arrayOfNulls(6)
        borderParts = arrayOfNulls(6)

        updateShapeParts(sceneRender, proxy)
        if (textData!!.e()) {
            updateBorderParts(sceneRender, proxy)
        }

        // The capacities are sizing hints only: 12 parts for six faces on two meshes, and 24
        // meshes.
        val partsInventory = ArrayList<MaterialBinding>(12)
        val meshesInventory = ArrayList<RenderableNode>(24)

        frontParts.forEach { fp ->
            fp?.let {
                partsInventory.add(it)
                meshesInventory.addAll(it.getMeshes())
            }
        }
        borderParts.forEach { bp ->
            bp?.let {
                partsInventory.add(it)
                meshesInventory.addAll(it.getMeshes())
            }
        }


        // The model receives exactly the parts built in this pass and, as its children, the meshes
        // gathered from them in the same order.
        model.removeExcludedParts(partsInventory)
        model.setChildren(meshesInventory)
    }

    fun getCharId(): TextRenderLayer.CharId {
        return charId
    }

    /**
     * Returns the character's rectangle inside the whole text bound, relative to that bound's
     * size. The character is found by charId.b in getFullTextPos(); an out-of-range index is
     * logged and yields an empty RectF. Example: a bound at left 100, top 50, sized 400 by 200,
     * with a char rect at left 150, top 60, sized 20 by 30, gives RectF(50, 10, 70, 40) before
     * toRelative is applied with 400 and 200.
     */
    fun getCharRect(charId: TextRenderLayer.CharId, documentData: DocumentData): RectF {
        val idx = charId.b

        val chars = documentData.getFullTextPos()
        if (idx < 0 || idx >= chars.size) {
            AppLogger.error(itemName, "failed to create sub texture from whole for idx:%d", idx)
            return RectF()
        }
        val ch = chars[idx]
        val whole = documentData.getBound()
        var left = ch.rc.left - whole.left
        var top = ch.rc.top - whole.top
        val w = ch.rc.width()
        val h = ch.rc.height()
        // Negative offsets are clamped to 0 while width and height are kept. A char starting 5
        // left of the bound therefore becomes a full-size rect at 0, shifted right by 5.
        if (left < 0) {
            left = 0
        }
        if (top < 0) {
            top = 0
        }
        return RectF(left.toFloat(), top.toFloat(), (left + w).toFloat(), (top + h).toFloat()).toRelative(whole.width()
            .toFloat(), whole.height().toFloat())
    }

    fun getTextData(): TextRenderLayer.GlyphNode? {
        return this.textData
    }

    fun getModel(): ModelNode {
        return model
    }

    /**
     * Stores the value only; geometry and textures change when rebuildParts and the texture
     * methods run next. An equal value returns early.
     */
    fun setTextData(value: TextRenderLayer.GlyphNode?) {
        if (textData == value) return
        textData = value


    }

    /**
     * Binds textures to the border front and back parts, which must exist, so rebuildParts must
     * have built the border. borderTexture must be non-null, as createRawTextures leaves it when
     * textData.e() is true. Both regions are reset first, so neither path below keeps a sub-rect.
     */
    fun updateBorderTexture(sceneRender: WorldCoordinates, proxy: ThickText3DRenderer) {
        val ld = renderLayer.layer as TextLayer

        val frontBorderPart = borderParts[getPositionSlot()]
            ?: throw IllegalStateException("border front part is null")
        val borderTex = borderTexture!!

        val backBorderPart = borderParts[getNormalSlot()]
            ?: throw IllegalStateException("border backpart is null")

        backBorderPart.getMaterial().resetTextureRegion()
        frontBorderPart.getMaterial().resetTextureRegion()
        // When neither Wc nor Vc is set, the raw border texture is bound directly. Otherwise the
        // textures from proxy wrap it. This matches attachParts, which routes those same two slots
        // to the border templates when the layer has them (Wc, Vc).
        if (!ld.Wc() && !ld.Vc()) {
            frontBorderPart.getMaterial().setTexture(borderTex)
            backBorderPart.getMaterial().setTexture(borderTex)
            return


        }
        // The parts bind the proxy textures, and each proxy texture keeps the raw border bitmap as
        // its fallback.
        val frontBorderBitmapTex = proxy.d()
        val backBorderBitmapTex = proxy.c()
        frontBorderBitmapTex.setFallbackTexture(borderTex)
        backBorderBitmapTex.setFallbackTexture(borderTex)

        frontBorderPart.getMaterial().setTexture(frontBorderBitmapTex)
        backBorderPart.getMaterial().setTexture(backBorderBitmapTex)


    }

    /**
     * Textures the border's side faces after updateBorderTexture has handled front and back. Each
     * existing side either gets an animated rendering wrapped in its border MaskEffectLayer and
     * cropped to this character's sub-rect, or gets the raw border texture with no region.
     * Example: a 400 by 200 bound with a thickness sum of 12.6 rounds to 13, giving left and right
     * textures of 13 by 200 and top and bottom of 400 by 13.
     */
    fun updateTextures(sceneRender: WorldCoordinates, proxy: ThickText3DRenderer) {
        val curves = proxy.e().getLayerProperties()

        val documentData = proxy.e().J1()
        val textRect = documentData.getBound()
        val subTextRect = getCharRect(charId, documentData!!)

        val effects = proxy.e().getEffects()

        val originalWidth = textRect.width()
        val originalHeight = textRect.height()
        val thickness = Math.round(curves.getThicknessSum())

        updateBorderTexture(sceneRender, proxy)
        // Left is read from the UV slot, matching where updateBorderParts stored it.
        borderParts[getUvSlot()]?.let { sidePart ->

            if (curves.isLeftFaceAnimated()) {
                val whole = curves.getLeftRenderer(sceneRender, thickness, originalHeight)
                borderLeftNode.rawTexture = whole
                borderLeftNode.updateEffects(

                    effects!!, renderLayer.layer.getTimeSinceInPoint().toFloat(),
                    renderLayer.layer.getVisibleLength().toFloat(),
                    renderLayer.layer.getFrameRate()
                )
                borderLeftNode.width = thickness
                borderLeftNode.height = originalHeight
                sidePart.getMaterial().setTexture(borderLeftNode)
                sidePart.getMaterial().setTextureRegion(subTextRect)

            } else {
                sidePart.getMaterial().setTexture(borderTexture!!)
                sidePart.getMaterial().resetTextureRegion()
            }

        }
        borderParts[getTangentSlot()]?.let { topPart ->


            if (curves.isTopFaceAnimated()) {

                borderTopNode.rawTexture = curves.getTopRenderer(sceneRender, originalWidth, thickness)
                borderTopNode.updateEffects(

                    effects!!, renderLayer.layer.getTimeSinceInPoint().toFloat(),
                    renderLayer.layer.getVisibleLength().toFloat(),
                    renderLayer.layer.getFrameRate()
                )

                borderTopNode.width = originalWidth
                borderTopNode.height = thickness

                topPart.getMaterial().setTextureRegion(subTextRect)
                topPart.getMaterial().setTexture(borderTopNode)

            } else {
                topPart.getMaterial().setTexture(borderTexture!!)
                topPart.getMaterial().resetTextureRegion()
            }

        }
        borderParts[getColorSlot()]?.let { rightPart ->

            if (curves.isRightFaceAnimated()) {
                val whole = curves.getRightRenderer(sceneRender, thickness, originalHeight)
                borderRightNode.rawTexture = whole
                borderRightNode.updateEffects(

                    effects!!, renderLayer.layer.getTimeSinceInPoint().toFloat(),
                    renderLayer.layer.getVisibleLength().toFloat(),
                    renderLayer.layer.getFrameRate()
                )


                borderRightNode.width = thickness
                borderRightNode.height = originalHeight

                rightPart.getMaterial().setTextureRegion(subTextRect)
                rightPart.getMaterial().setTexture(borderRightNode)

            } else {
                rightPart.getMaterial().setTexture(borderTexture!!)
                rightPart.getMaterial().resetTextureRegion()
            }

        }


        borderParts[getIndexSlot()]?.let { rightPart ->

            if (curves.isBottomFaceAnimated()) {

                borderBottomNode.rawTexture = curves.getBottomRenderer(sceneRender, originalWidth, thickness)
                borderBottomNode.updateEffects(
                    effects!!, renderLayer.layer.getTimeSinceInPoint().toFloat(),
                    renderLayer.layer.getVisibleLength().toFloat(),
                    renderLayer.layer.getFrameRate()

                )
                borderBottomNode.width = originalWidth
                borderBottomNode.height = thickness
                rightPart.getMaterial().setTextureRegion(subTextRect)
                rightPart.getMaterial().setTexture(borderBottomNode)

            } else {
                rightPart.getMaterial().setTexture(borderTexture!!)
                rightPart.getMaterial().resetTextureRegion()
            }

        }


    }

    /**
     * Per-update texture pass for the shape faces, which needs frontParts from rebuildParts and a
     * non-null textData. Raw textures are recreated first, so a face that is not animated always
     * binds the latest front bitmap. The front face is bound through frontTextureNode with the
     * layer's effects applied. The back and sides each render their own animated texture or reuse
     * frontTextureNode with the front part's region. The border pass runs only when textData.e()
     * is true.
     */
    fun updateFaceTextures(sceneRender: WorldCoordinates, proxy: ThickText3DRenderer) {
        createRawTextures()
        val curves = proxy.e().getLayerProperties()

        val documentData = proxy.e().L.getCurrentValue()
        val textRect = documentData.getBound()
        val frontPart = frontParts[getPositionSlot()]
            ?: throw IllegalStateException("front part is null")
        val subTextRect = getCharRect(charId, documentData!!)

        val effects = proxy.e().getEffects()

        val originalWidth = textRect.width()
        val originalHeight = textRect.height()

        val faceTexture: PartTexture
        // An animated front renders the whole text at the bound's size, so the part is cropped to
        // this character's sub-rect. The raw-bitmap path resets the region instead.
        if (curves.isFrontFaceAnimated()) {
            faceTexture = curves.getFrontRenderer(sceneRender, null, originalWidth, originalHeight)
            frontPart.getMaterial().setTextureRegion(subTextRect)
        } else {
            faceTexture = frontTexture!!
            frontPart.getMaterial().resetTextureRegion()
        }
        frontTextureNode.rawTexture = faceTexture
        // The bound covers the whole text rect, from 0 to its width and height.
        frontTextureNode.bound = RectF(0f, 0f, originalWidth.toFloat(), originalHeight.toFloat())
        frontTextureNode.updateEffects(
            effects!!, renderLayer.layer.getTimeSinceInPoint().toFloat(),
            renderLayer.layer.getVisibleLength().toFloat(),
            renderLayer.layer.getFrameRate()
        )
        frontPart.getMaterial().setTexture(frontTextureNode)

        val backPart = frontParts[getNormalSlot()]
            ?: throw IllegalStateException("backpart is null")
        if (!curves.isBackFaceAnimated() && !curves.isFrontFaceAnimated()) {
            if (curves.isFrontFaceAnimated()) {
                backTextureNode.rawTexture = frontTexture!!
                backTextureNode.bound = RectF(0f, 0f, textRect.width().toFloat(), textRect.height().toFloat())
                backTextureNode.updateEffects(
                    effects, renderLayer.layer.getTimeSinceInPoint().toFloat(),
                    renderLayer.layer.getVisibleLength().toFloat(),
                    renderLayer.layer.getFrameRate()
                )
                backPart.getMaterial().setTexture(backTextureNode)
                backPart.getMaterial().resetTextureRegion()
            } else {
                // With neither face animated, the back shows the same node and crop as the front.
                backPart.getMaterial().setTexture(frontTextureNode)
                backPart.getMaterial().setTextureRegion(frontPart.getMaterial().getTextureRegion())
            }
        } else {
            val backTexture: PartTexture
            // In this branch at least one of back or front is animated. Only an animated back gets
            // its own rendering; otherwise the raw front bitmap is wrapped again in
            // backTextureNode with effects.
            if (curves.isBackFaceAnimated()) {
                backTexture = curves.getBackRenderer(sceneRender, null, textRect.width(), textRect.height())
                backPart.getMaterial().setTextureRegion(subTextRect)
            } else {
                backTexture = frontTexture!!
                backPart.getMaterial().resetTextureRegion()
            }
            backTextureNode.rawTexture = backTexture
            backTextureNode.bound = RectF(0f, 0f, textRect.width().toFloat(), textRect.height().toFloat())
            backTextureNode.updateEffects(
                effects, renderLayer.layer.getTimeSinceInPoint().toFloat(),
                renderLayer.layer.getVisibleLength().toFloat(),
                renderLayer.layer.getFrameRate()
            )
            backPart.getMaterial().setTexture(backTextureNode)
        }

        // Side faces without their own animation reuse the front texture and its sub-rect.
        val leftPart = frontParts[getUvSlot()]
        // Thickness is the rounded sum, so 7.5 becomes 8; it sizes the animated side textures.
        val thickness = Math.round(curves.getThicknessSum())
        leftPart?.let { sidePart ->
            if (curves.isLeftFaceAnimated()) {
                leftTextureNode.rawTexture = curves.getLeftRenderer(sceneRender, thickness, originalHeight)
                leftTextureNode.bound = RectF(0f, 0f, thickness.toFloat(), originalHeight.toFloat())
                leftTextureNode.updateEffects(
                    effects, renderLayer.layer.getTimeSinceInPoint().toFloat(),
                    renderLayer.layer.getVisibleLength().toFloat(),
                    renderLayer.layer.getFrameRate()
                )
                sidePart.getMaterial().setTexture(leftTextureNode)
                sidePart.getMaterial().setTextureRegion(subTextRect)
            } else {
                sidePart.getMaterial().setTexture(frontTextureNode)
                sidePart.getMaterial().setTextureRegion(frontPart.getMaterial().getTextureRegion())
            }
        }

        // Top and bottom animated textures span the full text width by the thickness, while left
        // and right span the thickness by the full height.
        frontParts[getTangentSlot()]?.let { topPart ->
            if (curves.isTopFaceAnimated()) {
                topTextureNode.rawTexture = curves.getTopRenderer(sceneRender, originalWidth, thickness)
                topTextureNode.width = originalWidth
                topTextureNode.height = thickness
                topTextureNode.updateEffects(
                    effects, renderLayer.layer.getTimeSinceInPoint().toFloat(),
                    renderLayer.layer.getVisibleLength().toFloat(),
                    renderLayer.layer.getFrameRate()
                )
                topPart.getMaterial().setTexture(topTextureNode)
                topPart.getMaterial().setTextureRegion(subTextRect)
            } else {
                topPart.getMaterial().setTexture(frontTextureNode)
                topPart.getMaterial().setTextureRegion(frontPart.getMaterial().getTextureRegion())
            }
        }

        frontParts[getColorSlot()]?.let { rightPart ->
            if (curves.isRightFaceAnimated()) {
                rightTextureNode.rawTexture = curves.getRightRenderer(sceneRender, thickness, originalHeight)
                rightTextureNode.width = thickness
                rightTextureNode.height = originalHeight
                rightTextureNode.updateEffects(
                    effects, renderLayer.layer.getTimeSinceInPoint().toFloat(),
                    renderLayer.layer.getVisibleLength().toFloat(),
                    renderLayer.layer.getFrameRate()
                )
                rightPart.getMaterial().setTextureRegion(subTextRect)
                rightPart.getMaterial().setTexture(rightTextureNode)
            } else {
                rightPart.getMaterial().setTexture(frontTextureNode)
                rightPart.getMaterial().setTextureRegion(frontPart.getMaterial().getTextureRegion())
            }
        }

        frontParts[getIndexSlot()]?.let { bottomPart ->
            if (curves.isBottomFaceAnimated()) {
                bottomTextureNode.rawTexture = curves.getBottomRenderer(sceneRender, originalWidth, thickness)
                bottomTextureNode.width = originalWidth
                bottomTextureNode.height = thickness
                bottomTextureNode.updateEffects(
                    effects, renderLayer.layer.getTimeSinceInPoint().toFloat(),
                    renderLayer.layer.getVisibleLength().toFloat(),
                    renderLayer.layer.getFrameRate()
                )
                bottomPart.getMaterial().setTexture(bottomTextureNode)
                bottomPart.getMaterial().setTextureRegion(subTextRect)
            } else {
                bottomPart.getMaterial().setTexture(frontTextureNode)
                bottomPart.getMaterial().setTextureRegion(frontPart.getMaterial().getTextureRegion())
            }
        }

        // Border textures apply only when the border was built, which rebuildParts decides with
        // the same textData.e() check.
        if (!textData!!.e()) {
            return
        }
        updateTextures(sceneRender, proxy)
    }



    /**
     * Sets alpha on every existing part: shape parts from textData.d() and border parts from
     * textData.b(), each divided by 255, so 128 gives about 0.502.
     */
    fun updateOpacity(proxy: ThickText3DRenderer) {

        frontParts.forEach { fp ->
            fp?.let {
                fp.getMaterial().setAlpha(textData!!.d() / 255f)
            }
        }
        borderParts.forEach { bp ->
            bp?.let {
                bp.getMaterial().setAlpha(textData!!.b() / 255f)
            }
        }
    }

    /**
     * Applies materials to every existing part, slot by slot. Shape parts always go through
     * proxy.e().updateMaterial for their slot. Border parts do too, except front and back when the
     * layer's Wc or Vc hold. The layer must be a TextLayer, or the cast throws.
     */
    fun attachParts(proxy: ThickText3DRenderer) {


        val ld = renderLayer.layer as TextLayer
        var slot = 0
        // The loop index is the face slot itself and is passed as the slot to updateMaterial. Empty slots are
        // skipped.
        while (slot < 6) {
            frontParts[slot]?.let {
                val material = it.getMaterial()

                proxy.e().updateMaterial(slot, material)
            }

            borderParts[slot]?.let {
                // Border front and back take the border template materials under Wc and Vc, which matches the
                // proxy textures chosen in updateBorderTexture.
                if (slot == getPositionSlot() && ld.Wc()) {
                    renderLayer.applyMaterial(ld.r0.getMaterial(), it.getMaterial())
                } else if (slot == getNormalSlot() && ld.Vc()) {
                    renderLayer.applyMaterial(ld.s0.getMaterial(), it.getMaterial())
                } else {
                    proxy.e().updateMaterial(slot, it.getMaterial())
                }


            }

            slot++
        }
    }
}
