/*
 * Draws one material-shaded quad into this layer's own color texture, which getOutputTexture
 * exposes. The material instance is created at construction; callers then register inputs,
 * parameters and an optional initializer callback. The first release() call, made directly or
 * through renderSync, configures the view and camera, builds the quad and pushes every stored
 * value into the material once. The render methods then lease a renderer for renderTarget2 and
 * draw the view. clearBuffers tears the quad, material and owned input textures down only once.
 */
package app.render2

import android.graphics.Matrix
import android.graphics.RectF
import animation.keyframe.SceneManager
import animation.keyframe.WorldCoordinates
import app.animation.timeline.ViewportMapper
import app.callback.ActionCallback
import app.data.ColorRgb
import app.data.ColorRgba
import app.data.Float3
import app.data.Float42
import app.data.Int3
import app.data.Int4
import app.data.Matrix3
import app.data.Matrix42
import app.data.TextureBinding
import app.graph.createIdentityMatrix
import app.util2.CancelToken
import com.google.android.filament.Camera
import com.google.android.filament.Colors
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderTarget
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.View
import com.google.android.filament.Viewport
import kotlin.math.abs

 /**
  * The layer manager argument is cast to Filament3DManager, so any other SceneManager fails at
  * construction.
  */
 open class MaterialLayer(val fullpath:String, layer3DManage: SceneManager, width:Int, height:Int, name:String)
     :RenderTargetLayer(layer3DManage as Filament3DManager,name,true,false, width,height, true,false) {
     /**
      * When set, its matrix moves the four quad corners after computeRect; a null matrix leaves
      * them unchanged.
      */
     var matrixProvider:MatrixProvider?=null
     /**
      * Replaces the default centered rectangle from computeRect when set.
      */
     var rectProvider:RectFProvider?=null
     /**
      * Runs once during the first release(), after inputs are bound and before parameters, so a
      * parameter with the same name overrides what it sets.
      */
     private var materialInitializer :ActionCallback<MaterialInstance>?=null
     fun setMaterialInitializer(initializer: ActionCallback<MaterialInstance>) {
         materialInitializer = initializer
     }
     /**
      * Assigned only in configureView, so it stays uninitialized until the first release().
      */
     lateinit var camera:Camera
     /**
      * Flips to true on the first release() call and guards the one-time setup there; both render
      * methods throw while it is false.
      */
     var initialized=false


    /**
     * Null until createRenderable runs and again after destroyRenderable.
     */
    var renderable: Filament3DManager.BlitEntity? =null
    /**
     * Sized from the constructor width and height; it supplies the camera, the renderer lease and
     * the quad's world size.
     */
    val renderTarget2: WorldCoordinates = ViewportMapper(width,height)

    /**
     * Values are only pushed to the material during the first release(), so later changes have no
     * effect on an initialized layer.
     */
    val parameters=HashMap<String,Any>()
    /**
     * Bound under names built by addInput; entries with needDestroy set have their textures
     * released in clearBuffers.
     */
    val inputs=ArrayList<TextureParam>()

 /**
  * Built in the base initializer through an open method, so a subclass override runs before that
  * subclass's own properties are initialized.
  */
 val materialInstance:MaterialInstance = createMaterialInstance()
   open fun createMaterialInstance():MaterialInstance{
        // Throws IllegalStateException when the layer cannot load the material at fullpath.
        val m = getLayer().materials.loadMaterial(fullpath)?: throw IllegalStateException("failed to load material :$fullpath")
        return m.createInstance()
    }
/**
 * Returns early when no quad exists. Otherwise it removes the entity from the scene, destroys the
 * shared material instance and hands the entity back to the layer.
 */
fun destroyRenderable(){
        val entity=renderable?:return
        getScene().removeEntity(entity.entity)
        getEngine().destroyMaterialInstance(materialInstance)
        getLayer().recycleBlitEntity(entity)
         renderable=null
}

    /**
     * By default this is the color texture attached as the render target in configureView.
     */
    open fun getOutputTexture():Texture{
        return getColorTexture()
    }
    open fun computeRect(world_w:Float,world_h:Float):RectF{
        // The default has y pointing up, centered on the origin. For world 4 by 2 it yields left
        // -2, top 1, right 2, bottom -1.
        return rectProvider?.computeRect(world_w,world_h)?:RectF(-world_w/2, world_h/2, world_w/2, -world_h/2)
    }
    open fun getUnitRect():RectF{
        // Texture coordinates with v = 1 at the top edge and v = 0 at the bottom.
        return RectF(0f,1f,1f,0f)
    }
    fun computeMatrix(world_w:Float,world_h:Float):Matrix?{
        return matrixProvider?.computeMatrix(world_w,world_h)
    }
    open fun getHeight5():Float{
        // Read as the world height by createRenderable.
        return  renderTarget2.getTop()
    }
    open fun getWidth5():Float{
        // Read as the world width by createRenderable.
        return renderTarget2.getLeft()
    }
    /**
     * Builds the quad from computeRect's corners, optionally moved by computeMatrix, and pairs
     * each corner with the matching corner of getUnitRect.
     */
    fun createRenderable() {
        val w=getWidth5()
        val h=getHeight5()

        val unitRect=getUnitRect()

        val rect=computeRect(w,h)

        // Corner arrays: pos3 is top-left, pos2 bottom-left, pos0 bottom-right and pos1 top-right.
        val pos3=FloatArray(2)
        pos3[0]= rect.left
        pos3[1]= rect.top
        val pos2=FloatArray(2)
        pos2[0]= rect.left
        pos2[1]= rect.bottom
        val pos0=FloatArray(2)
        pos0[0]= rect.right
        pos0[1]= rect.bottom
        val pos1=FloatArray(2)
        pos1[0]= rect.right
        pos1[1]= rect.top

        // mapPoints rewrites each two-element array in place with the mapped point.
        computeMatrix(w,h)?.apply {
            mapPoints(pos3)
            mapPoints(pos2)
            mapPoints(pos0)
            mapPoints(pos1)
        }

        val vertex0= Vertex2D(pos0[0],pos0[1], unitRect.right,unitRect.bottom)
        val vertex1= Vertex2D(pos1[0],pos1[1], unitRect.right,unitRect.top)
        val vertex2= Vertex2D(pos2[0],pos2[1], unitRect.left,unitRect.bottom)
        val vertex3= Vertex2D(pos3[0],pos3[1], unitRect.left,unitRect.top)

        // Corners are passed top-left, bottom-left, bottom-right, top-right.
        renderable=getLayer().obtainBlitEntity(vertex3, vertex2, vertex0, vertex1)


        val renderableManager=getLayer().engine.renderableManager
        val transform= createIdentityMatrix()
        // An identity transform keeps the quad exactly at the computed world coordinates.
        getEngine().transformManager.setTransform(getEngine().transformManager.getInstance(renderable!!.entity),transform)

        // The material goes on primitive 0, the quad's only primitive here.
        renderableManager.setMaterialInstanceAt(renderableManager.getInstance(renderable!!.entity),0,materialInstance )
        getScene().addEntity(renderable!!.entity)
    }

    /**
     * Points the view at this layer's scene and a default camera for renderTarget2, and sends
     * output to a color-only render target covering the full width and height.
     */
    fun configureView(){


        camera=getLayer().getDefaultCamera(renderTarget2)
        val view = getView()
        view.setCamera(camera)
        view.scene=getScene()
        // Dithering, anti-aliasing and post-processing are all switched off.
        view.setDithering(View.Dithering.NONE)

        view.antiAliasing=View.AntiAliasing.NONE
        view.setPostProcessingEnabled(false)

        // The target has only a color attachment, getColorTexture, and no depth attachment.
        super.setRenderTarget2(RenderTarget.Builder()

            .texture(RenderTarget.AttachmentPoint.COLOR, getColorTexture())
            .build(getEngine()))


        view.setRenderTarget( getRenderTarget())
        view.setViewport(Viewport(0,0,getWidth(),getHeight()))
        view.blendMode=View.BlendMode.TRANSLUCENT
        // The options object is changed and then assigned back, because assignment is what applies
        // it to the view.
        view.renderQuality= view.renderQuality.apply {
            this.hdrColorBuffer=View.QualityLevel.HIGH
        }
        view.bloomOptions=view.bloomOptions.apply {
            this.enabled=false
        }
    }

    /**
     * needDestroy tells clearBuffers whether this layer owns the texture and must release it.
     */
    class TextureParam(val name:String,val needDestroy:Boolean,val texture: Texture,val sampler: TextureSampler)

     fun putTexture(name:String,colorTexture: Texture){
        /**
         * The texture is marked as not owned and gets the default sampler.
         */
        parameters.put(name, TextureParam(name,false,colorTexture, BitmapTextures.defaultSampler()))
    }
    fun putParameter(name: String,obj:Any){
        parameters.put(name,obj)
    }
    fun setParameters(paras: Map<String, Any>){
        parameters.clear()
        // Replaces every stored parameter rather than merging.
        parameters.putAll(paras)
    }

    open fun renderAsync(cancelToken: CancelToken):Boolean{
        if(!initialized){
            throw IllegalStateException("should be initialized first")
        }
        // The lease is closed by use even when rendering throws.
        getLayer().createLease(renderTarget2).use {
                (it as FilamentRenderer).renderer.renderStandaloneView(getView())
        }

        // Returns true whenever rendering does not throw.
        return true
    }

    fun renderSync(){


        // release() runs first so the initial call performs the one-time setup before the check
        // below.
        release()
        if(!initialized){
            throw IllegalStateException("should be initialized first")
        }
        getLayer().createLease(renderTarget2).use {
           (it as FilamentRenderer).renderView(getView())

        }
       // The children are cleared after the view is queued on the renderer.
       clearChildren()
    }

    open fun addInput(texture: Texture, frameIndex:Int, needdestroy:Boolean, sampler: TextureSampler) {
        // Non-negative indices give "inputN" and negative ones "input_N". For example, 2 gives
        // "input2" and -1 gives "input_1".
        if(frameIndex>=0) {
            inputs.add(TextureParam("input$frameIndex",needdestroy, texture,sampler))
        }else{
            inputs.add(TextureParam(""+"input_${abs(frameIndex)}",needdestroy, texture,sampler))
        }
    }


    override fun release() {
        // Base release runs on every call; everything after it runs only once.
        super.release()
        if(!initialized) {
            initialized=true
            configureView()
            createRenderable()
            if (inputs.size>0) {
                inputs.forEach {
                    materialInstance.setParameter(it.name, it.texture, it.sampler)
                }
            }

            materialInitializer?.doAction(materialInstance)

            // Dispatch each stored parameter to the matching MaterialInstance setter by its runtime type
            parameters.forEach { (name, value) ->
                when(value){
                    is Int -> {
                        // Longs are truncated with toInt and Doubles narrowed to Float, because
                        // only int and float setters are used here.
                        materialInstance.setParameter(name, value)
                    }
                    is TextureParam -> {
                        // The TextureParam's own name is used; putTexture stores it under the same
                        // key.
                        materialInstance.setParameter(value.name, value.texture, value.sampler)
                    }
                    is Texture -> {
                        materialInstance.setParameter(name, value, BitmapTextures.defaultSampler())
                    }
                    is Long -> {
                        materialInstance.setParameter(name, value.toInt())
                    }

                    is Float -> {
                        materialInstance.setParameter(name, value)
                    }

                    is Boolean -> {
                        materialInstance.setParameter(name, value)
                    }
                    is Double ->{
                        materialInstance.setParameter(name, value.toFloat())
                    }
                    is Float3-> {
                        materialInstance.setParameter(name, value.values[0], value.values[1], value.values[2])
                    }
                    is  Float42->{
                        materialInstance.setParameter(name, value.values()[0], value.values()[1], value.values()[2],value.values()[3])
                    }
                    is Matrix3-> {
                        materialInstance.setParameter(name, MaterialInstance.FloatElement.MAT3, value.values, 0, 1)
                    }
                    is Matrix42->{
                        materialInstance.setParameter(name, MaterialInstance.FloatElement.MAT4, value.values(), 0, 1)
                    }
                    is Int4->{
                        materialInstance.setParameter(name, value.values[0], value.values[1], value.values[2],value.values[3])
                    }
                    is Int3->{
                        materialInstance.setParameter(name,value.values[0], value.values[1], value.values[2])
                    }
                    is  ColorRgba->{
                        materialInstance.setParameter(name,Colors.RgbaType.SRGB,value.values[0], value.values[1], value.values[2],value.values[3])
                    }
                    is  ColorRgb->{
                        materialInstance.setParameter(name,Colors.RgbType.SRGB,value.values[0], value.values[1], value.values[2])
                    }
                    is IntArray->{
                        // Int arrays of length 1 to 4 map to scalar to vec4 setters; any other
                        // length throws NotImplementedError.
                        if(value.size==1){
                            materialInstance.setParameter(name, value[0])
                        }else if(value.size==2){
                            materialInstance.setParameter(name, value[0], value[1])
                        }else if(value.size==3){
                            materialInstance.setParameter(name, value[0], value[1], value[2])
                        }else if(value.size==4){
                            materialInstance.setParameter(name, value[0], value[1], value[2] ,value[3])
                        }else{
                            throw NotImplementedError("not implement key :$name,value:$value,type:${value::class.java.name},size:${value.size}")
                        }

                    }
                    is FloatArray->{
                        // Float arrays of length 1 to 4 map to scalar to vec4. Length 9 is one
                        // MAT3 and 16 is one MAT4; for example, FloatArray(16) sets a single 4x4
                        // matrix. Other lengths throw.
                        if(value.size==1){
                            materialInstance.setParameter(name, value[0])
                        }else if(value.size==2){
                            materialInstance.setParameter(name, value[0], value[1])
                        }else if(value.size==3){
                            materialInstance.setParameter(name, value[0], value[1], value[2])
                        }
                        else if(value.size==4){
                            materialInstance.setParameter(name, value[0], value[1], value[2],value[3])
                        }
                        else if(value.size==9){
                            materialInstance.setParameter(name, MaterialInstance.FloatElement.MAT3, value, 0, 1)
                        }
                        else if(value.size==16){
                            materialInstance.setParameter(name, MaterialInstance.FloatElement.MAT4, value, 0, 1)
                        }
                        else{
                            throw NotImplementedError("not implement key :$name,value:$value,type:${value::class.java.name},size:${value.size}")
                        }
                    }
                    else -> {
                        if(value is TextureBinding){
                            // A TextureBinding binds itself through textout, so its map key is not
                            // used.
                            value.textout.bindTo(materialInstance, value.sampler)
                        }else {
                            throw NotImplementedError("not implement key :$name,value:$value,type:${value::class.java.name}")
                        }

                    }
                }

            }
        }
    }

    /**
     * Ensures the teardown in clearBuffers runs only once, however often it is called.
     */
    private var released=false
    override fun clearBuffers(keepColor: Boolean, keepDepth: Boolean) {
        if(!released){
            released=true
            // This needs camera, which configureView() sets, so it is skipped when release() never
            // ran.
            if(::camera.isInitialized) getLayer().onCameraAttached(camera)

            // Before setup no renderable exists, so the material instance is destroyed here; after
            // setup destroyRenderable below does it.
            if(!initialized) getEngine().destroyMaterialInstance(materialInstance)
            destroyRenderable()
            for(tex in inputs){
                // Only inputs added with needdestroy true are released; other textures belong to
                // the caller.
                if(tex.needDestroy)releaseTexture(tex.texture)
            }
        }
        // The inputs list is emptied and the base buffers cleared on every call, not just the
        // first.
        inputs.clear()
        super.clearBuffers(keepColor,keepDepth)
    }


    /**
     * Lets a caller choose the quad's world rectangle from the world width and height.
     */
    interface RectFProvider{
        fun computeRect(world_w:Float,world_h:Float):RectF
    }
    interface MatrixProvider{
        /**
         * Returning null leaves the quad corners untransformed.
         */
        fun computeMatrix(world_w:Float,world_h:Float):Matrix?
    }

}
