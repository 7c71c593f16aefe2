/*
 * Builds and runs the render chain for one mask-effect layer. Construction takes the layer's raw
 * input texture, optionally chains a mask pass, then appends every pass of each filter effect into
 * one BlitRenderPass. Mask bitmaps and pass textures are rendered once and cached by id or path in
 * the scene's layer manager, and the mask ids used are remembered so release can hand them back.
 * Each pass gets a shader path from the filter's files or assets and a parameter map of uniforms,
 * neighbour frames and a mask binding. Call release once to render the chain, then read the result
 * from color.
 */
package app.render

import app.data.TextureBinding
import app.filament.MaterialConfig
import imaging.Dimensions
import app.graph.BitmapTransforms
import app.render2.AppInfo
import app.render2.BitmapTextures
import app.render2.Filament3DManager
import app.render2.FilamentRenderer
import app.render2.TextureParam
import app.util2.BitmapUtils
import app.util2.CancelToken
import app.util2.DebugFlags
import app.util2.Logger
import analytics.MediaFrameCache
import com.google.android.filament.Texture
import com.elrirel.data.MySize
import com.elrirel.utils.FileUtils
import layout.ae.filters.AEFilterItem
import layout.ae.filters.AEPassItem
import kotlin.math.roundToInt

class LayerFilterGroup(private val met: MaskEffectLayer) {
    /**
     * Output of the whole chain; only assigned in release, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var color: Texture
    val width: Int
        get() = met.width
    val height: Int
        get() = met.height
    /**
     * Mask ids taken by renderFilterMask, one entry per call that produced a mask; release hands
     * each back to the layer manager.
     */
    private val filterMaskHint = ArrayList<Long>()
    /**
     * Becomes true after the first water-reflection pass and stays true, so every later pass in
     * this group, including passes of other filters, gets the expanded height.
     */
    private var inputExpanded = false
    private val group: BlitRenderPass
    /**
     * Id of the layer-level mask texture taken in init; 0 means none, and release then skips it.
     */
    private var maskId = 0L

    fun addPasses(
        isLayerOutput: Boolean, filterNode: FilterNode, scene: FilamentRenderer, from: Int,
        group: BlitRenderPass
    ) {
        val passList = filterNode.filterItem.passes
        // Rendered once per filter and shared by all of its passes.
        val filterMask = renderFilterMask(filterNode, scene)
        var heightPass: Int = height
        for (j in from until passList.size) {
            val pass = passList[j]
            val isWaterReflectionFilter =
                met.showEffect && j == 0 && WaterReflectionHelper.isWaterReflectionFilter(filterNode.filterItem)
            val shaderPath = if (isWaterReflectionFilter) {
                FileUtils.toAssetUri("materials/text_water_reflection.eff")
            } else {
                getPassPath(pass, filterNode.filterItem)
            }
            // The expanded height comes from the layer bound's height via textHeightRatio, capped
            // at the largest of width, height and frameSizeLimit; e.g. width 720, height 1280 and
            // limit 1920 give a cap of 1920.
            if (isWaterReflectionFilter || inputExpanded) {
                heightPass =
                    WaterReflectionHelper.textHeightRatio(met.bound.height()).roundToInt()
                        .coerceAtMost(Math.max(width, Math.max(height, MediaFrameCache.frameSizeLimit)))
            } else {
                heightPass = height
            }
            // The water-reflection pass never gets progress animation; other passes follow the
            // layer's needsProgress.
            val ret1 = EffectRenderLayer(
                isLayerOutput,
                shaderPath,
                scene.layerManager, width, heightPass,
                "filter ${pass.passName}", met.progress,
                met.frameNo,
                met.totalFrames,
                met.totalTime / 1000f,
                filterNode.filterItem.minVer,
                !isWaterReflectionFilter && met.needsProgress()
            )
            setupPass(filterNode, filterMask, scene, pass, ret1)
            if (isWaterReflectionFilter) {
                // Read before inputExpanded is set below, so the first reflection pass gets 0 and
                // any later one gets 1.
                ret1.putParameter("inputExpanded", if (inputExpanded) 1 else 0)

                //text position range
                ret1.putParameter("textRange", floatArrayOf(0.36f, .72f))
                inputExpanded = true
            }
            group.chainPass(ret1)

        }

    }

    /**
     * Returns the filter's mask as a texture parameter named mask, or null when the node has no
     * mask, the mask is empty, or its bitmap fails to render.
     */
    fun renderFilterMask(filterNode: FilterNode, sr: FilamentRenderer): TextureParam? {
        val maskRef = filterNode.mask
        if (maskRef != null && !maskRef.isEmpty()) {
            val maskId = maskRef.id
            var cachedFilterMask = sr.layerManager.getIdTexture(maskId)
            // The bitmap is re-rendered when nothing is cached under the id or the mask reports a
            // change; the new texture replaces the cached one.
            if (cachedFilterMask == null || maskRef.isChanged()) {
                val now = System.currentTimeMillis()
                val m = maskRef.renderLayer.createLayerMaskBitmap()
                val consumed = System.currentTimeMillis() - now
                if (DebugFlags.enabled) {
                    Logger.error(
                        MaskEffRenderName.tag,
                        "render mask bitmap consumed time:$consumed"
                    )
                }
                if (m != null) {
                    // Flipped vertically before upload, the same as the layer mask in init and the
                    // textures from loadTexture.
                    cachedFilterMask = BitmapTextures.createTexture(BitmapTransforms.flipVertical(m), sr.engine)
                    sr.layerManager.cacheIdTextureMedium(maskId, cachedFilterMask, this)
                } else {
                    Logger.error(MaskEffRenderName.tag, "failed to render effect mask bitmap")
                    cachedFilterMask = null
                }
            }
            if (cachedFilterMask != null) {
                filterMaskHint.add(maskId)
                return TextureParam("mask", cachedFilterMask)
            }
        }
        return null
    }

    fun getFilterDir(filter: AEFilterItem): String {
        return FileUtils.combineDir(met.effectRootDir, filter.resId)

    }

    /**
     * Resolves a pass's shader: a material with the config's extension is compiled into the
     * compiledmat disk cache when no readable compiled file exists; an asset URI is used as is;
     * otherwise a filter whose minVer is below the app version code, e.g. 5 under 10, uses the
     * bundled compeffects asset, else the file in the filter's folder.
     */
    fun getPassPath(pass: AEPassItem, filter: AEFilterItem): String {
        if (FileUtils.getFileExt(pass.material).equals(MaterialConfig.getMatPrefix())) {
            val matPath = FileUtils.combinePath(getFilterDir(filter), pass.material)
            val compiledPath = MaterialConfig.getCompiledPath(
                matPath, FileUtils.getDiskCache(
                    "compiledmat"
                )
            )
            if (!FileUtils.isReadableFile(compiledPath)) {
                MaterialConfig.buildMaterial(pass.passName, matPath, compiledPath)
            }
            return compiledPath
        } else {
            if (FileUtils.isAssetsUri(pass.material)) {
                return pass.material
            } else {
                if (filter.minVer < AppInfo.versionCode) {
                    return FileUtils.toAssetUri(
                        "compeffects/" + AEFilterItem.findFileName(filter.resId, pass.passName)
                    )
                }
                return FileUtils.combinePath(getFilterDir(filter), pass.material)
            }


        }
    }

    /**
     * Builds the full parameter map for one pass and hands it over in one setParameters call;
     * later writes win, so uniforms override base properties and the mask entries override any key
     * of the same name.
     */
    fun setupPass(
        filterNode: FilterNode, filterMask: TextureParam?,
        scene: FilamentRenderer,
        passitem: AEPassItem, mod: EffectRenderLayer
    ) {
        if (DebugFlags.enabled) {
            Logger.error("pass", "add pass material:${FileUtils.getFileNameWithoutExt(passitem.material)}")
        }
        val filterProperties = HashMap<String, Any>()
        filterProperties.putAll(filterNode.filterItem.filterPropertiesForPass(passitem, filterNode.params))
        val uniforms = passitem.uniforms
        if (!uniforms.isNullOrEmpty()) {
            for (u in uniforms) {
                // Sampler uniforms name a file in the filter folder; a missing file, a failed load
                // or an unknown sampler type throws and aborts building the group.
                if (u.isSampler()) {
                    val texPath = FileUtils.combinePath(getFilterDir(filterNode.filterItem), u.value)
                    if (FileUtils.isReadableFile(texPath)) {
                        val tex2d = loadTexture(texPath, scene, u.name)
                        if (tex2d != null) {
                            // Types INDEX_10 and INDEX_11 bind with the default sampler, INDEX_12
                            // with the repeat sampler.
                            if (u.type == MaterialConfig.INDEX_10) {
                                filterProperties[u.name] =
                                    TextureBinding(tex2d, BitmapTextures.defaultSampler())
                            } else if (u.type == MaterialConfig.INDEX_11) {
                                filterProperties[u.name] =
                                    TextureBinding(tex2d, BitmapTextures.defaultSampler())
                            } else if (u.type == MaterialConfig.INDEX_12) {
                                filterProperties[u.name] =
                                    TextureBinding(tex2d, BitmapTextures.repeatSampler())
                            } else {
                                throw IllegalStateException("unsupport sampeler type:${u.type},${u.name}")
                            }
                        } else {
                            throw IllegalStateException("failed to load bitmap for texture of path:$texPath")
                        }
                    } else {
                        throw IllegalStateException("invalid filter texture path :$texPath")
                    }
                } else {
                    // Other uniforms are parsed from their string value; a null result is logged
                    // and the key is left at its base property value, if any.
                    val obj = u.str2Object()
                    if (obj != null) {
                        filterProperties[u.name] = obj
                    } else {
                        Logger.error(
                            "filter",
                            "effect:${filterNode.filterItem.getShowName("en")} failed to get obj for key,${u.name},filer:${filterNode.filterItem.resId}"
                        )
                    }

                }
            }
        }

        // One texture per neighbouring frame, keyed by the shader parameter name; each must
        // already have its texture input, or this throws.
        val neighborFrames = met.getNeighborFrames(
            filterNode.filterItem.preFrameCount,
            filterNode.filterItem.nextFrameCount,
            filterNode.frameInterval
        )
        for ((k, v) in neighborFrames) {
            val fmb = v.textureInput
                ?: throw IllegalArgumentException("Temporal effect frame is not prepared: $k")
            filterProperties[k] = TextureBinding(
                TextureParam(k, fmb.texture), BitmapTextures.defaultSampler()
            )

        }

        // The mask sampler is always bound, to a dummy texture when absent, with maskEnable
        // telling the shader whether to use it.
        if (filterMask != null) {
            filterProperties["mask"] = TextureBinding(
                filterMask, BitmapTextures.defaultSampler()
            )
            filterProperties["maskEnable"] = 1
        } else {
            filterProperties["mask"] = TextureBinding(
                TextureParam("mask", scene.layerManager.dummyTexture), BitmapTextures.defaultSampler()
            )
            filterProperties["maskEnable"] = 0
        }
        mod.setParameters(filterProperties)
    }

    /**
     * Returns a texture for a filter file, cached under its path with index 0; on a miss, frame 0
     * is decoded at the size fitInside gives for the layer size with frameSizeLimit as both
     * bounds, then flipped, uploaded and stored, and a decode failure throws.
     */
    fun loadTexture(
        fullpath: String,
        scene: FilamentRenderer,
        name: String
    ): TextureParam? {
        val guide = Filament3DManager.StringTT(fullpath, 0)
        val cachedTex = scene.layerManager.getCachedTexture(guide)
        if (cachedTex != null) {
            if (DebugFlags.enabled) {
                Logger.error(
                    MaskEffRenderName.tag, "find cached texture for :" + fullpath
                )
            }
            return TextureParam(name, cachedTex)
        }
        if (DebugFlags.enabled) {
            Logger.error(MaskEffRenderName.tag, "load texture from:" + fullpath)
        }
        val s = BitmapUtils.fitInside(MySize(width, height), MediaFrameCache.frameSizeLimit, MediaFrameCache.frameSizeLimit)
        val m = MediaFrameCache.getInstance().loadFrameLocked(fullpath, 0,
            Dimensions(s.width, s.height))
        if (m == null) {
            throw IllegalStateException("failed to load bitmap for texture of path:$fullpath")
        }
        val cachedTexture = BitmapTextures.createTexture(BitmapTransforms.flipVertical(m), scene.engine)
        scene.layerManager.replaceTexture(guide, cachedTexture)
        return TextureParam(name, cachedTexture)
    }

    /**
     * Must be called once after construction: the chain is rendered and flushed before its output
     * texture is read into color, then every mask id this group took is handed back.
     */
    fun release() {
        val scene = (met.sceneRender as FilamentRenderer)
        group.release()
        group.renderAsync(CancelToken.DEFAULT)
        group.flush()
        color = group.getOutputTexture()
        if (maskId != 0L) {
            scene.layerManager.onFinishUseIdTexture(maskId)
        }
        for (f in filterMaskHint) {
            scene.layerManager.onFinishUseIdTexture(f)
        }
    }

    /**
     * Runs after the field initializers above, so filterMaskHint and inputExpanded are ready when
     * addPasses is called from here.
     */
    init {
        val scene = (met.sceneRender as FilamentRenderer)
        val w = met.width
        val h = met.height

        val colorInput = met.rawTexture
        // Defaults to true when there is no input texture; used only for the debug log.
        val preColorBlit = colorInput?.textureInput?.rawTexture ?: true
        if (DebugFlags.enabled) {
            Logger.error(
                MaskEffRenderName.tag, "name:" + met.name
                        + " mask effect ,input texture is raw:" + preColorBlit
            )
        }
        maskId = 0

        var cachedFilterMask: Texture? = null
        var hasMask = false
        met.mask?.run {
            val maskId = id
            cachedFilterMask = scene.layerManager.getIdTexture(maskId)
            if (DebugFlags.enabled) {
                Logger.error(
                    MaskEffRenderName.tag,
                    "render mask node,cached texture:$cachedFilterMask,id:$maskId"
                )
            }
            // A cached texture is reused only if the mask is unchanged; otherwise the bitmap is
            // rendered and cached, and a failed render leaves hasMask false.
            hasMask = cachedFilterMask != null && !isChanged() || run {
                val now = System.currentTimeMillis()
                val m = renderLayer.createLayerMaskBitmap()
                if (DebugFlags.enabled) {
                    Logger.error(
                        MaskEffRenderName.tag,
                        "render mask bitmap consumed time:${System.currentTimeMillis() - now}"
                    )
                }
                if (m == null)
                    false
                else {
                    val m2 = BitmapTransforms.flipVertical(m)
                    cachedFilterMask =
                        BitmapTextures.createTexture(
                            m2,
                            scene.engine
                        )
                    scene.layerManager.cacheIdTextureMedium(maskId, cachedFilterMask!!, this@LayerFilterGroup)
                    true
                }

            }
            // Set whenever a texture is held, including an older cached one kept when a re-render
            // fails, so release hands that id back.
            if (cachedFilterMask != null)
                this@LayerFilterGroup.maskId = maskId

        }
        // 效果为0，mask为0。只需要矩阵copy到最终的内存texture
        val textureCopy = !hasMask && met.effects.size < 1
        // Both branches build the same pass and differ only in its name, e.g. a layer named title
        // with id 7 gives no_mask_no_effect_only_copy_title_7; a null layer color becomes 0.
        group = if (textureCopy) {
            BlitRenderPass(
                "no_mask_no_effect_only_copy_" + met.name
                        + "_" + met.id, scene.layerManager, met.rawTexture?.textureInput, met.color ?: 0,
                w, h
            )
        } else {
            BlitRenderPass(
                "may_mask_or_effect_" + met.name
                        + "_" + met.id, scene.layerManager, met.rawTexture?.textureInput, met.color ?: 0,
                w, h
            )
        }
        if (hasMask) {
            group.chainPass(
                MaskPassNode(
                    scene.layerManager,
                    cachedFilterMask!!,
                    w,
                    h
                )
            )
        }
        // Every effect must be a FilterNode; any other child throws before any filter pass is
        // added.
        val cacheFilter = ArrayList<FilterNode>()
        met.effects.forEach { child ->
            if (child is FilterNode)
                cacheFilter.add(child)
            else
                throw IllegalStateException("unknown child:${child.javaClass.name}")
        }
        // Each filter's passes are appended in effect order after any mask pass, all starting from
        // pass 0 and none marked as layer output.
        if (cacheFilter.size > 0) {
            var i = 0
            for (it in cacheFilter) {
                if (i == 0) {
                    addPasses(false, it, scene, 0, group)
                } else
                    addPasses(false, it, scene, 0, group)
                i++
            }
        }
    }
}
