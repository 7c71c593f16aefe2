/*
 * Ties a MediaSource2 render to an output size and resize type inside a ResourceManager. A
 * ResizedClip built from these values serves as the ClipSource that frames, sizes, crop and
 * duration are read from. Each change to the render, output size, crop or pure-audio flag updates
 * or rebuilds that ResizedClip where needed and then calls removeFromManager. State leaves through
 * fillState and toMap and comes back through the AEResourceState constructor and restoreSnapshot.
 * Equality adds a comparison of the renders' serialized forms to the base check.
 */
package ae.melvinor

import android.graphics.Bitmap
import android.graphics.RectF
import app.util2.AppUtils
import com.elrirel.data.MySize
import layout.ae.resourcemanage.mode.AEResourceState
import layout.ae.resourcemanage.ui.CropInfo

class ResourceClip(calvivo: ResourceManager, id:Long, draw:MediaSource2, out_width:Int, out_height:Int, out_resizeType:Int = 0, isPureAudio:Boolean = draw.isPureAudio()):ManagedResource(calvivo,id) {

    private var render = draw
    private var outWidth:Int = out_width
    private var outHeight:Int = out_height
    private var resizeType:Int = out_resizeType
    private var isPureAudio: Boolean = isPureAudio
    /**
     * Each rebuild is given only the render, output size and resize type.
     */
    private var resultState:ResizedClip =  ResizedClip(draw,out_width,out_height,resizeType)
    /**
     * A fixed square of 30 density-scaled pixels, for example 90×90 at density 3, independent of
     * the clip.
     */
    val size:MySize = MySize((30* AppUtils.getDensity()).toInt(),(30* AppUtils.getDensity()).toInt())
    /**
     * Read once from the initial ResizedClip; getType asks the source again on every call instead.
     */
    private var cachedType:Int = getSource().getType()

    /**
     * Takes a fresh id from the manager and the default resize type 0.
     */
    constructor(calvivo: ResourceManager, draw:MediaSource2, out_width:Int, out_height:Int):this(calvivo,calvivo.generateResourceId(),draw,out_width,out_height){
        resultState = ResizedClip(draw,out_width,out_height,resizeType)
    }

    /**
     * Uses the render's own width and height as the output size.
     */
    constructor(calvivo: ResourceManager,draw: MediaSource2):this(calvivo,calvivo.generateResourceId(),draw,draw.width,draw.height)

    fun newState(): AEResourceState {
        return AEResourceState()
    }

    /**
     * Restores from saved state, reusing the saved id instead of generating one.
     */
    constructor(state: AEResourceState, render:MediaSource2, calvivo: ResourceManager):this(calvivo,state.id,render,state.out_with,state.out_height,state.out_resizeType,state.isPureAudio){
        resultState = ResizedClip(this.render,outWidth,outHeight,resizeType)
    }

    fun getOutHeight():Int{
        return outHeight
    }

    fun getOutWidth():Int{
        return outWidth
    }

    fun isPureAudio():Boolean{
        return this.isPureAudio
    }

    /**
     * Equal only when the base check passes and both renders serialize to the same string; output
     * size, resize type and crop are not compared here.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if(other !is ResourceClip) return false
        if(!super.equals(other)) return false
        if(render.serialize()!= other.render.serialize()) return false
        return true
    }

    /**
     * Hands release to the current ResizedClip, not to the render.
     */
    override fun onDispose() {
        this.getSource().releaseResource(getCalvivo())
    }

    fun getBaseWidth():Int {
        return resultState.baseWidth
    }

    fun getBaseHeight(): Int {
        return resultState.baseHeight
    }

    fun getAlignedWidth(): Int {
        return resultState.getStreamCount()
    }

    fun getScale(): Float {
        return resultState.getVolume()
    }

    fun getRenderWidth(): Int {
        return resultState.getWidth()
    }

    fun getRenderHeight(): Int {
        return resultState.getHeight()
    }

    fun getCropInfo(): CropInfo? {
        return resultState.cropInfo
    }

    /**
     * Attaches the current ResizedClip, not the render, to this clip's manager.
     */
    fun bindCalviVo() {
        getSource().attach(getCalvivo())

    }

    fun isFlipped(): Boolean {
        return resultState.isSegmentable
    }

    override fun getType(): Int {
        return getSource().getType()
    }

    fun getSource(): ClipSource {
        return resultState

    }

    fun hasCrop():Boolean{
        return resultState.cropInfo!=null
    }

    fun getFileSize():Int{
        return getSource()!!.getFileSize()
    }

    fun getResId():Int{
        return getSource().getResId(getCalvivo())
    }

    fun getDuration():Double{
        return resultState.getDuration()
    }

    fun getUri():String{
        // The first file the source uses, e.g. an image or video file; "" for a solid colour.
        return render.getMediaPaths(getCalvivo()).firstOrNull() ?: ""
    }

    /**
     * Clones the render and takes a new id; the copy's ResizedClip is built fresh from the cloned
     * render, size, resize type and pure-audio flag.
     */
    fun copy():ResourceClip{
        return ResourceClip(getCalvivo(),getCalvivo().generateResourceId(),render.cloneSource(),outWidth, outHeight, resizeType, isPureAudio)
    }


    /**
     * Restores the output size to the render's native size and always rebuilds, unlike
     * setOutputSize.
     */
    fun reset_size(){
        outWidth = render.width
        outHeight = render.height
        resultState = ResizedClip(render,outWidth,outHeight,resizeType)
        this.removeFromManager()
    }

    /**
     * A match needs exact string equality with one of the render's paths.
     */
    fun usesUri(uri: String, calvivo: ResourceManager): Boolean {
        val uris = render.getMediaPaths(calvivo)
        if(uris.size<1)
            return false
        return uris.contains(uri)
    }

    /**
     * Stores the render's own type and serialized data, not the ResizedClip's, with the output
     * settings that the state constructor reads back.
     */
    override fun <T : AEResourceState> fillState(state: T) {
        super.fillState(state)
        state.type = render.getType()
        state.renderData = render.serialize()
        state.out_with = this.outWidth
        state.out_height = this.outHeight
        state.out_resizeType = this.resizeType
        state.isPureAudio = this.isPureAudio
    }

    /**
     * Returns true only when the width or height differs. For example, 1280×720 to 1280×720
     * returns false and leaves the manager untouched.
     */
    fun setOutputSize(width:Int, height: Int):Boolean{
        if(outHeight!=height || outWidth!=width) {
            outWidth = width
            outHeight = height
            resultState = ResizedClip(render,outWidth,outHeight,resizeType)
            this.removeFromManager()
            return true
        }
        return false
    }

    fun getCropRect():RectF?{
        if(resultState.cropInfo!=null) {
           return resultState.cropInfo!!.getClipRect()
        }
        return null
    }

    /**
     * A new CropInfo is created even for a null rect.
     */
    fun setCropRect(rc: RectF?){
        var cropInfo = CropInfo()
        cropInfo.setClipRectF(rc)
        resultState.setCropInfo(cropInfo)
        this.removeFromManager()
    }

    fun setCropInfo(rc: CropInfo?){
        resultState.setCropInfo(rc)
        this.removeFromManager()
    }

    fun setPureAudio(isPureAudio:Boolean){
        if(this.isPureAudio!=isPureAudio) {
            this.isPureAudio = isPureAudio
            this.removeFromManager()
        }
    }

    /**
     * With keepSize false the output size follows the new render. Pure-audio is always taken from
     * the new render, and the result is always true.
     */
    fun setRender(render: MediaSource2, keepSize: Boolean, resizeType:Int): Boolean {
        this.render = render
        if(!keepSize) {
            outWidth = render.width
            outHeight = render.height
        }
        this.resizeType = resizeType
        isPureAudio = render.isPureAudio()
        resultState = ResizedClip(this.render,outWidth,outHeight,this.resizeType)
        this.removeFromManager()

        return true
    }

    /**
     * Replaces the render and all output settings from the snapshot, then rebuilds; it always
     * returns true.
     */
    fun restoreSnapshot(snapshot: ResourceHolder.RenderSnapshot): Boolean {
        render = snapshot.render
        outHeight = snapshot.out_height
        outWidth = snapshot.out_width
        isPureAudio = snapshot.isPureAudio
        resizeType = snapshot.out_resizeType
        resultState = ResizedClip(render,outWidth,outHeight,resizeType)
        this.removeFromManager()
        return true
    }

    fun getResizeType():Int{
        return resizeType
    }

    /**
     * Reads through the ResizedClip rather than the render, with drawRaw set to false.
     */
    fun getFrameAt(time: Double): Bitmap? {
        return resultState!!.getFrame(false,time)
    }

    /**
     * Taken from the render directly, not from the ResizedClip.
     */
    fun getFrameRate(): Float {
        return render.getFrameRate()
    }

    /**
     * Valid only when the ResizedClip's inner clip is a ColorClip; any other clip throws
     * IllegalStateException naming its class.
     */
    fun getColor():Int{
        val clip = resultState.getClip()
        if(clip is ColorClip)
            return clip.getColor()
        throw IllegalStateException("is not color render:"+clip::class.java)
    }

    /**
     * Unlike fillState, this puts the render object itself under "private" rather than its
     * serialized form, and it adds the crop info, which this class's fillState does not set.
     */
    fun toMap(): HashMap<String, Any?> {
        var ret = HashMap<String,Any?>()
        ret["type"] = render.getType()
        ret["outwidth"] = outWidth
        ret["out_height"] = outHeight
        ret["out_resizeType"] = resizeType
        ret["isPureAudio"] = isPureAudio
        ret["crop"] = getCropInfo()
        ret["private"] = render
        return ret
    }
}
