/*
 * Keeps a face's PBR, clear-coat, texture and selection settings as parameters, and builds a
 * Filament MaterialInstance from them when the scene graph completes the node. Setters edit the
 * backing arrays and fields, re-send the whole array as a parameter, set state bits, and call
 * notifyChanged when the render queue may change. completeWait calls updateMaterial, which reuses
 * the instance cached under id and material type or creates one. It then pushes parameters,
 * double-sidedness, polygon offset and texture bindings. If that fails and an alternative name is
 * known, it switches material type and retries once, and getSnapshot turns the same state into a
 * value signature.
 */
package app.render

import com.airbnb.lottie.persist.MaterialObject
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import app.animation.timeline.TextureOrColor
import app.graph.MaterialNode
import app.graph.NodeStates
import app.graph.SceneNode
import app.graph.SizedNode
import app.render2.BitmapTextures
import app.render2.RenderConfig
import app.util2.AppLogger
import app.util2.GlobalFlags
import app.callback.ActionCallback
import com.google.android.filament.Colors
import com.google.android.filament.MaterialInstance

/**
 * Material node that mirrors its PBR, clear-coat, texture and selection state into uniform
 * parameters and pushes them onto a MaterialInstance cached per id and material type.
 */
open class PbrMaterial(name: String, materialType: String) : MaterialNode(SceneNode.nextId(), name,materialType){
    /**
     * Backs the material property and, together with id, is the key for cached instances. A
     * changed value sets MATERIAL_BIT; an equal value is ignored.
     */
    private var materialType:String = materialType
    open fun setMaterialType(value: String) {
        if(materialType != value) {
            materialType = value
            setState(NodeStates.MATERIAL_BIT)
        }
    }
    override var material: String
        get() = materialType
        set(value) { setMaterialType(value) }

    /**
     * Integer flags sent as "flags": index 0 is 1 when a base texture is set, index 1 is 1 while
     * selected, and index 2 is 1 when a mask texture is set.
     */
    private val flags = intArrayOf(0, 0, 0, 0)
    private var selected = false
    private var texture: SizedNode? = null
    private var baseColor = 0
    var colorSelected = false
    private var forceAlpha = false
    private var decodingAlpha = false
    private var isVisible = true //是否可见
    fun isVisible(): Boolean = isVisible
    private var useTwoSideRender = false //default is single side render

    /**
     * True until the first setFaceMaterialType call, which then notifies the listener even if
     * transparency did not change.
     */
    var needsPrepare:Boolean =  true
    private var textureMask: SizedNode? = null
    private var polygonOffsetEnabled = false
    /**
     * Sent as "armr" in the order alpha, roughness, metallic, reflectance; alpha at index 0 also
     * drives isTransparent.
     */
    private val pbrParams = floatArrayOf(1.0f, 1f, 0f, 0.65f) //pbr
    /**
     * Sent as "ccra"; index 0 is clear coat and index 1 is its roughness.
     */
    private val clearCoatParams = floatArrayOf(0f, 1f, 0f)//clearcoat
    /**
     * The full image in the flipped convention of MaterialConstants.computeTextureRegion, where
     * top is 1 and bottom is 0.
     */
    private var textureRegion = RectF(0f, 1f, 1f, 0f)
    var changeListener: ActionCallback<PbrMaterial>? = null
    /**
     * Setting nameProvider or errorHandler switches completeWait into its recovery path;
     * fallbackName holds the last material type that built without throwing.
     */
    private var nameProvider: (()-> String)? = null
    private var errorHandler: ((Throwable)-> Unit)? = null
    private var fallbackName:String? = null
    /**
     * Holds one of the MaterialConstants mode codes; it is only stored, read back by
     * getRenderPriority and the snapshot, and a change notifies the listener.
     */
    private var renderPriority = MaterialConstants.modeAuto
    /**
     * Registers the initial flags and PBR arrays, so a newly created instance receives them
     * through applyUniforms even if no setter ever runs.
     */
    init {
        setIntArrayParameter("flags", flags)
        setParameter("armr", pbrParams)
        setParameter("ccra", clearCoatParams)
    }

    fun setPolygonOffsetEnabled(enabled:Boolean) {
        polygonOffsetEnabled = enabled
    }
    fun setNameProvider( np: (()-> String)?) {
        nameProvider = np
    }

    override fun completeWait(roundId: Long): Boolean {
        // The instance is built only after the base class accepts this round; without either
        // handler, any failure propagates unchanged.
        if( !super.completeWait(roundId)) return false
        if(nameProvider == null && errorHandler == null) {
            updateMaterial()
            fallbackName = material
        }else {
            try {
                updateMaterial()
                fallbackName = material
            }catch (e:Throwable) {
                val curCategory = material
                // A remembered fallback is used only if it differs from the type that just failed,
                // so the failing type itself is not retried.
                var useFallbackName = fallbackName?.let {
                    if(it == curCategory) null else it
                }

                // Otherwise nameProvider is asked for a name, and a name equal to the failing type
                // is again rejected.
                val fb = useFallbackName?: nameProvider?.let {
                    val newName = it()
                    if(newName != null && newName != curCategory) newName else null
                }

                // With no usable alternative, the handler sees the error first and then the error
                // is rethrown to the caller.
                if(fb == null) {
                    //just throw
                    if(errorHandler != null) {
                        errorHandler!!(e)
                    }
                    throw e
                }else {
                    // Retries once with the alternative type. The handler gets the original error
                    // whether the retry succeeds or throws, and a throwing retry propagates its
                    // own exception and leaves fallbackName unchanged.
                    try {
                        setMaterialType(fb)
                        updateMaterial()
                        fallbackName = fb
                    }finally {
                        if(errorHandler != null) {
                            errorHandler!!(e)
                        }
                    }
                }
            }
        }
        return true
    }

    fun setErrorHandler( en: ((Throwable)->Unit)?) {
        errorHandler = en
    }


    /**
     * Adjusts forceAlpha for a decoding texture and drops the cached instance if double-sidedness
     * changed. It then either fills a new instance or sends only the changed parameters to a
     * cached one, and finally applies render state and textures.
     */
    open fun updateMaterial() {
        //while the texture is still decoding, force the transparent queue
        if(decodingAlpha || !isTransparent()) {
            if(texture is PartTexture && faceMaterialType == 0) {
                //texture is decoding
                decodingAlpha = (texture as PartTexture).isDirty
                setForceAlpha(decodingAlpha)
            }
        }
        // Removing the cached instance makes getOrCreateInstance create a fresh one below.
        if(hasStateBit(NodeStates.TWO_SIDE_RENDER_BIT)) {
            if (GlobalFlags.enabled) {
                AppLogger.error(MaterialConstants.materialTag,"TwoSideRenderChanged is changed, so create new inst")
            }
            renderScene.removeMaterialInstance(id, material)
        }
        val pair = getOrCreateInstance()
        val minst = pair.first
        // A new instance already received every parameter through applyUniforms, so only a cached
        // one needs the changed set.
        if(!pair.second) {
            //if it's not brand new instance, apply changed parameters
            for (param in getChangedParameters()) {
                MaterialParams.applyParameter(minst, param.name, param.value)
            }
        }
        applyInstanceState(minst)
    }

    /**
     * Binds every sampler parameter on each call. When the base texture, mask or an extra texture
     * is absent, its slot gets the scene's dummy texture with the default sampler, so this method
     * leaves no sampler unbound. The base texture is also replaced by the dummy while useFallback
     * is true.
     */
    open fun applyParameters(minst: MaterialInstance) {
        //set texture for material
        texture?.takeUnless { useFallback }?.let {texture->
            val txt = (texture as PartTexture).textureInput!!
            // Texture nodes must be PartTextures whose textureInput is already set; otherwise the
            // cast or the !! throws.
            minst.setParameter(
                "texture",
                txt.texture,
                txt.sampler
            )
            BitmapTextures.applyFloatMatrix(minst, "uvmatrix", txt.transform)
            // These local flags, separate from the field flags, feed texture_useflags; index 1 is
            // 1 when the input needs gamma-to-linear conversion and the rest stay 0.
            val flags = intArrayOf(0, 0, 0, 0)
            flags[0] = 0
            if(txt.isNeedGamma2Linear) {
                flags[1] = 1
            }

            minst.setParameter(
                "texture_useflags",
                flags[0],
                flags[1],
                flags[2],
                flags[3]
            )
            if(GlobalFlags.enabled) {
                AppLogger.error(MaterialConstants.materialTag,"texture_useflags:" + flags.joinToString())
            }
        }?:kotlin.run {
            minst.setParameter("texture", renderScene.dummyTexture,
                BitmapTextures.defaultSampler()
            )
        }
        textureMask?.let {mask->
            val txt = (mask as PartTexture).textureInput!!
            // The mask is bound with the default sampler rather than its own.
            minst.setParameter(
                "textureMask",
                txt.texture,
                BitmapTextures.defaultSampler()
            )
        }?:kotlin.run {
            minst.setParameter("textureMask", renderScene.dummyTexture,
                BitmapTextures.defaultSampler()
            )
        }
        //setup textures
        for ((name, tex) in textures) {
            // A null entry in textures still gets the dummy texture, so its parameter stays bound.
            if(tex == null) {
                minst.setParameter(name, renderScene.dummyTexture,
                    BitmapTextures.defaultSampler()
                )
                continue
            }
            // Any other node type is rejected, with its parameter name and class in the message.
            if(tex !is PartTexture) {
                throw IllegalStateException("invalid texture node:" + name + "," + tex::class.java.name)
            }
            val txt = tex.textureInput!!
            minst.setParameter(
                name,
                txt.texture,
                txt.sampler
            )
        }
    }


    /**
     * Pushes every recorded parameter, not only the changed ones; it is used for new instances and
     * by applyToInstance.
     */
    fun applyUniforms(inst: MaterialInstance) {
        getParameters().forEach {
            MaterialParams.applyParameter(inst, it.name, it.value)
        }
    }

    /**
     * Moves the dependency from the old texture node to the new one and updates flag 0. It also
     * re-sends texture_region, so the shader receives the current region together with the new
     * texture.
     */
    fun setTexture(paramTex: SizedNode?) {
        if(texture != paramTex) {
            setState(NodeStates.TEXTURE_BIT)
            texture?.let {
                removeDependency(it)
            }
            texture = paramTex
            texture?.let {
                addDependency(it)
            }
            if(texture != null) {
                flags[0] = 1
            }else {
                flags[0] = 0
            }
            setIntArrayParameter("flags", flags)
            setParameter("texture_region",
                floatArrayOf(textureRegion.left ,textureRegion.top,
                textureRegion.right, textureRegion.bottom))
        }
    }
    fun getTexture(): SizedNode? = texture
    fun getAlpha():Float = pbrParams[0]

    /**
     * Notifies only when the transparency test flips. For example, 1.0 to 0.5 crosses the cutoff
     * and notifies, while 0.5 to 0.3 does not; the armr array is re-sent either way.
     */
    fun setAlpha(alp: Float) {
        if(pbrParams[0] != alp) {
            val oldAlpha = isTransparent()
            pbrParams[0] = alp
            if(isTransparent() != oldAlpha) {
                //alpha是否到达阈值，影响透明队列
                notifyChanged()
            }
            if(GlobalFlags.enabled) {
                AppLogger.error(MaterialConstants.materialTag,"alpha changed:" + getAlpha() + ",name:" + name)
            }
            setParameter("armr", pbrParams)
        }
    }

    fun getRoughness():Float = pbrParams[1]
    fun setRoughness(roughness:Float) {
        if(pbrParams[1] != roughness) {
            pbrParams[1] = roughness
            if(GlobalFlags.enabled) {
                AppLogger.error(MaterialConstants.materialTag,"roughness changed:" + getRoughness())
            }
            setParameter("armr", pbrParams)
        }
    }
    fun getMetallic():Float = pbrParams[2]
    fun setMetallic(metallic:Float) {
        if(pbrParams[2] != metallic) {
            pbrParams[2] = metallic
            if(GlobalFlags.enabled) {
                AppLogger.error(MaterialConstants.materialTag,"metallic changed:" + getMetallic())
            }
            setParameter("armr", pbrParams)
        }
    }

    fun getReflectance():Float = pbrParams[3]
    fun setReflectance(reflectance:Float) {
        if(pbrParams[3] != reflectance) {
            pbrParams[3] = reflectance
            if(GlobalFlags.enabled) {
                AppLogger.error(MaterialConstants.materialTag,"refelct changed:" + getReflectance())
            }
            setParameter("armr", pbrParams)
        }
    }

    fun getClearCoat():Float = clearCoatParams[0]
    /**
     * The clear-coat setters follow the alpha pattern: they skip equal values, edit the array and
     * re-send the whole ccra array.
     */
    fun setClearCoat(coat:Float) {
        if(clearCoatParams[0] != coat) {
            clearCoatParams[0] = coat
            if(GlobalFlags.enabled) {
                AppLogger.error(MaterialConstants.materialTag,"clearCoat changed:" + getClearCoat())
            }
            setParameter("ccra", clearCoatParams)
        }
    }
    fun getClearcoatRoughness():Float = clearCoatParams[1]
    fun setClearcoatRoughness(ccr:Float) {
        if(clearCoatParams[1] != ccr) {
            clearCoatParams[1] = ccr
            if(GlobalFlags.enabled) {
                AppLogger.error(MaterialConstants.materialTag,"clearcoatRoughness changed:" + getClearcoatRoughness())
            }
            setParameter("ccra", clearCoatParams)
        }
    }

    fun resetTextureRegion() {
        setTextureRegion(RectF(0f,1f, 1f,0f))
    }
    /**
     * Stores the colour and sends it as linear RGBA: each channel is divided by 255 (so 255
     * becomes 1.0), then Filament converts sRGB to linear. There is no equality check, so every
     * call re-sends.
     */
    fun setBaseColor(color:Int) {
        baseColor = color
        var r: Float = Color.red(color) / 255.0f
        var g: Float = Color.green(color) / 255.0f
        var b: Float = Color.blue(color) / 255.0f
        var a: Float = Color.alpha(color) / 255.0f

        val linearColor = Colors.toLinear(Colors.RgbaType.SRGB, floatArrayOf(r, g, b, a))
        setParameter("baseColor", linearColor)
    }

    fun setWorldDim(value: PointF) {
        setParameter("worldDim", floatArrayOf(value.x, value.y))
    }

    /**
     * Requires exactly one of color and texture. A colour also clears the texture, and having both
     * or neither throws.
     */
    fun setTextureOrColor(tr: TextureOrColor) {
        if(tr.color != null) {
            if(tr.texture != null) {
                throw IllegalStateException("texture must == null for textorcolor")
            }
            setBaseColor(tr.color)
            setTexture(null)
        }else if(tr.texture != null) {
            setTexture(tr.texture)
        }else {
            throw IllegalStateException("texture must not null")
        }
    }

    /**
     * RectF equality compares the four edges, so an equal region sends nothing.
     */
    fun setTextureRegion(value: RectF) {
        if(textureRegion !=  value) {
            textureRegion = value
            setParameter("texture_region",
                floatArrayOf(value.left ,value.top,
                    value.right, value.bottom))
        }
    }
    fun getTextureRegion(): RectF = textureRegion

    /**
     * Set by updateMaterial while a texture decodes; it takes precedence over every other input of
     * isTransparent.
     */
    fun setForceAlpha(blend:Boolean) {
        if(forceAlpha != blend) {
            forceAlpha = blend
            notifyChanged() //调整渲染队列
        }
    }

    fun isUseTwoSideRender():Boolean {
        return useTwoSideRender
    }
    /**
     * Sets TWO_SIDE_RENDER_BIT, which makes the next updateMaterial discard the cached instance
     * before setDoubleSided is applied.
     */
    fun setUseTwoSideRender(twoSide:Boolean) {
        if(this.useTwoSideRender != twoSide) {
            this.useTwoSideRender = twoSide
            if(GlobalFlags.enabled) {
                AppLogger.error(MaterialConstants.materialTag,"useTwoSideRender changed:" + this.useTwoSideRender)
            }
            setState(NodeStates.TWO_SIDE_RENDER_BIT)
        }
    }

    /**
     * Checks in priority order: forceAlpha, then selection, then a forced face mode, then alpha.
     * For example, auto mode with alpha 0.99 is transparent because 0.99 is below the cutoff,
     * while alpha 1.0 is not.
     */
    fun isTransparent(): Boolean {
        return if (forceAlpha) {
            true
        } else if (selected) {
            true
        } else {
            if(faceMaterialType != MaterialConstants.modeAuto) {
                faceMaterialType == MaterialConstants.modeTransparent
            }else {
                getAlpha() < MaterialConstants.alphaThreshold
            }
        }
    }

    /**
     * Changed only through setFaceMaterialType; mode 0 also lets updateMaterial track texture
     * decoding.
     */
    var faceMaterialType:Int = MaterialConstants.modeAuto
        private set

    /** The face's texture mode (MaterialObject.kTextureMode_* bits); 0: the face shows no layer texture. */
    var textureMode: Short = MaterialObject.kTextureMode_FrontFace
    /** A face with no layer texture draws its base colour: the texture is not bound. */
    private var useFallback = false
    /**
     * Sets PARAMETER_BIT; while the value is true, applyParameters binds the dummy texture instead
     * of the base texture.
     */
    fun setUseFallback(value: Boolean) {
        if (useFallback != value) {
            useFallback = value
            setState(NodeStates.PARAMETER_BIT)
        }
    }

    //0按alpha自动判断，1强制不透明，2强制透明
    fun setFaceMaterialType(blendMode: Int){
        // Transparency is sampled before the change, so the listener is notified only when it
        // flips, or on the first call while needsPrepare is true. For example, switching from auto
        // to opaque on a material with alpha 0.5 flips it and notifies.
        val oldAlpha = isTransparent()
        if(blendMode != faceMaterialType) {
            this.faceMaterialType = blendMode
            if(GlobalFlags.enabled) {
                AppLogger.error(MaterialConstants.materialTag,"face materialtype:" + blendMode  + " is changed,cur alpha:" + isTransparent())
            }
            setState(NodeStates.PARAMETER_BIT)
        }
        if(!needsPrepare && oldAlpha == isTransparent()) {
            //DONOT NEED UPDATE
            return
        }
        needsPrepare = false
        notifyChanged()
    }

    /**
     * Marks the colour as explicit so setSelected will not overwrite it; channels are converted to
     * linear as in setBaseColor.
     */
    fun setSelectColor(color: Int) {
        val r: Float = Color.red(color) / 255.0f
        val g: Float = Color.green(color) / 255.0f
        val b: Float = Color.blue(color) / 255.0f
        val a: Float = Color.alpha(color) / 255.0f
        colorSelected = true
        val linearColor =
            Colors.toLinear(Colors.RgbaType.SRGB, r, g, b, a)
        setParameter("selectColor", linearColor)
    }
    /**
     * Updates flag 1 and, if no colour was set before, applies a translucent green default from
     * Color.argb(80, 0, 255, 0). Selection also makes isTransparent true, hence the notification.
     */
    fun setSelected(selected: Boolean) {
        if(this.selected != selected) {
            this.selected = selected
            flags[1] = if(selected) 1 else 0
            setIntArrayParameter("flags", flags)
            if(GlobalFlags.enabled) {
                AppLogger.error(MaterialConstants.materialTag,"face:" + name + " is selected:" + selected)
            }
            if (!colorSelected) {
                setSelectColor(Color.argb(80, 0, 255, 0))
            }
            notifyChanged()
        }
    }

    // 设置是否可见
    fun setVisible(visible: Boolean) {
        // Sets MATERIAL_BIT and notifies the listener; the field is read only through isVisible.
        if (isVisible != visible) {
            isVisible = visible
            setState(NodeStates.MATERIAL_BIT)
            notifyChanged()
        }
    }

    fun getRenderPriority():Int {
        return renderPriority
    }

    fun setRenderPriority(priority:Int) {
        if(priority != renderPriority) {
            renderPriority = priority
            notifyChanged()
        }
    }

    /**
     * Uses the same dependency swap as setTexture, and drives flag 2.
     */
    fun setTextureMask(maskTexture: SizedNode?) {
        if(this.textureMask != maskTexture){
            val old = this.textureMask
            old?.let {
                removeDependency(it)
            }
            this.textureMask = maskTexture
            if(textureMask != null) {
                flags[2] = 1
            }else {
                flags[2] = 0
            }
            setIntArrayParameter("flags", flags)
            textureMask?.let {
                addDependency(it)
            }

        }
    }

    /**
     * Returns the instance and whether it was created now; a newly created one is filled with all
     * parameters before it is returned.
     */
    internal fun getOrCreateInstance(): Pair<MaterialInstance, Boolean> {
        val cached = renderScene.getCachedMaterialInstance(id, material)
        val created = cached == null
        return (cached ?: renderScene.createMaterialInstance(id, material).also { minst ->
            applyUniforms(minst)
        }) to created
    }

    /**
     * Builds or reuses an instance under another name and cache id, and applies full parameters
     * and state whether or not it was cached.
     */
    internal fun createInstanceFor(materialName: String, cacheId: Long): MaterialInstance {
        val instance = renderScene.getCachedMaterialInstance(cacheId, materialName)
            ?: renderScene.createMaterialInstance(cacheId, materialName)
        applyToInstance(instance)
        return instance
    }

    internal fun applyToInstance(inst: MaterialInstance) {
        applyUniforms(inst)
        applyInstanceState(inst)
    }

    /**
     * Polygon offset is applied only when enabled, with RenderConfig.blendWeight as its constant
     * term; double-sidedness is set every time.
     */
    private fun applyInstanceState(minst: MaterialInstance) {
        if (polygonOffsetEnabled) {
            minst.setPolygonOffset(0f, RenderConfig.blendWeight)
        }
        minst.setDoubleSided(useTwoSideRender)
        applyParameters(minst)
    }

    /**
     * Parameters are sorted by name and arrays are converted to lists, and extra textures come
     * from a sorted map. As a result, two snapshots of equal state hold equal values regardless of
     * insertion order or array identity.
     */
    internal fun getSnapshot(): MaterialSignature {
        return MaterialSignature(
            parameters = getParameters()
                .sortedBy { it.name }
                .map { it.name to toPlainValue(it.value) },
            materialType = faceMaterialType,
            forceTransparent = forceAlpha,
            useTwoSideRender = useTwoSideRender,
            transparencyMode = renderPriority,
            isExtrudeSideFace = polygonOffsetEnabled,
            baseTexture = snapshotTexture(texture),
            maskTexture = snapshotTexture(textureMask),
            extraTextures = textures.toSortedMap().mapValues { snapshotTexture(it.value) }.toList()
        )
    }

    /**
     * Returns null for nodes that are not PartTextures or that have no textureInput.
     */
    private fun snapshotTexture(node: SizedNode?): PureTextureInputSignature? {
        val textureInput = (node as? PartTexture)?.textureInput ?: return null
        return PureTextureInputSignature(
            texture = textureInput.texture,
            sampler = textureInput.sampler,
            transform = textureInput.transform.toList(),
            rawTexture = textureInput.isRawTexture,
            needGammaToLinear = textureInput.isNeedGamma2Linear
        )
    }

    /**
     * Recurses into object arrays and keeps null elements as null; other values pass through
     * unchanged.
     */
    private fun toPlainValue(value: Any): Any? {
        return when (value) {
            is FloatArray -> value.toList()
            is IntArray -> value.toList()
            is DoubleArray -> value.toList()
            is LongArray -> value.toList()
            is BooleanArray -> value.toList()
            is Array<*> -> value.map { it?.let(::toPlainValue) }
            else -> value
        }
    }

    /**
     * Calls the listener synchronously on the caller's thread; with no listener it does nothing.
     */
    open fun notifyChanged() {
        changeListener?.let {
            it.doAction(this)
        }
    }
}
