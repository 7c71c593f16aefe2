/*
 * Builds and runs a chain of filter passes over a host node's texture. The constructor wraps the
 * host's median texture in a BlitRenderPass and, for each FilterNode effect in order, appends one
 * EffectRenderLayer per filter pass. Each pass gets its material path from resolveMaterialPath,
 * which compiles source materials on demand, and its uniforms from bindUniforms. bindUniforms also
 * loads sampler textures, neighbouring frames and the filter mask. renderMask must run afterwards
 * to render the chain, publish the result in color and report the mask textures taken from the
 * layer manager's id cache.
 */
package app.render

import app.config.MakerHub
import app.data.TextureBinding
import app.filament.MaterialConfig
import app.graph.BitmapTransforms
import app.render2.AppInfo
import app.render2.BitmapTextures
import app.render2.Filament3DManager
import app.render2.FilamentRenderer
import app.render2.TextureParam
import imaging.Dimensions
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.CancelToken
import app.util2.GlobalFlags
import app.util2.Md5Utils
import analytics.MediaFrameCache
import com.google.android.filament.Texture
import com.google.android.filament.filamat.MaterialBuilder
import com.elrirel.data.MySize
import com.elrirel.utils.FileUtils
import layout.ae.filters.AEFilterItem
import layout.ae.filters.AEPassItem
import java.nio.ByteBuffer

class EffectFilterRenderer(private val layerHost: MaskEffectNode)
{
    private  val maskGroup: BlitRenderPass
    /**
     * Output of the chain, set only by renderMask, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit   var color: Texture
    /**
     * Ids of the mask textures handed out by createMaskPass, one entry per call, which renderMask
     * reports back to the layer manager.
     */
    private val maskTextureIds = ArrayList<Long>()
    private val testPassMd5 by lazy { loadTestPass() }
    init {
        // The host's renderer must be a FilamentRenderer, and a null or different renderer throws
        // here before any pass is built.
        var sr = layerHost.sceneRender!! as FilamentRenderer
        val width = layerHost.width
        val height = layerHost.height
        val input = layerHost.medianNode.textureInput
        maskGroup = BlitRenderPass("may_mask_or_effect_${ layerHost.name }_${layerHost.id}", sr.layerManager, input, 0, width, height)

        val filters = ArrayList<FilterNode>()
        // Any effect that is not a FilterNode aborts construction, so a host with mixed children
        // gets no renderer at all.
        for (node in layerHost.effects)
        {
            if (node is FilterNode)
                filters.add(node)
            else
                throw  IllegalStateException("unknown child:${node.javaClass.name}")
        }
        //build layers
        if (filters.size > 0)
        {
            // Every filter appends its passes from index 0 into the same maskGroup, so passes run
            // in effect order and then in pass order.
            for ((ix, filter) in filters.withIndex())
            {
                if (ix == 0)
                {
                    addFilterPasses(false, filter, sr, 0, maskGroup)
                }
                else
                {
                    addFilterPasses(false, filter, sr, 0, maskGroup)
                }
            }
        }

    }


    companion object {
        /**
         * Reads the test pass asset and returns the MD5 of its text, and a missing or empty asset
         * throws instead.
         */
        fun loadTestPass(): String {
            var code = FileUtils.readAssetText(MakerHub.getCurrentActivity(), "compeffects/test_pass.mat_")
            if (code == null || code.length <= 0)
                throw  IllegalStateException("test pass is empty")
            return Md5Utils.md5OfString(code)
        }
    }

    fun addFilterPasses(isLayerOutput:Boolean, filterNode: FilterNode, scene: FilamentRenderer, from: Int, group: BlitRenderPass) {

            val passes = filterNode.filterItem.passes
            // One mask parameter is made per filter and shared by all of its passes, and it is
            // null when the filter has no usable mask.
            val textureParamMask = createMaskPass(filterNode, scene)
            for (idx in from until passes.size) {
                val pass = passes.get(idx)
                if (idx > 0) {
                    val filterFile = resolveMaterialPath(pass, filterNode.filterItem)
                    // totalTimeInSec divides total by 1000, so a total of 2500 becomes 2.5
                    // seconds, and progress and frame values are taken from the host when the pass
                    // is built.
                    val mod = EffectRenderLayer(isLayerOutput,filterFile,scene.layerManager, getLayerWidth(), getLayerHeight(), "${"filter ${pass.passName}"}", effectVersion =filterNode.filterItem.minVer, progress = layerHost.progress, totalTimeInSec = layerHost.total / 1000.0f, currentFrameNo = layerHost.currentFrame, totalFrameNumber = layerHost.frameStep, isProgressNeed = layerHost.needsProgress())
                    bindUniforms(filterNode, textureParamMask, scene, pass, mod)
                    // chainPass appends in loop order, so each pass follows the one before it in
                    // the filter.
                    group.chainPass(mod)
                } else {
                    val filterFile = resolveMaterialPath(pass, filterNode.filterItem)
                    val mod = EffectRenderLayer(isLayerOutput,filterFile,scene.layerManager, getLayerWidth(), getLayerHeight(), "${"filter ${pass.passName}"}", effectVersion =filterNode.filterItem.minVer, progress = layerHost.progress, totalTimeInSec = layerHost.total / 1000.0f, currentFrameNo = layerHost.currentFrame, totalFrameNumber = layerHost.frameStep, isProgressNeed = layerHost.needsProgress())
                    bindUniforms(filterNode, textureParamMask, scene, pass, mod)
                    group.chainPass(mod)
                }
            }
    }

    /*
    * @throws  IllegalAccessError if error loading
     */
    fun buildMaterial(name:String,localPath:String,outputFullPath:String)
    {
        AppLogger.error(ImageEffectUtils.tag,"start to build material :${localPath},name:${name}")
        var mat = FileUtils.readUrlTextUtf8(localPath)
        if(mat == null)
        throw IllegalAccessError("invalid raw mat")
        // The old output is deleted first so the readback below cannot pick up a stale compiled
        // file when conversion fails.
        FileUtils.deleteFile(outputFullPath)
        val result = MaterialBuilder.convertJsonText(if(name.length <= 0 )"unnamed" else name, outputFullPath,mat)
        AppLogger.error(ImageEffectUtils.tag,"convert mat result:$result")
        var bts = FileUtils.readFileBytes(outputFullPath)
        // A null readback means conversion produced no file, since the convert result above is
        // only logged.
        if(bts == null)
            throw IllegalStateException("output compiled file is invalid")
        val buf = ByteBuffer.wrap(bts)
        buf.rewind()
    }


    fun createMaskPass(filterNode: FilterNode, sr: FilamentRenderer): TextureParam? {
        val mask = filterNode.mask
       // No mask, or an empty one, gives null, so bindUniforms binds the dummy texture with
       // maskEnable 0.
       if(mask == null || mask.isEmpty())
       {
        return null
       }
        val maskid =  mask.id
        var maskTexture =sr.layerManager.getIdTexture(maskid)
        // The cached mask texture is reused unless it is missing or the mask reports a change, in
        // which case the mask layer is rendered again.
        if (maskTexture == null || mask.isChanged()) {
            val startTime = System.currentTimeMillis()
            val maskbitmap = mask.renderLayer.createLayerMaskBitmap()
            val endtime = System.currentTimeMillis()
            if (GlobalFlags.enabled)
                AppLogger.error(ImageEffectUtils.tag, "render mask bitmap consumed time:${endtime - startTime}")
            if (maskbitmap != null) {
                // The rendered mask is flipped vertically before upload, like every bitmap in this
                // class, then cached under the mask id.
                maskTexture = BitmapTextures.createTexture(BitmapTransforms.flipVertical(maskbitmap), sr.engine, false)
                sr.layerManager.cacheIdTextureMedium(maskid, maskTexture, this)
            } else {
                AppLogger.error(ImageEffectUtils.tag, "failed to render effect mask bitmap")
                // A failed mask render leaves no texture, so the filter runs without a mask rather
                // than failing.
                maskTexture = null
            }
        }
        if (maskTexture != null) {
            // The id is recorded whether the texture came from the cache or was just made, so
            // renderMask reports every use.
            maskTextureIds.add(maskid)
            return TextureParam("mask", maskTexture)
        }
        return null
    }



    fun getFilterPath(filter: AEFilterItem):String
    {
        return  ImageEffectUtils.combineEffectDir(layerHost.effectRootDir, filter)
    }

    fun getLayerHeight(): Int = layerHost.height

    fun resolveMaterialPath(pass: AEPassItem, filter: AEFilterItem): String {
        // Four cases are checked in order. A source material, whose extension equals getMatPrefix,
        // is compiled into the compiledmat cache directory and that output is returned. An asset
        // URI is used as is. A filter whose minVer is below the app versionCode, say 5 against 10,
        // uses the bundled compeffects asset. Otherwise the material is read from the effect's own
        // directory.
        if (FileUtils.getFileExt(pass.material) == MaterialConfig.getMatPrefix()) {
            val filterDir = getFilterPath(filter)
            val matPath = FileUtils.joinFilePath(filterDir, pass.material)!!
            val compileDir =  FileUtils.getCacheChildDir("compiledmat")
            val outPath = MaterialConfig.getCompiledPath(matPath, compileDir)
            // Compilation runs only when no readable compiled file exists, so an existing compiled
            // file at the same path is reused.
            if (!FileUtils.isReadableFile(outPath))//需要重新编译
            {
                buildMaterial(pass.passName,matPath,outPath)
            }

            return outPath
        }
        else if(FileUtils.isAssetsUri(pass.material))
        {
            return  pass.material
        }
        else if (filter.minVer < AppInfo.versionCode) {
             var ret =FileUtils.toAssetUri("compeffects/" + AEFilterItem.findFileName(filter.resId, pass.passName))!!
             return ret
        } else {
            var ret = FileUtils.joinFilePath(getFilterPath(filter), pass.material)
             return  ret
        }
    }

    fun getLayerWidth() = layerHost.width



    fun bindUniforms(  filterNode: FilterNode,filterMask: TextureParam?, scene: FilamentRenderer, passitem:AEPassItem,  mod: EffectRenderLayer) {
        val params = HashMap<String, Any>()
        // Filter properties are added first, so uniforms declared by the pass replace any property
        // of the same name.
        params.putAll(filterNode.filterItem.filterPropertiesForPass(passitem,filterNode.params))
        if(passitem.uniforms != null && passitem.uniforms.size > 0)
        {
            for (md in passitem.uniforms)
            {
                // Sampler uniforms name image files in the effect directory, and an unreadable
                // path, a failed load or an unknown sampler type stops the binding with
                // IllegalStateException.
                if( md.isSampler())
                {
                    var filterFile =FileUtils.joinFilePath(getFilterPath(filterNode.filterItem), md.value)
                    if(!FileUtils.isReadableFile(filterFile))
                        throw   IllegalStateException("invalid filter texture path :${filterFile}")
                    val textureParam =  loadTexture(filterFile!!,scene,md.name)
                    if(textureParam == null)
                        throw   IllegalStateException("failed to load bitmap for texture of path:${filterFile}")
                    if(md.type == MaterialConfig.INDEX_10)
                        params.put(md.name, TextureBinding(textureParam, BitmapTextures.defaultSampler()))
                    else if(md.type == MaterialConfig.INDEX_11)
                    {
                        params.put(md.name, TextureBinding(textureParam, BitmapTextures.defaultSampler()))
                    }
                    else if(md.type == MaterialConfig.INDEX_12)
                    {
                        // INDEX_12 selects the repeating sampler, while INDEX_10 and INDEX_11 use
                        // the default one.
                        params.put(md.name, TextureBinding(textureParam, BitmapTextures.repeatSampler()))
                    }
                    else
                    {
                        throw   IllegalStateException("unsupport sampeler type:${md.type},${md.name}")
                    }
                }
                else
                {
                    var obj = md.str2Object()
                    // A value that str2Object cannot convert is logged and left out of params.
                    if(obj != null)
                       params.put(md.name,obj)
                    else
                        AppLogger.error("filter","effect:${filterNode.filterItem.getShowName("en")} failed to get obj for key,${md.name},filer:${filterNode.filterItem.resId}")
                }

            }
        }
        //前后帧
        if(filterNode.filterItem.preFrameCount > 0)
        {
            // Each of the preFrameCount slots binds prevFrame_i from layerHost.prevNodes at the
            // same index. The node must be a MediaTextureNode with a texture input, and a count
            // larger than the list throws.
            for ( i in 0 until filterNode.filterItem.preFrameCount)
            {
                val tname = "prevFrame_$i"
                val node = layerHost.prevNodes.get(i)
                val md = node
                val interTex = (md as MediaTextureNode).textureInput!!
                val texture = interTex.texture
                params.put(tname,TextureBinding(TextureParam(tname, texture), BitmapTextures.defaultSampler()))
            }
        }

        if(filterNode.filterItem.nextFrameCount > 0)
        {
            // The same binding is made for following frames, as nextFrame_i from
            // layerHost.nextNodes.
            for ( i in 0 until filterNode.filterItem.nextFrameCount)
            {
                val tname = "nextFrame_$i"
                val node = layerHost.nextNodes.get(i)
                val md = node
                val interTex = (md as MediaTextureNode).textureInput!!
                val texture = interTex.texture
                params.put(tname,TextureBinding(TextureParam(tname, texture), BitmapTextures.defaultSampler()))
            }
        }

        if (filterMask != null)
        {

            params.put("mask", TextureBinding(filterMask, BitmapTextures.defaultSampler()) )
            params.put("maskEnable",  1)
        }
        else
        {
            // Without a mask the dummy texture is still bound to mask, so that name always has a
            // texture, and maskEnable is 0 instead of 1.
            params.put("mask", TextureBinding(TextureParam("mask", scene.layerManager.dummyTexture), BitmapTextures.defaultSampler()))
            params.put("maskEnable",  0)
        }

        mod.setParameters(params)
    }


    fun loadTexture(fullpath:String, scene: FilamentRenderer,name:String): TextureParam?
    {
        // The cache key is the path with 0, so one file shares one texture whatever uniform name
        // asks for it.
        val key = Filament3DManager.StringTT(fullpath, 0)
        var  sampledTexture = scene.layerManager.getCachedTexture(key)
        if(sampledTexture != null)
            return  TextureParam(name, sampledTexture)
        else
        {
            //生成bitmap
            val sizeLimit = MediaFrameCache.frameSizeLimit
            // The bitmap size is the layer size passed through fitInside with frameSizeLimit on
            // both sides, and frame 0 of the file is loaded at that size.
            val fitSize =  BitmapUtils.fitInside(MySize(getLayerWidth(),getLayerHeight()) ,sizeLimit,sizeLimit)
            val bitmap = MediaFrameCache.getInstance().loadFrameLocked(fullpath, 0, Dimensions(fitSize.width,fitSize.height))
            if(bitmap == null)
                throw   IllegalStateException("failed to load bitmap for texture of path:${fullpath}")
            //创建flament texture
            sampledTexture = BitmapTextures.createTexture( BitmapTransforms.flipVertical(bitmap),scene.engine, false)
            //替换缓存
            scene.layerManager.replaceTexture(key,sampledTexture)
            return  TextureParam(name, sampledTexture)
        }
    }


    fun renderMask() {
        AppLogger.error(ImageEffectUtils.tag, "maskeffect render,width:${getLayerWidth()},height:${getLayerHeight()},pass:${maskGroup.getPassCount()}")
        val sr = (layerHost.sceneRender!! as FilamentRenderer)

        // The steps run in a fixed order: release, then renderAsync with the default cancel token,
        // then flush, and only after that is the output texture taken as color.
        maskGroup.release()//释放 image input
        maskGroup.renderAsync(CancelToken.DEFAULT)
        maskGroup.flush()
        color = maskGroup.getOutputTexture()

        // Each mask id recorded by createMaskPass is reported finished to the layer manager once
        // the chain has rendered.
        for (id in maskTextureIds)
        {
            sr.layerManager.onFinishUseIdTexture(id)
        }
    }

}
