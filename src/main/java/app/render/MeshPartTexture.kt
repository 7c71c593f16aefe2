/*
 * Builds the texture for one pair of clips of a 3D model layer, with the back clip at partIndex
 * and the front clip at partIndex+1 in model.clips. updatePartData calls buildComposedPartData,
 * which picks a color, gradient or image-layer child texture for each side. Those children are
 * reused by name from textureCache and packed into a CurrentPartData, and assigning currentPart
 * swaps the node's dependencies and marks MASK_BIT. Later, once the parent's completeWait
 * succeeds, completeWait either renders the face pair to a bitmap, masks it and uploads it, or
 * runs the composeMeshTexture material pass, then sets textureInput and releases its dependencies
 * for the round. currentPart must be set before completeWait or composeMeshTexture runs, or they
 * throw.
 */
package app.render

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.os.SystemClock

import analytics.BitmapPool
import analytics.MediaFrameCache
import analytics.PerfRegistry
import analytics.PerfStat

import animation.keyframe.SceneHost
import animation.keyframe.WorldCoordinates

import app.animation.timeline.ViewportMapper
import app.data.Int4
import app.data.MeshItem
import app.data.Model3DLayer
import app.graph.BitmapTransforms
import app.graph.MeshNode
import app.graph.NodeStates
import app.graph.SceneNode
import app.graph.SizedNode
import app.graph.createIdentityMatrix
import app.render2.BitmapTextures
import app.render2.ExportFlag
import app.render2.FilamentRenderer
import app.render2.RenderConfig
import app.render2.RenderPass2
import app.render2.getColorSlot
import app.render2.getIndexSlot
import app.render2.getNormalSlot
import app.render2.getPositionSlot
import app.render2.getFloatBytes
import app.render2.getTangentSlot
import app.render2.getUvSlot
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.GlobalFlags

import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.SolidLayer

import com.google.android.filament.Texture

import com.sellelix.math.Matrix4

import com.elrirel.data.MySize
import com.elrirel.utils.FileUtils

/**
 * one mesh has two sides,so one mesh has two PartTexture,so need to pass index
 * to know which part is current
 * @param animatable3DModel current 3d model layer.
 * @param baseIndex index in parts:index of front face,the back face is baseIndex+1
 */
class MeshPartTexture constructor(animatable3DModel: Model3DLayer,baseIndex:Int) : PartTexture("meshpartTexture",0,0) {
    private val model:Model3DLayer=animatable3DModel
    /**
     * Back clip index in model.clips; the front clip is always read at partIndex+1, so partIndex+1
     * must also be a valid clip index.
     */
    private val partIndex:Int=baseIndex
    private var layer:Layer =animatable3DModel.layer
    /**
     * current part texture ,because the mesh render 3d,includes two parts,so when is ready to render texture
     * ,need to choose one to draw
     */
    var currentPart:CurrentPartData?=null
        set(value) {
            // Compares through CurrentPartData.equals, so assigning a new but equal instance
            // neither rewires dependencies nor marks the node; only a real change does.
            if(field!=value){
                val oldValue=field
                // Every dependency of the outgoing part is removed before the new part's textures
                // are added, so a texture present in both ends up registered through the add step.
                oldValue?.let {
                    //old is not null
                    if (null != oldValue.mask) {
                        removeDependency(oldValue.mask)
                    }
                    if (null != oldValue.backTexture) {
                        removeDependency(oldValue.backTexture)
                    }
                    if (null != oldValue.foreTexture) {
                        removeDependency(oldValue.foreTexture)
                    }
                }
                field = value
                //new value
                value?.let {
                    if (null != value.mask) {
                        addDependency(value.mask)
                    }
                    if (null != value.backTexture) {
                        addDependency(value.backTexture)
                    }
                    if (null != value.foreTexture) {
                        addDependency(value.foreTexture)
                    }
                    // Raises each side to at least getFloatBytes() on the incoming object itself,
                    // so a part stored here never carries a smaller side; a width of 0, for
                    // instance, becomes getFloatBytes().
                    if (value.width < getFloatBytes()) {
                        value.width = getFloatBytes()
                    }
                    if (value.height < getFloatBytes()) {
                        value.height = getFloatBytes()
                    }
                }
                //set the status to dirty
                setState(NodeStates.MASK_BIT)
            }
        }
    //texture cache.
    private val textureCache=HashMap<String,SceneNode>()
    /**
     * Fixed in init: true only when mesh rendering is on, the model has thickness and the material
     * type for this part's slot is 0.
     */
    private val faceVisible: Boolean
    /**
     * Holds the last transparent-pixel scan from completeWait; it is reset to false on every
     * rebuild and is what isDirty returns.
     */
    private var cachedResult=false

    /**
     * Dirty only for a visible face, and then only when the last bitmap rendered on the CPU path
     * held a transparent pixel; otherwise this is always false.
     */
    override val isDirty:Boolean
        get() {
        if(faceVisible){
            //需要查看是否有透明像素来决定是否裁剪,消耗比较大的操作。
            return cachedResult
        }
        return false
    }

    init {
        if(model.isMeshRenderEnabled && model.hasThickness()){

            // Pairs of indices share a slot: 0 or 1 gives the position slot, 4 or 5 the tangent
            // slot, and so on up to 11. Any other index throws, so construction fails for it.
            val faceType=when(partIndex){
                0,1->getPositionSlot()
                2,3->getNormalSlot()
                4,5->getTangentSlot()
                6,7->getIndexSlot()
                8,9->getUvSlot()
                10,11->getColorSlot()
                else ->throw IllegalStateException("invalid baseIndex:$partIndex on mapping to faceidx")
            }

            faceVisible=model.getMaterialType(faceType, true) == 0
        }else{
            faceVisible=false
        }
    }

    /**
     * update part data,the size is at least the reference texture size
     */
    fun updatePartData(sceneRenderImpl: WorldCoordinates, mask: PartTexture?, uiw: Int, uih: Int) {
        // Both sides are raised to getFloatBytes() when smaller, and a larger value passes
        // unchanged. Assigning the result to currentPart runs the setter, which rewires
        // dependencies only if the new data differs.
        this.currentPart=buildComposedPartData(sceneRenderImpl,mask,Math.max(uiw,getFloatBytes()),Math.max(uih,getFloatBytes()))
    }

    /**
     * Builds data for a pair where only one side draws: isBkMesh puts the texture in the back or
     * the fore slot and records 0 as the other side's draw type. nameprefix keys the cache, so the
     * foreground and background calls keep separate nodes.
     */
    fun createPartData(sceneRenderImpl: WorldCoordinates,mask: PartTexture?,isBkMesh:Boolean,nameprefix:String,meshItem: MeshItem,uiw:Int,uih:Int):CurrentPartData{
        if(meshItem.isColorDrawType){
            //solid color
            val colorTextureName="${nameprefix}_colortexture"
            // The color node is created once per name and reused on later calls; only its color
            // and size are refreshed.
            var mc:FiColorTexture?=textureCache[colorTextureName] as FiColorTexture?
            if(null==mc){
                mc= FiColorTexture(colorTextureName)
                textureCache[colorTextureName]=mc
            }
            mc.setColor(meshItem.colorKeyframe.getValue())
            mc.width=uiw
            mc.height=uih
            //
            return if(isBkMesh) {
                CurrentPartData(
                    meshItem.drawType,
                    0, uiw, uih, mask, mc, null,model.isMeshRenderEnabled
                )
            }else{
                CurrentPartData(
                    0,
                    meshItem.drawType, uiw, uih, mask, null, mc,model.isMeshRenderEnabled
                )
            }
        }else if(meshItem.isGradientDrawType){
            //linear gradient
            val background= gradientTexture(nameprefix, meshItem, uiw, uih)
            //
            return if(isBkMesh) {
                CurrentPartData(
                    meshItem.drawType,
                    0, uiw, uih, mask, background, null,model.isMeshRenderEnabled
                )
            }else{
                CurrentPartData(
                    0,
                    meshItem.drawType, uiw, uih, mask, null, background,model.isMeshRenderEnabled
                )
            }

        }else {
            val background=imageLayerTexture(sceneRenderImpl,nameprefix,meshItem,uiw,uih)
            //
            return if(isBkMesh) {
                CurrentPartData(
                    meshItem.drawType,
                    0, uiw, uih, mask, background, null,model.isMeshRenderEnabled
                )
            }else{
                CurrentPartData(
                    0,
                    meshItem.drawType, uiw, uih, mask, null, background,model.isMeshRenderEnabled
                )
            }
        }
    }

    /**
     * build the part data from the back and front mesh items.
     */
    fun buildComposedPartData(sceneRenderImpl: WorldCoordinates,mask: PartTexture?,uiw:Int,uih:Int):CurrentPartData{
        // The pair is read in this order: the back clip first, then the front clip one index
        // later.
        val clips=model.clips
        val bkMesh=clips[partIndex]
        val frontMesh=clips[partIndex+1]
        //both two part is invalid-->transparent
        if(bkMesh.isInvalidDrawType && frontMesh.isInvalidDrawType){
            //not need texture
            return CurrentPartData(bkMesh.drawType,frontMesh.drawType,uiw,uih,null,null,null,model.isMeshRenderEnabled)
        }

        // Fits the requested size within a square of MediaFrameCache.frameSizeLimit. This node's
        // size and every texture built below use the fitted size, while the both-invalid return
        // above keeps the unfitted one.
        val frameSizeLimit=MediaFrameCache.frameSizeLimit
        val limitSize= BitmapUtils.fitInside(MySize(uiw,uih),
            frameSizeLimit,frameSizeLimit)
        this.width=limitSize.width
        this.height=limitSize.height
        val newuiw=limitSize.width
        val newuih=limitSize.height
        // while exporting, a layer-drawn part gets no composed textures.
        if (model.isMeshRenderEnabled && RenderConfig.fallbackEnabled && ExportFlag.isOn() &&
            (bkMesh.isLayerDrawType || frontMesh.isLayerDrawType)) {
            // While exporting with fallback on, a pair with a layer-drawn side gets no back or
            // fore texture, only the mask. The last argument is true, which equals
            // isMeshRenderEnabled because the condition requires it.
            setState(NodeStates.MASK_BIT)
            return CurrentPartData(
                bkMesh.drawType,
                frontMesh.drawType,
                newuiw, newuih,
                mask, null, null, true
            )
        }

        //one of the part is invalid.
        if(bkMesh.isInvalidDrawType){
            //build front draw type texture.
            return createPartData(sceneRenderImpl,mask,false,"foreground",frontMesh,newuiw,newuih)
        }else if(frontMesh.isInvalidDrawType){
            //build background draw texture
            return createPartData(sceneRenderImpl,mask,true,"background",bkMesh,newuiw,newuih)
        }

        //both parts are color type: blend them into one color
        if(bkMesh.isColorDrawType && frontMesh.isColorDrawType){
            // Blends front over back by the front alpha a: each channel is back*(1-a)+front*a, and
            // alpha is frontA+backA*(1-a). For opaque red under blue with alpha 128, a≈0.502,
            // giving red≈127, blue≈128 and alpha≈255.
            val dstColor:Int
            val bkColor:Int=bkMesh.colorKeyframe.getValue()
            val frontColor:Int=frontMesh.colorKeyframe.getValue()
            val frontAlpha=Color.alpha(frontColor)/255f
            val bkAlpha=1-frontAlpha
            val r=Color.red(bkColor)*bkAlpha+Color.red(frontColor)*frontAlpha
            val g=Color.green(bkColor)*bkAlpha+Color.green(frontColor)*frontAlpha
            val b=Color.blue(bkColor)*bkAlpha+Color.blue(frontColor)*frontAlpha
            val alpha=Color.alpha(frontColor)+Color.alpha(bkColor)*bkAlpha
            dstColor=Color.argb(alpha.toInt(),r.toInt(), g.toInt(), b.toInt())
            //build color texture.
            val dstColorName="dst_color"
            // The blend is cached under its own name, so it never collides with the single-side
            // color nodes.
            var mc:FiColorTexture?=textureCache[dstColorName] as FiColorTexture?
            if(null==mc){
                mc= FiColorTexture(dstColorName)
                textureCache[dstColorName]=mc
            }
            mc.setColor(dstColor)
            // The blended color is placed in the fore slot with no back texture, and both draw
            // types are still recorded.
            return CurrentPartData(bkMesh.drawType,frontMesh.drawType, newuiw, newuih,mask,null,mc,model.isMeshRenderEnabled)
        }

        //background
        var background:PartTexture? = null
        // Each side independently becomes a color, gradient or image-layer texture. A side that is
        // neither color nor gradient is taken as an image layer, which needs a non-null drawLayer.
        if(bkMesh.isColorDrawType){
            //solid color
            val colorTextureName="background_color_texture"
            // The back and front color nodes have distinct cache names, so both can hold different
            // colors at once.
            var mc:FiColorTexture?=textureCache[colorTextureName] as FiColorTexture?
            if(null==mc){
                mc= FiColorTexture(colorTextureName)
                textureCache[colorTextureName]=mc
            }
            mc.setColor(bkMesh.colorKeyframe.getValue())
            background=mc
        }else if(bkMesh.isGradientDrawType){
            //gradient
            background=gradientTexture("background",bkMesh,newuiw,newuih)
        }else {
            //image layer
            background=imageLayerTexture(sceneRenderImpl,"background",bkMesh,newuiw,newuih)
        }

        //foreground
        var foreground:PartTexture? = null
        if(frontMesh.isColorDrawType){
            //solid color
            val colorTextureName="foreground_color_texture"
            var mc:FiColorTexture?=textureCache[colorTextureName] as FiColorTexture?
            if(null==mc){
                mc= FiColorTexture(colorTextureName)
                textureCache[colorTextureName]=mc
            }
            mc.setColor(frontMesh.colorKeyframe.getValue())
            foreground=mc
        }else if(frontMesh.isGradientDrawType) {
            //gradient
            foreground = gradientTexture("foreground", frontMesh, newuiw,newuih)
        } else {
            //image layer
            foreground=imageLayerTexture(sceneRenderImpl,"foreground",frontMesh,newuiw,newuih)
        }

        val dt1=bkMesh.drawType
        val dt2= frontMesh.drawType
        // The draw types, fitted size and the three textures make up the equality that decides
        // whether the currentPart setter sees a change.
        return CurrentPartData(dt1,dt2,newuiw,newuih,mask,background,foreground,model.isMeshRenderEnabled)
    }

    /**
     * build or reuse the gradient texture node of the mesh item.
     */
    fun gradientTexture(
        nameprefix:String,
        meshItem: MeshItem,
        uiw:Int, uih:Int,): GradientTextureNode{
        // One gradient node is kept per prefix, and its gradient key is replaced on every call
        // with the current size, points, colors and positions.
        val textureName="${nameprefix}_gradient_texture"
        var background:GradientTextureNode?=textureCache[textureName] as GradientTextureNode?
        if(null==background){
            background= GradientTextureNode(textureName).also{
                textureCache[textureName]=it
            }
        }
        val gradientItem= meshItem.gradientColor
        // A missing start defaults to (0,0) and a missing end to (0,1), so the default gradient
        // changes along y only.
        val start=meshItem.gradientStart ?: PointF(0f,0f)
        val end=meshItem.gradientEnd ?: PointF(0f,1f)
        val params= SolidLayer.GradientTextureKey(uiw,uih,start,end,gradientItem.colors,gradientItem.positions)
        background.gradient = params
        return background
    }

    /**
     * Renders the item's draw layer into a SceneTextureNode2 sized to the layer bounds. For
     * resizeType 0 or 1 it returns that node with the item's transform; for any other type it
     * wraps the node in a ScaledNode that fits or crops it to uiw x uih.
     */
    fun imageLayerTexture(sceneRenderImpl: WorldCoordinates,
                                  nameprefix:String,
                                  meshItem: MeshItem,
                                  uiw:Int, uih:Int,): PartTexture{
        val textureName="${nameprefix}_imagelayer_texture"
        val compBMPLayer = meshItem.drawLayer!!.layer
        // The bounds are rounded to give the texture's pixel size, and their left and top become
        // the offset applied to the entities below.
        val worldBounds = compBMPLayer.getLayerRect()

        if(GlobalFlags.enabled) {
            AppLogger.error(
                MeshPartComposerTag.TAG,
                "texture layer bound:$worldBounds,uiw:$uiw,uih:$uih"
            )
        }


        //create texture texture
        //use no scale transform,stored in layer matrix4
        val layerSize= MySize(Math.round(worldBounds.width()),Math.round(worldBounds.height()))
        val left=worldBounds.left
        val top=worldBounds.top
        //
        var textNode=textureCache[textureName] as SceneTextureNode2?
        if(null==textNode){
            // Created once per name; width and height are reassigned on every call, so a later
            // call with a different layer size reuses the same node.
            textNode= SceneTextureNode2(textureName,layerSize.width,layerSize.height).also {
                textureCache[textureName]=it
            }
        }

        //the texture rendering,not scale anything
        //the texture has scale,rotate,translate attributes
        val textLayer=meshItem.drawLayer!!
        textNode.width=layerSize.width
        textNode.height=layerSize.height
        //update entity
        val entities= mutableListOf<MeshNode>()
        // Entities are collected into a fresh list through a mapper sized to the layer, so the
        // offset conversion below uses the same units.
        val transform= ViewportMapper(layerSize.width, layerSize.height)
        textLayer.collectRenderables(transform,entities)
        //if has offset, the texture should be translated.
        if(left!=0f ||top!=0f){
            // The pixel offset is converted to mapper units. The translation then uses -xUnit on x
            // and +yUnit on y.
            val xUnit=transform.scaleX(left)
            val yUnit=transform.scaleY(top)
            if(GlobalFlags.enabled) {
                AppLogger.error(
                    MeshPartComposerTag.TAG,
                    "texture has offset,so need to translate [${left} px,${top} px] ,world pos:${xUnit},$yUnit"
                )
            }
            val m4=com.sellelix.math.Matrix4()
            //translate the content with the offset.
            m4.translate(-xUnit, yUnit, 0f)
            entities.forEach { node: MeshNode ->
                //multiply the translate
                val oldmat = com.sellelix.math.Matrix4(node.matrix)
                // Combines the translation with a copy of each entity's matrix and writes the
                // values back, leaving the entity list otherwise unchanged.
                oldmat.mulLeft(m4)
                node.matrix = oldmat.values
            }
        }
        //
        textNode.sceneTree!!.setEntities(entities)

        // Types 0 and 1 need no wrapper: state2 becomes IDLE for 0 or READY for 1, and the node
        // itself takes the matrix built from the item's translate, scale and rotate.
        if(meshItem.resizeType==1 || meshItem.resizeType==0){
            //not need other node to wrap.
            //only need to set transform value
            when(meshItem.resizeType){
                0->{
                    textNode!!.state2=SizedNode.STATE_IDLE
                }
                1->{
                    textNode!!.state2=SizedNode.STATE_READY
                }else->textNode!!.state2=SizedNode.STATE_DONE
            }

            //create transform matrix from layer.
            val translate:PointF=meshItem.translate.w()!! as PointF
            val scale:PointF=meshItem.scale.w()!! as PointF
            val rotate:Float=(meshItem.rotate.w()!! as Number).toFloat()
            val mat= BitmapTransforms.createTransformMatrix(translate, scale, rotate)
            textNode.matrix = mat.values

            return textNode
        }

        //update transform value
        textNode!!.matrix = createIdentityMatrix()
        textNode.state2=SizedNode.STATE_DONE


        //create scale node,wrap the texture node.
        val scaleTextureName="${textureName}_resizetexture"
        var scaleNode=textureCache[scaleTextureName] as ScaledNode?
        if(null==scaleNode){
            scaleNode= ScaledNode(scaleTextureName).also {
                textureCache[scaleTextureName]=it
            }
        }
        //set source
        scaleNode!!.sourceNode = textNode
        //
        scaleNode.width=uiw
        scaleNode.height=uih
        //crop rect: the layer size centered in the target size
        val cropRelx=0.5f*(uiw-layerSize.width)
        val cropRely=0.5f*(uih-layerSize.height)
        scaleNode.cropRect=RectF(cropRelx,cropRely,cropRelx+layerSize.width,cropRely+layerSize.height)
        if(meshItem.resizeType==3){
            //center crop strategy:
            //scaleFactor=max(uiw/layerSize.width,uih/layerSize.height)*textureScaleFactor
            val baseScaleFactor=meshItem.textureScaleFactor
            // The larger ratio fills the target: an 800x600 target with a 400x200 layer gives
            // ratios 2 and 3, so the scale is 3 times textureScaleFactor. A zero layer side makes
            // a ratio infinite.
            val scaleFactor=Math.max(uiw/layerSize.width.toFloat(),uih/layerSize.height.toFloat())*baseScaleFactor
            if(GlobalFlags.enabled) {
                AppLogger.error(
                    MeshPartComposerTag.TAG,
                    "center crop ,uiw:$uiw,uih:$uih,layersize:$layerSize,scalefactor:$scaleFactor srcui:${scaleNode.cropRect}"
                )
            }
            scaleNode.scale = scaleFactor
        }else{
            //fit center
            val baseScaleFactor=meshItem.textureScaleFactor
            // Every resizeType other than 0, 1 or 3 lands here. The smaller ratio fits the layer
            // inside, so the same 800x600 and 400x200 example gives 2 times textureScaleFactor.
            val scaleFactor=Math.min(uiw/layerSize.width.toFloat(),uih/layerSize.height.toFloat())*baseScaleFactor
            //cropped rect is the same,just set scale factor
            if(GlobalFlags.enabled) {
                AppLogger.error(
                    MeshPartComposerTag.TAG,
                    "fit center ,uiw:$uiw,uih:$uih,layersize:$layerSize,scalefactor:$scaleFactor"
                )
            }
            scaleNode.scale = scaleFactor
        }

        return scaleNode
    }


    /**
     * compose front texture,back texture and mask texture using composer material
     */
    fun composeMeshTexture():com.google.android.filament.Texture {
        // Draws back, front and mask into one texture in a synchronous pass of the composer
        // material at currentPart's size. It requires currentPart, and any present input without a
        // textureInput throws.
        val dbgMatPath="materials/mesh_texture_composer"
        val dbgPrefab= FileUtils.toAssetUri(dbgMatPath)
        //create compose texture
        //replace back texture with texture wrapper value
        //replace front texture with texture wrapper value
        val paras= hashMapOf<String, Any>()
        val part=currentPart!!
        // Entries 0 to 2 tell the material whether back, front and mask are real (1) or dummy (0);
        // entry 3 stays 0.
        val flags= IntArray(4)

        val sceneObject=renderScene
        val clips=model.clips
        val bkMesh=clips[partIndex]
        val frontMesh=clips[partIndex + 1]

        //no back texture,use the dummy texture
        if(part.backTexture==null){
            // A missing input still binds the scene's dummy texture with this node's matrix, so
            // the material always receives all three inputs.
            flags[0]= 0
            val dummtTexture=sceneObject.dummyTexture
            val dummtSampler= BitmapTextures.defaultSampler()
            val dummyRect= matrix
            val dummyTextureInput = TextureDrawParams(dummtTexture, false, dummtSampler, dummyRect)
            paras["bkground"] = dummyTextureInput
            //not need to remove gama
            paras["bkground_removegama"] = 0
        }
        else {
            flags[0] = 1
            paras["bkground"] = part.backTexture!!
            // Gamma removal is requested only for a layer-drawn side.
            paras["bkground_removegama"] = if (bkMesh.isLayerDrawType) 1 else 0
            // The readiness check comes after the parameter is stored, but it still throws before
            // any rendering starts.
            if(part.backTexture!!.textureInput==null){
                throw IllegalStateException("textout is null")
            }
        }

        //replace front texture with texture.
        if(part.foreTexture==null){
            flags[1]= 0
            //use dummy texture
            val dummtTexture=sceneObject.dummyTexture
            val dummtSampler= BitmapTextures.defaultSampler()
            val dummyRect= matrix
            val dummyTextureInput = TextureDrawParams(dummtTexture, false, dummtSampler, dummyRect)

            paras["foreground"]= dummyTextureInput
            //not need to remove gama
            paras["foreground_removegama"]=0
        }
        else {
            flags[1] = 1
            paras["foreground"] = part.foreTexture!!
            paras["foreground_removegama"] = if (frontMesh.isLayerDrawType) 1 else 0
            if(part.foreTexture!!.textureInput==null){
                throw IllegalStateException("textout is null")
            }
        }

        if(part.mask == null){
            flags[2]=0
            val dummtTexture=sceneObject.dummyTexture
            val dummtSampler= BitmapTextures.defaultSampler()
            val dummyRect= matrix
            val dummyTextureInput = TextureDrawParams(dummtTexture, false, dummtSampler, dummyRect)

            paras["mask"] = dummyTextureInput
        }
        else {
            flags[2]=1
            paras["mask"]= part.mask!!
            if(part.mask!!.textureInput==null){
                throw IllegalStateException("textout is null")
            }
        }
        paras["flags"]= Int4(flags)

        //render using compose material
        val op=sceneRender as FilamentRenderer
        // Renders immediately, clears the pass buffers with (true,false) and returns the pass's
        // output texture.
        val composeTexture=RenderPass2(dbgPrefab!!,paras,op.layerManager,part.width,part.height)
        composeTexture.renderSync()
        composeTexture.clearBuffers(true,false)

        return composeTexture.getOutputTexture()

    }

    override fun onPrepare(
        sceneRender: SceneHost,
        paras: Map<String, Any>,
    ) {
        // Adds nothing to the parent's preparation.
        super.onPrepare(sceneRender, paras)
    }

    override fun completeWait(roundId: Long): Boolean {
        // Reads any texture already cached under this node's id before the parent runs; a null
        // texture or isChanged() forces a rebuild below.
        var visited=false
        val renderObject=renderScene
        var texture:com.google.android.filament.Texture?=renderObject.getIdTexture(id!!)

        /**
         * the texture will be derived later.
         */
        visited=super.completeWait(roundId)

        // When the parent returns false, this returns false too, and neither the texture nor
        // textureInput is touched.
        if(!visited){
            return false
        }

        // Requires updatePartData, or a direct currentPart assignment, before the first wait that
        // completes.
        if (currentPart == null) {
            throw IllegalStateException("current data is null")
        }
        //set to render texture as ui
        //if the mesh has part,then bkground and foreground should be compose as bitmap,so mask will
        //include gama removing effect.
        if (texture == null || isChanged()) {
            // With mesh rendering on, the face pair is rendered to a bitmap, flipped vertically,
            // optionally masked and uploaded; otherwise the material compose path below is used.
            if(model.isMeshRenderEnabled) {
                cachedResult = false
                if (GlobalFlags.enabled) {
                    AppLogger.error(
                        MeshPartComposerTag.TAG,
                        "use compatable method to render texture"
                    )
                }
                //render and readback.
                val t0 = now()
                // A null face bitmap falls back to a pooled ARGB_8888 bitmap that is
                // getFloatBytes() on each side and is not scanned for transparency.
                val faceBitmap = model.renderFacePair(partIndex,currentPart!!.width,currentPart!!.height)
                var tex: Bitmap
                if (faceBitmap == null) {
                    tex = BitmapPool.obtainArgb8888(
                        getFloatBytes(),
                        getFloatBytes())
                } else {
                    tex = BitmapTransforms.flipVertical(faceBitmap)
                    // Only a visible face pays for the pixel scan, and its result feeds isDirty.
                    if (faceVisible) {
                        cachedResult = BitmapUtils.hasAnyTransparentPixel(tex)
                    }
                }
                recordElapsed(textureCpuStat, t0)
                if (currentPart!!.mask != null) {
                    //need to compose the render result with mask
                    val t1 = now()
                    //upload mask and overlay to the current
                    val renderer = sceneRender as FilamentRenderer
                    // The mask is read back at its own texture size through a lease that closes
                    // after the block, then flipped like the face bitmap.
                    val maskWidth = currentPart!!.mask!!.textureInput!!.texture.getWidth(0)
                    val maskHeight = currentPart!!.mask!!.textureInput!!.texture.getHeight(0)
                    renderer.layerManager.createLease(ViewportMapper(maskWidth, maskHeight)).use{
                        val maskTexture = currentPart!!.mask!!.textureInput!!.texture
                        val maskBitmap = it.readTexture(maskTexture)
                        val useMask: Bitmap

                        val resultMask = BitmapTransforms.flipVertical(maskBitmap)
                        // The mask is scaled, with applyScaleMode mode 4, only when its size
                        // differs from the face bitmap's size; equal sizes use the readback
                        // directly.
                        if (resultMask.width == tex.width && resultMask.height == tex.height) {
                            useMask = resultMask
                        } else {
                            useMask = BitmapUtils.applyScaleMode(
                                resultMask,
                                4,
                                tex.width, tex.height
                            )
                        }
                        //overlay the mask
                        tex = BitmapUtils.overlayBitmap(tex, useMask)
                        // Only a scaled copy goes back to the pool; the unscaled readback is not
                        // returned here.
                        if (useMask != resultMask) {
                            //has scaled,return back.
                            BitmapPool.returnToPool(useMask)
                        }
                    }
                    recordElapsed(maskReadClipStat, t1)
                    // t1 is 0 when PerfRegistry is off, so this counter samples only while stats
                    // are on, recording 1 for a RawTextureLayer mask and 0 for any other.
                    if (t1 != 0L) {
                        rawMaskCountStat.addSample(if (currentPart!!.mask is RawTextureLayer) 1 else 0)
                        rawMaskCountStat.printEvery(100)
                    }
                }
                //upload to gpu
                val t2 = now()
                // Cached with the default id-texture call; the compose path below caches with
                // cacheIdTextureMedium instead.
                texture = BitmapTextures.createTexture(tex,renderScene.engine)
                renderScene.cacheIdTextureDefault(id!!, texture, this)
                recordElapsed(textureUploadStat, t2)
            }else{
                cachedResult = false
                //use latest materials to compose.
                if (GlobalFlags.enabled) {
                    AppLogger.error(
                        MeshPartComposerTag.TAG,
                        "use latest method to render texture"
                    )
                    AppLogger.error(MeshPartComposerTag.TAG, "mesh part is changed,index:$partIndex")
                }

                // A stale texture is dropped from the id cache before a replacement is composed.
                if(null!=texture){
                    renderObject.removeIdTexture(id!!)
                }
                val facets=model.clips
                val backmesh=facets[partIndex]
                val frontmesh=facets[partIndex + 1]
                // Both clips' callbacks run before composing, so the compose pass sees whatever
                // they update.
                backmesh.runCallback()
                frontmesh.runCallback()
                //to render current mesh part as texture,draw front and back and alphamask
                texture = composeMeshTexture()
                renderObject.cacheIdTextureMedium(id!!, texture, this)
            }
        }
        //update texture input
        val minorFilter = selectSampler()
        val texDraw = TextureDrawParams(texture, false, minorFilter, matrix, false)
        textureInput = texDraw

        //finish use
        for (dep in dependencies) {
            // Each dependency is told this node has finished with it for the round, with
            // callDepFinish passed as true.
            dep.finishUse(this, roundId, true)
        }
        return true
    }

    override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
        // The parent's bookkeeping runs first. The id texture is released only once
        // allOwnersRendered() holds, and the parent's result is returned unchanged.
        val result=super.finishUse(whoUse, roundId, callDepFinish)
        if(allOwnersRendered()){
            //unbind now
            renderScene.onFinishUseIdTexture(id!!)
        }
        return  result
    }

    /**
     * Describes what one part draws: the draw type of each side, the size, and the mask, back and
     * fore textures. Its equality covers all of these plus isPre30, and it drives the currentPart
     * setter.
     */
    class CurrentPartData(
        backDrawType:Int,foreDrawType:Int,uiw:Int,uih:Int,
        mask: PartTexture?,backTexture:PartTexture?,
        foreTexture: PartTexture?,isPre30:Boolean)
        : CacheKey2() {
        /**
         * draw type
         */
        val backDrawType:Int
        val foreDrawType:Int
        /**
         * Mutable because the currentPart setter raises width and height to the minimum after
         * construction.
         */
        var width=0
        var height=0
        val mask: PartTexture?
        val backTexture: PartTexture?
        val foreTexture: PartTexture?
        val isPre30:Boolean

        init{
            this.backDrawType=backDrawType
            this.foreDrawType=foreDrawType
            this.width=uiw
            this.height=uih

            this.mask=mask
            this.backTexture=backTexture
            this.foreTexture=foreTexture
            this.isPre30=isPre30
        }

        /**
         * Textures are compared with their own equals, and a null texture only matches null.
         */
        override fun equals(other: Any?): Boolean {
            if(this===other){
                return true
            }
            if(this.javaClass!=other?.javaClass){
                return false
            }

            other as CurrentPartData
            if(this.backDrawType!=other.backDrawType){
                return false
            }
            if(this.foreDrawType!=other.foreDrawType){
                return false
            }
            if(this.width!=other.width){
                return false
            }
            if(this.height!=other.height){
                return false
            }

            //mask
            if(this.mask!=other.mask){
                return false
            }
            //background
            if(this.backTexture!=other.backTexture){
                return false
            }
            //foreground
            if(this.foreTexture!=other.foreTexture){
                return false
            }

            return this.isPre30==other.isPre30
        }

        override fun hashCode(): Int {
            // Folds the fields with factor 31 in the same order as equals. Back 1, fore 2, a 4x4
            // size and no textures give 33, 1027, 31841, then 987071, 30599201 and 948575231.
            val FACTOR=31
            var result=this.backDrawType
            result=result*FACTOR+this.foreDrawType
            result=result*FACTOR+this.width
            result=result*FACTOR+this.height

            result=result*FACTOR
            result+=(this.mask?.hashCode() ?: 0)

            result=result*FACTOR
            result+=(this.backTexture?.hashCode() ?: 0)

            result=result*FACTOR
            result+=(this.foreTexture?.hashCode() ?: 0)

            return result
        }

    }

    /**
     * Counters for the bitmap path's timings and mask kinds, each printed every 100 samples.
     */
    companion object {
        private val textureCpuStat = PerfStat("legacy_texture_cpu")
        private val maskReadClipStat = PerfStat("legacy_mask_read_clip")
        private val rawMaskCountStat = PerfStat("legacy_raw_mask_count")
        private val textureUploadStat = PerfStat("legacy_texture_upload")

        // records the time since start; start is 0 when stats are disabled
        private fun recordElapsed(metric: PerfStat, start: Long) {
            // A start of 0 means now() ran with stats off, so nothing is recorded.
            if (start == 0L) return
            metric.recordTime(SystemClock.uptimeMillis() - start, null)
            metric.printEvery(100)
        }

        /**
         * Returns 0 when PerfRegistry is disabled, which recordElapsed and the mask counter treat
         * as "skip".
         */
        private fun now(): Long = if (PerfRegistry.enabled) SystemClock.uptimeMillis() else 0L
    }

}
