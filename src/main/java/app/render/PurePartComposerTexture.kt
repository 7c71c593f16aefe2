/*
 * Composes a model part's background and foreground slots into one rendered texture. updateSize
 * must run first: for each slot it picks a color, gradient or layer-scene child node, reusing it
 * from namedTextures when present, and stores the result as currentData. The setter of currentData
 * moves the dependencies onto those children. completeWait then requires currentData, renders
 * through composeTexture when nothing is cached under this id or the node reports a change, caches
 * the result on the render scene, and exposes it as textureInput. finishUse calls
 * onFinishUseIdTexture on the render scene once all owners have rendered.
 */
package app.render

import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import analytics.MediaFrameCache
import animation.keyframe.SceneHost
import animation.keyframe.WorldCoordinates
import app.animation.timeline.ViewportMapper
import app.data.Int4
import app.graph.BitmapTransforms
import app.graph.MatrixLayer
import app.graph.MeshNode
import app.graph.NodeStates
import app.graph.SceneNode
import app.graph.SizedNode
import app.graph.createIdentityMatrix
import app.render2.BitmapTextures
import app.render2.FilamentRenderer
import app.render2.RenderPass2
import app.render2.getFloatBytes
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.GlobalFlags
import com.airbnb.lottie.model.content.GradientColor
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.airbnb.lottie.model.layer.ModelPart
import com.airbnb.lottie.model.layer.SolidLayer
import com.airbnb.lottie.model.layer.TextLayer
import com.google.android.filament.Texture
import com.sellelix.math.Matrix4
import com.elrirel.data.MySize
import com.elrirel.utils.FileUtils
import java.util.HashMap

/**
 * 3d模型的部分纹理合成
 */
class PurePartComposerTexture(val modelPart:ModelPart):PartTexture("PureModelPart", 0, 0) {
    /**
     * Holds child nodes under fixed names such as background_color_texture. Every builder looks
     * its node up here first, so repeated updateSize calls reconfigure the same instances instead
     * of creating new ones.
     */
    val namedTextures = HashMap<String, SceneNode>()
    /**
     * The setter acts only when the new value differs by CurrentPartData.equals. It removes the
     * dependencies on the old background and foreground textures and adds them for the new ones.
     * It then raises uiWidth and uiHeight of the passed object to at least getFloatBytes() and
     * sets NodeStates.MASK_BIT. Assigning an equal instance does nothing.
     */
    var currentData:CurrentPartData ?=null
        set(data) {
            if(field != data){
                val temp = field
                if(temp != null){
                    if(temp.bkTexture != null)
                        removeDependency(temp.bkTexture)
                    if(temp.foreTexture != null)
                        removeDependency(temp.foreTexture)
                }
                field = data
                if(data != null){
                    if(data.bkTexture != null)
                        addDependency(data.bkTexture)
                    if(data.foreTexture != null)
                        addDependency(data.foreTexture)
                    if(data.uiWidth < getFloatBytes()){
                        data.uiWidth = getFloatBytes()
                    }
                    if(data.uiHeight < getFloatBytes()){
                        data.uiHeight = getFloatBytes()
                    }
                }
                // Set on every real change, including a change to null.
                setState(NodeStates.MASK_BIT)
            }
        }
    var layerModel:Pure3DLayer = modelPart.m0().n()

    override fun completeWait(roundId: Long): Boolean {
        val renderScene = renderScene
        // The cached texture for this id is fetched before the base class runs. If the base class
        // is not done, the method returns false and nothing is composed.
        var idTex = renderScene.getIdTexture(id)
        if(!super.completeWait(roundId)){
            return false
        }

        // Requires that updateSize has already assigned currentData.
        if(this.currentData == null){
            throw IllegalStateException("current data is null")
        }
        // A new texture is composed only when none is cached or isChanged() is true. The stale
        // cached texture is removed first, and the new one is cached with this node passed as
        // owner.
        if(idTex == null || isChanged()){
            if(GlobalFlags.enabled)
                AppLogger.error(MeshPartComposerName.tag,"mesh part is changed,index:${modelPart.r0()!!.name}")
            if(idTex != null) {
                renderScene.removeIdTexture(id)
            }
            modelPart.setNeedsRedraw(false)
            idTex = composeTexture()
            renderScene.cacheIdTextureHigh(id,idTex,this)
        }

        // Rebuilt on every successful call. It pairs the cached or new texture with this node's
        // matrix and the sampler that selectSampler chooses from state2.
        this.textureInput = TextureDrawParams(idTex, false, selectSampler(),matrix,false)
        return true
    }

    override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean):Boolean {
        // The base result is returned unchanged. Only when allOwnersRendered() holds is the render
        // scene told that use of this id's texture has finished.
        val finished = super.finishUse(whoUse, roundId, callDepFinish)
        if(allOwnersRendered()){
            val renderScene = renderScene
            renderScene.onFinishUseIdTexture(id)
        }
        return finished
    }

    override fun onPrepare(sceneRender: SceneHost, paras: Map<String, Any>) {
        super.onPrepare(sceneRender, paras)
    }
    /**
     * 按ui尺寸重设当前的合成数据
     */
    fun updateSize(sceneRenderImpl:WorldCoordinates, uiw:Int, uih:Int){
        // Rejects non-positive sizes with IllegalStateException.
        if(uiw <= 0 || uih <= 0){
            throw IllegalStateException("uiw:$uiw or uih:$uih <= 0")
        }
        val bkTexInfo = modelPart.d0()
        val foreTexInfo = modelPart.i0()

        // When both slots draw nothing, currentData gets the raw uiw×uih and no textures, and this
        // node's width and height are left unchanged.
        if(bkTexInfo.isNoneDraw() && foreTexInfo.isNoneDraw()){
            this.currentData = CurrentPartData(bkTexInfo.getDrawType(),foreTexInfo.getDrawType(),uiw,uih,null,null)
            return
        }

        //temp resize
        val frameSizeLimit = MediaFrameCache.frameSizeLimit
        // Every other path fits the UI size inside a frameSizeLimit square. This node takes that
        // fitted size as its width and height, which buildFallbackTexture later reads.
        val fitSize = BitmapUtils.fitInside(MySize(uiw, uih), frameSizeLimit, frameSizeLimit)
        width = fitSize.width
        height = fitSize.height
        val usedUIW = fitSize.width
        val usedUIH = fitSize.height
        //一个为none时的特殊优化，只有一个layer参与合成
        if(bkTexInfo.isNoneDraw()){
            val foreData = buildMeshPart(sceneRenderImpl, false, "foreground", foreTexInfo, usedUIW, usedUIH)
            currentData = foreData
            return
        }
        if(foreTexInfo.isNoneDraw()){
            val bkData = buildMeshPart(sceneRenderImpl,true,"background",bkTexInfo,usedUIW,usedUIH)
            currentData = bkData
            return
        }
        //both background and foreground is color
        if(bkTexInfo.isColorDraw() && foreTexInfo.isColorDraw()) {
            val bkColor = bkTexInfo.getColorValue()
            val foreColor = foreTexInfo.getColorValue()
            // Blends the foreground color over the background. Each channel is bk·(1−a) + fore·a,
            // where a is the foreground alpha / 255, and the output alpha is foreAlpha +
            // bkAlpha·(1−a). Foreground alpha 0 yields the background's channels and alpha, and
            // foreground alpha 255 yields the foreground color fully opaque. toInt truncates the
            // results.
            val alpha = Color.alpha(foreColor) / 255f
            val oneSubAlpha = 1 - alpha
            val r = Color.red(bkColor) * oneSubAlpha + Color.red(foreColor) * alpha
            val g = Color.green(bkColor) * oneSubAlpha + Color.green(foreColor) * alpha
            val b = Color.blue(bkColor) * oneSubAlpha + Color.blue(foreColor) * alpha
            val a = Color.alpha(foreColor) + Color.alpha(bkColor) * oneSubAlpha
            val composeColor = Color.argb(a.toInt(), r.toInt(), g.toInt(), b.toInt())

            // The blended color lives in a single dst_color node stored as the foreground.
            // bkTexture stays null, so composeTexture feeds the dummy texture as the background.
            var dstTexture = namedTextures["dst_color"] as FiColorTexture?
            if(dstTexture == null){
                dstTexture = FiColorTexture("dst_color")
                namedTextures["dst_color"] = dstTexture
            }
            dstTexture.setColor(composeColor)

            val data = CurrentPartData(
                bkTexInfo.getDrawType(),
                foreTexInfo.getDrawType(),
                usedUIW,
                usedUIH,
                null,
                dstTexture
            )
            currentData = data
            return
        }
        // Both slots are drawn here. Each side independently becomes a named color node, a
        // gradient node or a layer texture, and both go into currentData.
        var bkTexture:PartTexture ?= null
        if(bkTexInfo.isColorDraw()){
            val name = "background_color_texture"
            var bkColorTexture = this.namedTextures.get(name) as FiColorTexture?
            if(bkColorTexture == null){
                bkColorTexture = FiColorTexture(name)
                this.namedTextures.put(name,bkColorTexture)
            }
            bkColorTexture.setColor(bkTexInfo.getColorValue())
            bkTexture = bkColorTexture
        }else if(bkTexInfo.isGradientDraw()){
            bkTexture = buildGradientTexture("background",bkTexInfo,usedUIW,usedUIH)
        }else{
            bkTexture = buildLayerTexture(sceneRenderImpl,"background",bkTexInfo,usedUIW,usedUIH)
        }
        var foreTexture:PartTexture ?= null
        if(foreTexInfo.isColorDraw()){
            val name = "foreground_color_texture"
            var foreColorTexture = this.namedTextures.get(name) as FiColorTexture?
            if(foreColorTexture == null){
                foreColorTexture = FiColorTexture(name)
                this.namedTextures.put(name,foreColorTexture)
            }
            foreColorTexture.setColor(foreTexInfo.getColorValue())
            foreTexture = foreColorTexture
        }else if(foreTexInfo.isGradientDraw()){
            foreTexture = buildGradientTexture("foreground",foreTexInfo,usedUIW,usedUIH)
        }else{
            foreTexture = buildLayerTexture(sceneRenderImpl,"foreground",foreTexInfo,usedUIW,usedUIH)
        }

        val data = CurrentPartData(bkTexInfo.getDrawType(), foreTexInfo.getDrawType(), usedUIW, usedUIH, bkTexture, foreTexture)
        this.currentData = data
    }

    /**
     * Builds data for one drawn slot. isBkMesh places the texture and draw type on the background
     * side, otherwise on the foreground side; the other side gets draw type 0 and a null texture.
     * Color nodes use the key prefix_colortexture, which differs from the keys updateSize uses,
     * and they are sized getFloatBytes() square instead of to the UI size.
     */
    fun buildMeshPart(sceneRenderImpl:WorldCoordinates, isBkMesh:Boolean, nameprefix:String, meshItem:ModelPart.TextureSlot, uiw:Int, uih:Int):CurrentPartData{
        return if(meshItem.isColorDraw()){
            val name = "${nameprefix}_colortexture"
            var colorTexture = this.namedTextures.get(name) as FiColorTexture?
            if(colorTexture == null){
                colorTexture = FiColorTexture(name)
                this.namedTextures.put(name, colorTexture)
            }
            val color = meshItem.getColorValue()
            colorTexture.setColor(color)
            colorTexture.width = getFloatBytes()
            colorTexture.height = getFloatBytes()
            if(isBkMesh){
                CurrentPartData(meshItem.getDrawType(), 0, uiw, uih, colorTexture, null)
            }else{
                CurrentPartData(0,meshItem.getDrawType(), uiw, uih, null, colorTexture)
            }
        }else if(meshItem.isGradientDraw()){
            val gdTex = buildGradientTexture(nameprefix,meshItem,uiw,uih)
            if(isBkMesh){
                CurrentPartData(meshItem.getDrawType(), 0, uiw, uih, gdTex, null)
            }else{
                CurrentPartData(0, meshItem.getDrawType(), uiw, uih, null, gdTex)
            }
        }else {
            val layerTex = buildLayerTexture(sceneRenderImpl,nameprefix,meshItem, uiw, uih)
            if (isBkMesh) {
                CurrentPartData(meshItem.getDrawType(), 0, uiw, uih, layerTex, null)
            } else {
                CurrentPartData(
                    0,
                    meshItem.getDrawType(),
                    uiw,
                    uih,
                    null,
                    layerTex
                )
            }
        }
    }

    /**
     * Reuses or creates the prefix_gradient_texture node and sets its gradient key from the slot.
     * A missing start defaults to (0,0) and a missing end to (0,1).
     */
    fun buildGradientTexture(nameprefix:String,meshItem:ModelPart.TextureSlot,uiw:Int,uih:Int):GradientTextureNode{
        val name = "${nameprefix}_gradient_texture"
        var gradientTex = this.namedTextures[name] as GradientTextureNode?
        if(gradientTex == null){
            gradientTex = GradientTextureNode(name)
            this.namedTextures[name] = gradientTex
        }
        var gd = meshItem.getGradientColorValue()
        // A missing gradient throws when GlobalFlags.enabled is set. Otherwise it becomes
        // white-to-black with null positions.
        if(GlobalFlags.enabled && gd == null){
            throw IllegalStateException("gd is null")
        }
        if(gd == null){
            gd = GradientColor(null, intArrayOf(Color.WHITE,Color.BLACK))
            AppLogger.error(MeshPartComposerName.tag,"gradient color is null,so use default")
        }

        var start = meshItem.getGradientStartValue()
        if(start == null){
            start = PointF(0f,0f)
        }
        var end = meshItem.getGradientEndValue()
        if(end == null){
            end = PointF(0f,1f)
        }
        // The key includes uiw and uih, so the same gradient at a new size yields a different key.
        val params = SolidLayer.GradientTextureKey(uiw, uih, start!!, end!!,  gd!!.colors, gd!!.positions )
        gradientTex.gradient = params
        return gradientTex
    }

    /**
     * 根据meshItem创建一个Layer纹理
     */
    fun buildLayerTexture(sceneRenderImpl:WorldCoordinates, nameprefix:String, meshItem:ModelPart.TextureSlot, uiw:Int, uih:Int):PartTexture{
        // Text layers skip this path and render at this node's own size through
        // buildFallbackTexture.
        val isTextLayer = meshItem.layer is TextLayer
        if(isTextLayer){
            return buildFallbackTexture(sceneRenderImpl,nameprefix,meshItem,uiw,uih)
        }
        // This key is shared with buildFallbackTexture, so a slot that switches between text and
        // non-text layers reuses the same SceneTextureNode2.
        val name = "${nameprefix}_imagelayer_texture"
        val layerSize = meshItem.layer!!.getLayerRect()
        if(GlobalFlags.enabled){
            AppLogger.error(MeshPartComposerName.tag,"texture layer bound:$layerSize,uiw:$uiw,uih:$uih")
        }
        // The layer rect is rounded to whole pixels, and the scene texture is sized to that rect
        // rather than to the UI size.
        val layerBound = MySize(Math.round(layerSize.width()), Math.round(layerSize.height()))
        val layerLefTop = PointF(layerSize.left, layerSize.top)
        var tempLayerTexture = this.namedTextures.get(name) as SceneTextureNode2?
        if(tempLayerTexture == null){
            //按图层实际大小渲染的texture
            tempLayerTexture = SceneTextureNode2(name,layerBound.width,layerBound.height)
            this.namedTextures.put(name,tempLayerTexture)
        }
        tempLayerTexture.width = layerBound.width
        tempLayerTexture.height = layerBound.height
        val vp = ViewportMapper(layerBound.width, layerBound.height)
        val entties = java.util.ArrayList<MeshNode>()
        val layerModel = meshItem.getLayerModel()!!
        layerModel.collectRenderables(vp, entties)
        // For a layer rect not at the origin, the left and top are converted to world units
        // through the viewport and applied to every collected entity with mulLeft. The x offset is
        // negated and the y offset is not.
        if(layerLefTop.x != 0f || layerLefTop.y != 0f) {
            val offsetX = vp.scaleX(layerLefTop.x)
            val offsetY = vp.scaleY(layerLefTop.y)
            if(GlobalFlags.enabled){
                AppLogger.error(MeshPartComposerName.tag,"texture has offset,so need to translate [${layerLefTop.x} px,${layerLefTop.y} px] ,world pos:${offsetX},${offsetY}")
            }
            val identity = com.sellelix.math.Matrix4()
            identity.translate(-offsetX, offsetY, 0f)
            for (entity in entties) {
                val layerEntity: MatrixLayer = entity
                val matrix = Matrix4(layerEntity.matrix)
                matrix.mulLeft(identity)
                layerEntity.matrix = matrix.values
            }
        }
        val sceneTree = tempLayerTexture.sceneTree
        sceneTree!!.setEntities(entties)

        // Resize types 0 and 1 keep the texture at layer size and position it with the slot's
        // translate, scale and rotate values. Type 0 sets STATE_READY, which gives the default
        // sampler. Type 1 sets STATE_DONE, which gives the mirror-repeat sampler in selectSampler.
        // The else branch of the when is never reached here.
        if(meshItem.getResizeType() == 1 || meshItem.getResizeType() == 0) {
            //有translate,scale,rotate属性,resize由这三个属性处理
            val usedState = tempLayerTexture
            usedState.state2 = when (meshItem.getResizeType()) {
                    0 -> SizedNode.STATE_READY
                    1 -> SizedNode.STATE_DONE
                    else -> SizedNode.STATE_IDLE
                }
            val translate = meshItem.translateProp.w()!! as PointF
            val scale = meshItem.scaleProp.w()!! as PointF
            val rotate = meshItem.rotateProp.w()!! as Float
            val matrix = BitmapTransforms.createTransformMatrix(translate, scale, rotate)
            usedState.matrix = matrix.values
            return tempLayerTexture
        }else{
            //scale 由center crop, fit center决定
            tempLayerTexture.matrix = createIdentityMatrix()
            tempLayerTexture.state2 = SizedNode.STATE_IDLE
            val wrapperNode = "${name}_resizetexture"
            var layerSubTextureScaled = this.namedTextures.get(wrapperNode) as ScaledNode?
            if (layerSubTextureScaled == null) {
                //图层纹理缩放用于进行图片的center crop和fit center
                layerSubTextureScaled = ScaledNode(wrapperNode)
                this.namedTextures.put(wrapperNode, layerSubTextureScaled)
            }
            layerSubTextureScaled.sourceNode = tempLayerTexture
            layerSubTextureScaled.width = uiw
            layerSubTextureScaled.height = uih
            val scaled = meshItem.textureScaleProp.w()!!.toFloat()
            // cropRect centers the layer rect in the UI area. For a 400×200 UI and a 100×100
            // layer, centerX is 150, centerY is 50, and the rect is (150,50,250,150).
            val centerX = (uiw - layerBound.width) / 2f
            val centerY = (uih - layerBound.height) / 2f
            layerSubTextureScaled.cropRect = (RectF(centerX, centerY, layerBound.width+centerX, layerBound.height+centerY))
            // Type 3 scales by the larger UI/layer ratio so the layer covers the area. Other types
            // use the smaller ratio so it fits inside. For a 400×200 UI and a 100×100 layer that
            // is 4 versus 2, each multiplied by textureScaleProp.
            if(meshItem.getResizeType() == 3) {
                //进行center crop
                val scaleFactor = Math.max(
                    uiw.toFloat() / layerBound.width,
                    uih.toFloat() / layerBound.height
                )
                layerSubTextureScaled.scale = scaled * scaleFactor
                if(GlobalFlags.enabled)
                    AppLogger.error(MeshPartComposerName.tag,"center crop ,uiw:$uiw,uih:$uih,layersize:$layerBound,scalefactor:${scaled * scaleFactor}")
            }else {
                val scaleFactor = Math.min(
                    uiw.toFloat() / layerBound.width,
                    uih.toFloat() / layerBound.height
                )
                layerSubTextureScaled.scale = scaled * scaleFactor
                if(GlobalFlags.enabled)
                    AppLogger.error(MeshPartComposerName.tag,"fit center ,uiw:$uiw,uih:$uih,layersize:$layerBound,scalefactor:${scaled * scaleFactor}" )
            }
            return layerSubTextureScaled
        }
    }
    /**
     * 按当前节点的尺寸渲染图层纹理
     */
    fun buildFallbackTexture(sceneRenderImpl:WorldCoordinates, nameprefix:String, meshItem:ModelPart.TextureSlot, uiw:Int, uih:Int):PartTexture {
        // Renders the slot's layer at this node's current width and height, which updateSize sets
        // to the fitted UI size before any builder runs. Unlike buildLayerTexture, it applies no
        // offset translation and no ScaledNode wrapping.
        val name = "${nameprefix}_imagelayer_texture"
        val layerSize = MySize(width,height)
        if(GlobalFlags.enabled){
            AppLogger.error(MeshPartComposerName.tag,"texture layer size:$layerSize,uiw:$uiw,uih:$uih")
        }
        var layerTexture = this.namedTextures.get(name) as SceneTextureNode2?
        if(layerTexture == null){
            layerTexture = SceneTextureNode2(name,layerSize.width,layerSize.height)
            this.namedTextures.put(name,layerTexture)
        }
        val layerModel = meshItem.getLayerModel()!!
        layerTexture.width = layerSize.width
        layerTexture.height = layerSize.height
        val vp = ViewportMapper(layerSize.width, layerSize.height)
        val entties = java.util.ArrayList<MeshNode>()
        layerModel.collectRenderables(vp, entties)
        val sceneTree = layerTexture.sceneTree
        sceneTree!!.setEntities(entties)

        if(meshItem.getResizeType() == 1 || meshItem.getResizeType() == 0) {
            //有translate,scale,rotate属性,resize由这三个属性处理
            layerTexture.state2 = when (meshItem.getResizeType()) {
                    0 -> SizedNode.STATE_READY
                    1 -> SizedNode.STATE_DONE
                    else -> SizedNode.STATE_IDLE
                }
            val translate = meshItem.translateProp.w()!! as PointF
            val scale = meshItem.scaleProp.w()!! as PointF
            val rotate = meshItem.rotateProp.w()!! as Float
            val matrix = BitmapTransforms.createTransformMatrix(translate, scale, rotate)
            layerTexture.matrix = matrix.values
            return layerTexture
        }else{
            //scale 由center crop, fit center决定
            layerTexture.state2 = SizedNode.STATE_IDLE
            layerTexture.matrix = createIdentityMatrix()
            return layerTexture
        }
    }

    /**
     * 合成
     */
    fun composeTexture():Texture{
        // Requires currentData. Each present side passes its own node as the shader input and must
        // already have textureInput set, otherwise IllegalStateException is thrown.
        val data = this.currentData!!
        val fragName = FileUtils.toAssetUri("materials/mesh_texture_composer")
        val para = HashMap<String,Any>()
        // Flag slots: [0] background present, [1] foreground present, [2] mask present, and [3]
        // left at its default 0. All four go to the material as an Int4.
        val idTex = IntArray(4)
        val renderScene = renderScene

        // A missing side gets renderScene.dummyTexture with removegama 0. A present side gets
        // removegama 1 only when its slot is layer-drawn.
        if (data.bkTexture == null) {
            //没有bk，使用空纹理
            idTex[0] = 0
            para["bkground"] = TextureDrawParams(
                renderScene.dummyTexture,
                false,
                BitmapTextures.defaultSampler(),
                matrix
            )
            para["bkground_removegama"] = 0
        } else {
            idTex[0] = 1
            para["bkground"] = data.bkTexture
            para["bkground_removegama"] = if(modelPart.d0().isLayerDraw())1 else 0
            if(data.bkTexture.textureInput == null){
                throw IllegalStateException("textout is null")
            }
        }
        //------------------- fore texture
        if (data.foreTexture == null) {
            //没有fore，使用空纹理
            idTex[1] = 0
            para["foreground"] = TextureDrawParams(
                renderScene.dummyTexture,
                false,
                BitmapTextures.defaultSampler(),
                matrix
            )
            para["foreground_removegama"] = 0
        } else {
            idTex[1] = 1
            para["foreground"] = data.foreTexture
            para["foreground_removegama"] = if(modelPart.i0().isLayerDraw())1 else 0
            if(data.foreTexture.textureInput == null){
                throw IllegalStateException("textout is null")
            }
        }
        //-------------------  mask texture
        idTex[2] = 0
        // The mask is always the dummy texture, and its flag is always 0.
        para["mask"] = TextureDrawParams(
                renderScene.dummyTexture,
            false,
                BitmapTextures.defaultSampler(),
            matrix
        )
        para["flags"] = Int4(idTex)

        if(GlobalFlags.enabled){
            AppLogger.error(MeshPartComposerName.tag,"render part size:${data.uiWidth}*${data.uiHeight}")
        }
        // Renders synchronously at the clamped uiWidth×uiHeight. sceneRender must be a
        // FilamentRenderer, or the cast throws.
        val target = RenderPass2(
            fragName!!,
            para,
            (sceneRender as FilamentRenderer).layerManager,
            data.uiWidth,
            data.uiHeight
        )
        target.renderSync()
        target.clearBuffers(true,false)
        // The pass's output texture is returned to completeWait, which caches it under this id.
        val renderTarget = target.takeOutputTexture()
        return renderTarget
    }

    /**
     * Captures one composition's inputs. Equality covers all six fields, with the textures
     * compared by their own equals, and the currentData setter relies on this to skip equal
     * reassignments.
     */
    data class CurrentPartData(val backDrawType:Int, val foreDrawType:Int, var uiWidth:Int, var uiHeight:Int, val bkTexture: PartTexture?, val foreTexture: PartTexture?):CacheKey2(){
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as CurrentPartData

            if (backDrawType != other.backDrawType) return false
            if (foreDrawType != other.foreDrawType) return false
            if (uiWidth != other.uiWidth) return false
            if (uiHeight != other.uiHeight) return false
            if (bkTexture != other.bkTexture) return false
            if (foreTexture != other.foreTexture) return false

            return true
        }

        /**
         * Combines the same six fields with a multiplier of 31, so equal instances get equal
         * hashes.
         */
        override fun hashCode(): Int {
            var result = backDrawType
            result = 31 * result + foreDrawType
            result = 31 * result + uiWidth
            result = 31 * result + uiHeight
            result = 31 * result + (bkTexture?.hashCode() ?: 0)
            result = 31 * result + (foreTexture?.hashCode() ?: 0)
            return result
        }
    }
}
