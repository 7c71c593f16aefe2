/*
 * Builds and refreshes the 3D scene nodes for an extruded text layer: one mesh builder per
 * non-emoji glyph, plus flat two-sided planes that carry glyph bitmaps. Each call to b first feeds
 * the layer's current inputs through the small setters h to t. These compare against cached values
 * and raise the dirty flags b, c, d, e and f. b then runs only the stages those flags select, in a
 * fixed order: glyph resources and planes, triangles, node matrices, opacity, then face textures.
 * When no flag is set, the previous builders and planes are handed back with only their opacity
 * refreshed.
 */
package com.airbnb.lottie.model.layer

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import com.airbnb.lottie.model.DocumentData
import com.sellelix.math.Matrix4
import com.vdurmont.emoji.EmojiManager
import app.animation.timeline.getTypeName
import animation.keyframe.WorldCoordinates
import app.graph.MeshNode
import analytics.BitmapPool
import app.render.BitmapLayer
import app.render.CacheKey2
import app.render.MeshPartTexture
import app.render.PartTexture
import app.render.MeshTextureItem
import app.render.ModelNode
import app.render.NodeGroup
import app.render.TwoSidedPlaneNode
import app.data.Model3DLayer as Animatable3DModel
import app.render2.getFloatBytes
import app.render2.getNormalSlot
import app.render2.getPositionSlot
import app.util2.AppLogger
import app.util2.BitmapUtils
import java.util.Arrays
import kotlin.math.max

class ThickText3DRenderer(private val renderLayer: TextRenderLayer) {
    
    /**
     * Last thicknessY seen by n and thicknessX seen by m; a change in either marks f.
     */
    private var g: Float = 0f
    private var h: Float = 0f

    /**
     * Last material indices (set by j), boolean flags (set by s) and face angles (set by h),
     * compared by content with Arrays.equals.
     */
    private var i: ShortArray? = null
    private var j: BooleanArray? = null
    private var k: FloatArray? = null
    
    /**
     * Last keys from A1 (checked by i, marks c) and C1 (checked by k, marks b and c).
     */
    private var l: CacheKey2? = null
    private var m: CacheKey2? = null

    /**
     * Last values given to p and o; flipping either marks b and c.
     */
    private var n: Boolean = false
    private var o: Boolean = false

    /**
     * Last face group from f (checked by r), layer bounds key (checked by q) and parent transform
     * chain (checked by t); q and t mark d.
     */
    private var p: CacheKey2? = null
    private var q: CacheKey2? = null
    private var r: CacheKey2? = null

    /**
     * GlyphNode list returned by the most recent y1 call.
     */
    private var u: List<TextRenderLayer.GlyphNode>? = null
    
    /**
     * Front and back border textures, created lazily by g and then only resized.
     */
    private var v: MeshTextureItem? = null
    private var w: MeshTextureItem? = null
    
    // dirty flags, all set so the first update builds everything
    private var b: Boolean = true
    /**
     * b: render every glyph mesh; c: regenerate glyph resources, bitmaps and planes; d: recompute
     * node matrices; e: refresh face textures.
     */
    private var c: Boolean = true
    private var d: Boolean = true
    private var e: Boolean = true
    private var f: Boolean = true // mark if need to generate triangle

    /**
     * Builders from the previous call, in glyph order; replaced wholesale near the end of b.
     */
    private var s = ArrayList<TextCharMeshBuilder>()
    
    /**
     * Bitmap planes from the latest c pass; cleared and refilled only when c runs, otherwise
     * reused as they are.
     */
    private var t = ArrayList<TwoSidedPlaneNode>()

    
    /**
     * Linear search returning the first builder in s with an equal CharId, so repeated ids share
     * one existing builder; null means the caller builds a new one.
     */
    fun a(charId: TextRenderLayer.CharId): TextCharMeshBuilder? {
        return s.find { it.getCharId() == charId }
    }
    
    /**
     * Brings all nodes up to date for sceneRender and appends the glyph models, then the planes,
     * to allNodes; entries already in the list are left untouched.
     */
    fun b(sceneRender: WorldCoordinates, allNodes: MutableList<MeshNode>) {
        val model: Animatable3DModel = renderLayer.layer.getModel3D() as Animatable3DModel
        // The setters run before the early-return check, so any change they detect raises a flag
        // that the check then sees.
        n(model.thicknessY)
        m(model.thicknessX)
        j(renderLayer.getMaterialIndices())
        h(model.faceAngles)
        s(renderLayer.getBooleanFlags())
        
        val textAnimation = renderLayer.L
        k(renderLayer.C1(sceneRender))
        // f builds a NodeGroup of the animated face parts; r compares it with the previous group
        // and, on a change, requests a face-texture refresh.
        r(f(sceneRender))
        i(renderLayer.A1(sceneRender))
        
        // Holds this layer's transform snapshot and the E1 output, then each ancestor's snapshot,
        // and serves as the key passed to t.
        val backItem: NodeGroup = NodeGroup()
        backItem.addChild(renderLayer.animatableTransform.snapshot())
        backItem.addChild(renderLayer.E1(sceneRender))
        
        // add the parent chain's parts as well
        var parentLayer: BaseLayer? = renderLayer.getParent()
        // Walks up the parent chain until getParent() returns null, adding each ancestor's part, so a
        // change anywhere in the chain marks d through t().
        while (parentLayer != null) {
            backItem.addChild(parentLayer.animatableTransform.snapshot())
            parentLayer = parentLayer.getParent()
        }
        t(backItem)

        // A change in layer bounds only needs new matrices, so q marks d alone.
        q(TextRenderLayer.BoundsKey(renderLayer.layer.getLayerRect()))
        
        // True only when the preview cache is on, playback is stopped and e0 is set; a flip forces
        // a full rebuild through p.
        p(!renderLayer.composition.isPreviewCacheOff() && !renderLayer.composition.isPlaying() && renderLayer.e0)

        val textAnimationHolder = renderLayer.M
        // Same preview conditions, plus an animated stroke width that has a non-null value; o
        // forces a full rebuild when this flips.
        val hasStrokeFlag = !renderLayer.composition.isPreviewCacheOff() && !renderLayer.composition.isPlaying() && textAnimationHolder != null && textAnimationHolder.pathData.isStrokeWidthAnimated() && textAnimationHolder.pathData.getStrokeWidth() != null
        o(hasStrokeFlag)
        
        // With all five flags clear, building is skipped and only opacity is pushed again.
        if (!e && !b && !c && !d && !f) {
            // nothing changed, reuse the current nodes
            s.forEach {
                allNodes.add(it.getModel())
            }
            val alpha = renderLayer.getOpacity()
            s.forEach {
                it.attachParts(this)
                val glyph = it.getTextData()!!
                glyph.g(alpha)
                it.updateOpacity(this)
            }
            allNodes.addAll(t)
            return
        }

        // glyph generation update
        val boundRect: DocumentData = renderLayer.J1()

        // w1 gives the glyph ids for the current document, and newNodes follows their order.
        val glyphs: List<TextRenderLayer.CharId> = renderLayer.w1(boundRect)

        val newNodes: ArrayList<TextCharMeshBuilder> = ArrayList(glyphs.size)

        glyphs.forEach {
            // emoji characters get no 3D node
            if (!TextRenderLayer.l2(it.a) && !EmojiManager.isEmoji(it.a).exactMatch()) {

                // Reusing the node found by id keeps its mesh; a new TextCharMeshBuilder is only built for ids not
                // seen in the last call.
                var characterLayer: TextCharMeshBuilder? = a(it)
                if (characterLayer == null) {

                    // create the node
                    val modelNode: ModelNode = ModelNode("Text3Dcurve_$it", renderLayer.getThickCache())
                    characterLayer = TextCharMeshBuilder(
                        modelNode,
                        renderLayer,
                        it,
                    )
                
                }
            
                // Set for every kept glyph, always to the same value from isSeparateRenderFor3D.
                renderLayer.getThickCache().dirty = renderLayer.layer.isSeparateRenderFor3D()
                // Builders new in this pass receive their GlyphNode only in the c branch below;
                // the later getTextData()!! calls depend on that.
                newNodes.add(characterLayer)
            }
        }

        val parent: Layer = renderLayer.layer
        val layerRect = parent.getLayerRect()

        var glyphContext: Matrix4? = null

        // Glyph-resource pass: builds the layer matrix, draws glyph bitmaps into a layer-sized
        // bitmap from BitmapPool.obtainArgb8888, and recreates the planes.
        if (c) {

            c = false
            
            // In texture editing, the layer transform comes from getTransformAt with parent.l and
            // parent.m instead of getTransform; both paths combine it with the computeMatrixChain
            // result.
            val replaced = renderLayer.layer.isTextureEditing()

            glyphContext = Matrix4()
            
            val cachedMatrix = Matrix()

            val sizeMatrix = renderLayer.computeMatrixChain(BitmapUtils.matrix, sceneRender)

            if (!replaced) {
                val uuMatrix = renderLayer.animatableTransform.getTransform(parent, sceneRender, layerRect, parent.getKeyframeContext())

                val paperMatrix = renderLayer.animatableTransform.getMatrix(parent.getKeyframeContext(), parent.getKeyframeContext())
                                
                cachedMatrix.preConcat(paperMatrix)

                glyphContext.mul(uuMatrix)

                glyphContext.mulLeft(sizeMatrix)
            }
            else {
                val uuMatrix = renderLayer.animatableTransform.getTransformAt(parent, sceneRender, layerRect, parent.l, parent.m, parent.getKeyframeContext())

                val vvMatrix = uuMatrix
                // vvMatrix is the same object as uuMatrix, so mulLeft changes the matrix that
                // getTransformAt returned.
                vvMatrix.mulLeft(sizeMatrix)
                
                glyphContext.mulLeft(vvMatrix)
            }

            // filled by x1 with the bitmaps of the flat glyph planes
            val glyphBitmaps = ArrayList<TextRenderLayer.BitmapPatch>()

            val size = renderLayer.getLayer().getLayerSize()
            val cached = BitmapPool.obtainArgb8888(size.width, size.height)
            val bitmapCanvas = Canvas(cached)

            // Fills glyphBitmaps as a side effect and returns the GlyphNode list kept in u.
            val glyphResources = renderLayer.y1(
                boundRect,
                null,
                glyphContext,
                sceneRender,
                bitmapCanvas,
                cached,
                glyphBitmaps,
                255,
                true,
                true,
                false
            )
            
            u = glyphResources

            // Matches each GlyphNode to a builder by CharId; a GlyphNode with no matching builder
            // is only logged.
            glyphResources.forEach { glyph ->
                val ref = newNodes.find { node -> glyph.f == node.getCharId() }
                if (ref != null) {
                    ref.setTextData(glyph)
                }
                else {
                    AppLogger.error(getTypeName(), "failed to find node for :${glyph.f.a}")
                }
            }
            
            t.clear()
        
            // Passed unchanged to every plane's updateRenderState.
            val indices = shortArrayOf(1, 1)
            
            var index = 0
        
            // index advances twice per patch, so the first patch gives plane slave_0 with bitmap
            // slave_1, and the second gives plane slave_2 with bitmap slave_3.
            glyphBitmaps.forEach { item: TextRenderLayer.BitmapPatch ->
                val slave = TwoSidedPlaneNode("slave_${index++}", renderLayer.getThickCache())
                
                slave.frontMaterial.setForceAlpha(true)
                slave.backMaterial.setForceAlpha(true)

                slave.updateRenderState(indices, item.c, false, false, sceneRender)
                
                // Each plane is placed by its patch's own matrix, not by glyphContext.
                slave.matrix = item.a.getValues()
                // The front material is updated for getPositionSlot and the back for
                // getNormalSlot; both faces then share one BitmapLayer.
                renderLayer.updateMaterial(getPositionSlot(), slave.frontMaterial)
                renderLayer.updateMaterial(getNormalSlot(), slave.backMaterial)

                val textLayer = BitmapLayer(item.b, "slave_${index++}")
                
                slave.frontMaterial.setTexture(textLayer)
                
                slave.backMaterial.setTexture(textLayer)

                t.add(slave)
                
            }
        }

        // Triangle generation
        if (b) {
            // A full render also covers a pending triangle rebuild, so f is cleared together with
            // b.
            b = false
            f = false
    
            val stratSince: Long = System.currentTimeMillis()
    
            newNodes.forEach { 
                it.render(sceneRender, this)
            }
            
            val duration = System.currentTimeMillis() - stratSince
    
            // Builds taking over 20 ms are logged as errors; their result is used either way.
            if (duration > 20) {
                AppLogger.error(getTypeName(), "create all path for text ,timeconsumed:$duration ms")
            }
        }
        else if (f) {
            // With only f set, each builder rebuilds its triangle parts without a full render.
            f = false
        
            val startTime = System.currentTimeMillis()

            newNodes.forEach { characterLayer ->
                characterLayer.rebuildParts(sceneRender, this)
            }
            
            val duration = System.currentTimeMillis() - startTime
            
            if (duration > 20) {
                AppLogger.error(getTypeName(), "${renderLayer.getDebugName()} build triangle ,timeconsumed:$duration ms")
            }
        }
        
        // update letter transformation matrix
        if (d || glyphContext != null) {
            // Set by q and t, or run after the c branch gave the glyphs new resources; only the
            // node transforms change, and meshes and bitmaps stay as they are.
            d = false

            val glyphContext2: Matrix4

            // reuse the matrix built above when available
            if (glyphContext == null) {

                // Same matrix construction as in the c branch, needed when only d was set.
                glyphContext2 = Matrix4()

                val cachedMatrix = Matrix()

                val sizeMatrix = renderLayer.computeMatrixChain(BitmapUtils.matrix, sceneRender)

                if (!parent.isTextureEditing()) {
                    val uuMatrix = renderLayer.animatableTransform.getTransform(parent, sceneRender, layerRect, parent.getKeyframeContext())

                    val paperMatrix = renderLayer.animatableTransform.getMatrix(parent.getKeyframeContext(), parent.getKeyframeContext())
                                    
                    cachedMatrix.preConcat(paperMatrix)

                    glyphContext2.mul(uuMatrix)

                    glyphContext2.mulLeft(sizeMatrix)
                }
                else {
                    val uuMatrix = renderLayer.animatableTransform.getTransformAt(parent, sceneRender, layerRect, parent.l, parent.m, parent.getKeyframeContext())
                    
                    val vvMatrix = uuMatrix

                    vvMatrix.mulLeft(sizeMatrix)
                    
                    glyphContext2.mulLeft(vvMatrix)
                }
            }
            else {
                glyphContext2 = glyphContext
            }

            newNodes.forEach { characterLayer ->
                val glyphResource: TextRenderLayer.GlyphNode = characterLayer.getTextData()!!
                
                // Each glyph's own matrix c is combined with the shared layer matrix and written
                // to its model node.
                val matrix = Matrix4(glyphResource.c)

                matrix.mulLeft(glyphContext2)

                characterLayer.getModel().matrix = matrix.getValues()
            }
        }

        // Opacity is pushed on every call that passes the early return, whatever flags were set.
        val alpha = renderLayer.getOpacity()
        
        newNodes.forEach {
            it.attachParts(this)
            val glyph = it.getTextData()!!
            glyph.g(alpha)
            it.updateOpacity(this)
        }
        
        // Builders whose ids are missing from this pass's glyphs are dropped here.
        s.clear()
        s.addAll(newNodes)

        // Runs after s is replaced, so builders created in this pass also get face textures.
        // l(false) changes e from true, which also sets c, so the next call regenerates glyph
        // resources.
        if (e) {
            l(false)
            u(sceneRender)
        }
        
        s.forEach {
            allNodes.add(it.getModel())

            // Shadow flags are applied only on this path; the early return does not set them
            // again.
            it.getModel().setShadowFlags(parent.castsShadow(), parent.receivesShadow())
        }
        
        allNodes.addAll(t)
    }
    
    /**
     * Returns the back border texture w, after g has created or resized both textures.
     */
    fun c(): MeshTextureItem {
        g()
        return w!!
    }

    /**
     * Returns the front border texture v, after the same g call.
     */
    fun d(): MeshTextureItem {
        g()
        return v!!
    }
    
    fun e(): TextRenderLayer {
        return renderLayer
    }
    
    /**
     * Collects the current part of each animated face renderer, plus the z1 curve texture, into a
     * new NodeGroup. Front and back faces use the text bound's width and height. Left and right
     * use the thickness by the height, and top and bottom use the width by the thickness.
     */
    fun f(sceneRender: WorldCoordinates): NodeGroup {
        
        val d = NodeGroup()

        val textLayout: DocumentData = renderLayer.J1()
        val rect = textLayout.getBound()

        val textLayer: Animatable3DModel = renderLayer.layer.getModel3D() as Animatable3DModel

        // text texture boundary, may change along with the text
        if (textLayer.isFrontFaceAnimated()) {
            val texture: PartTexture? = textLayer.getFrontRenderer(sceneRender, null, rect.width(), rect.height())
            
            // Throws if the renderer is not a MeshPartTexture or has no current part;
            // the same holds for every face below.
            d.addChild((texture as MeshPartTexture).currentPart!!)
        }

        if (textLayer.isBackFaceAnimated()) {

            val texture: PartTexture? = textLayer.getBackRenderer(sceneRender, null, rect.width(), rect.height())
            
            d.addChild((texture as MeshPartTexture).currentPart!!)
            
        }

        // Math.round on a Float rounds half up, so a thickness sum of 12.5 gives 13.
        val thickness = Math.round(textLayer.getThicknessSum())
        
        if (textLayer.isLeftFaceAnimated()) {

            val texture: PartTexture? = textLayer.getLeftRenderer(sceneRender, thickness, rect.height())
            
            d.addChild((texture as MeshPartTexture).currentPart!!)

        }
        
        if (textLayer.isRightFaceAnimated()) {
            val texture: PartTexture? = textLayer.getRightRenderer(sceneRender, thickness, rect.height())
            d.addChild((texture as MeshPartTexture).currentPart!!)
        }

        if (textLayer.isTopFaceAnimated()) {

            val texture: PartTexture? = textLayer.getTopRenderer(sceneRender, rect.width(), thickness)
            
            d.addChild((texture as MeshPartTexture).currentPart!!)
        }
        
        if (textLayer.isBottomFaceAnimated()) {

            val texture: PartTexture? = textLayer.getBottomRenderer(sceneRender, rect.width(), thickness)
            
            d.addChild((texture as MeshPartTexture).currentPart!!)
        }

        // The z1 curve texture is added unconditionally, so the returned group always has at least
        // one child.
        val curveTexture = renderLayer.z1(sceneRender)
        
        d.addChild(curveTexture)
        
        return d
    }
    
    /**
     * Creates both border textures on first use and sizes v to the current text bound from L, with
     * each side at least getFloatBytes(); w always copies v's size, so a zero-width bound yields
     * width getFloatBytes() on both.
     */
    fun g() {
        val layer = renderLayer.layer as TextLayer

        if (v == null) {
            // create front part border texture
            v = MeshTextureItem("${renderLayer.getDebugName()}_frontbordertexture", layer.mc())
        }

        if (w == null) {
            // create back part border texture
            w = MeshTextureItem("${renderLayer.getDebugName()}_backbordertexture", layer.lc())
        }

        val glyphPathRect: Rect = renderLayer.L.getCurrentValue().getBound()

        v!!.setWidth2(max(glyphPathRect.width(), getFloatBytes()))
        v!!.setHeight2(max(glyphPathRect.height(), getFloatBytes()))

        w!!.setWidth2(v!!.getWidth2())
        w!!.setHeight2(v!!.getHeight2())
        
    }

    /**
     * The setters share one pattern: store the value only when it differs and raise the flags for
     * the affected stage. Array setters compare by content, and two nulls count as equal.
     */
    fun h(value: FloatArray?) {
        if (!Arrays.equals(k, value)) {
            k = value
            f = true
        }
    }

    /**
     * A new A1 key only needs the glyph resources regenerated.
     */
    fun i(value: CacheKey2?) {
        if (l != value) {
            l = value
            c = true
        }
    }

    fun j(value: ShortArray?) {
        if (!Arrays.equals(i, value)) {
            i = value
            f = true
        }
    }
    
    /**
     * A new C1 key forces full mesh rendering as well as new glyph resources.
     */
    fun k(value: CacheKey2?) {
        if (m != value) {
            m = value
            b = true
            c = true
        }
    }

    /**
     * Sets e and marks c whenever e changes, in either direction.
     */
    fun l(value: Boolean) {
        if (e != value) {
            c = true
            e = value
        }
    }

    /**
     * Uses float ==, so a NaN thickness never equals itself and marks f on every call.
     */
    fun m(value: Float) {
        if (h == value) {
            return
        }

        h = value
        f = true

    }

    /**
     * Unlike m, a change in thicknessY also requests new face textures through l(true).
     */
    fun n(value: Float) {
        if (g == value) {
            return
        }

        g = value
        f = true
        l(true)
        
    }

    fun o(value: Boolean) {
        if (o != value) {
            o = value
            b = true
            c = true
        }
    }

    fun p(value: Boolean) {
        if (n != value) {
            n = value
            b = true
            c = true
        }
    }

    fun q(value: CacheKey2?) {
        if (q != value) {
            q = value
            d = true
        }
    }

    /**
     * A changed face group only requests face textures through l(true); nothing else is rebuilt.
     */
    fun r(value: CacheKey2?) {
        if (p != value) {
            p = value
            l(true)
        }
    }

    /**
     * A change in the boolean flags affects both the triangles and the face textures.
     */
    fun s(value: BooleanArray?) {
        if (!Arrays.equals(j, value)) {
            j = value
            f = true
            l(true)
        }
    }

    /**
     * A changed transform chain only needs the node matrices recomputed.
     */
    fun t(value: CacheKey2?) {
        if (r != value) {
            r = value
            d = true
        }
    }

    /**
     * Asks every current builder to refresh its face textures; b calls it only after s holds this
     * pass's builders.
     */
    fun u(sceneRender: WorldCoordinates) {
        
        s.forEach {
            it.updateFaceTextures(sceneRender, this)
        }
        
    }

}
