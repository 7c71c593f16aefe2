/*
 * Supplies a texture holding one frame of a ResourceClip at a given time. setResource records the
 * clip, time and size and marks the node dirty; prepare then builds a MediaResToken key and looks
 * it up in the scene's texture cache. On a miss it asks the scene to draw the frame, and the draw
 * callback stores the bitmap in pendingBitmap and clears busy. completeWait blocks on busy until
 * that happens, then crops, flips and uploads the bitmap. busy is both the pending flag and the
 * monitor for wait/notify, so prepare must run before completeWait in each round.
 */
package app.render

import android.os.SystemClock
import animation.keyframe.SceneHost
import ae.melvinor.ResourceClip
import app.graph.NodeStates
import app.graph.SceneNode
import app.graph.BitmapTransforms
import analytics.PerfRegistry
import analytics.PerfStat
import app.render2.BitmapPool
import app.render2.BitmapTextures
import app.render2.Filament3DManager
import app.render2.Readback
import app.render2.RenderConfig
import app.render2.RenderDebug
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.ObjectSerializer
import java.util.concurrent.atomic.AtomicBoolean

class MediaTextureNode(name:String):PartTexture(name,0,0) {
    companion object{
        private fun createUploadStats(node: MediaTextureNode): PerfStat = PerfStat("media_upload_${node.id}")
        private fun createWaitStats(node: MediaTextureNode): PerfStat  = PerfStat("media_wait_${node.id}")
        /**
         * Gives a pooled copy back once the asynchronous upload in completeWait no longer needs
         * it.
         */
        private fun releaseBitmap(bmp: android.graphics.Bitmap) {
            BitmapPool.returnBitmap(bmp)
        }
        /**
         * Draw callback for a cache miss: the bitmap is stored before signalReady so completeWait
         * finds it as soon as busy clears.
         */
        private fun onBitmapReady(node: MediaTextureNode, bitmap: android.graphics.Bitmap) {
            node.pendingBitmap = bitmap
            node.signalReady(true)
        }
    }

    /**
     * Cache key for a drawn frame: two tokens are equal only if all eight fields are equal, with
     * res and state compared by equals, so any change in time, size, flags or a state entry misses
     * the cache. prepare always passes 0 for random.
     */
    class MediaResToken(
        val res: ResourceClip,
        val width: Int,
        val height: Int,
        val resizeIfNotEqual: Boolean,
        val random: Int,
        val time: Long,
        val convert:Boolean,
        val state:Map<String, Any?>
    ) : Filament3DManager.TokenBase() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as MediaResToken

            if (res != other.res) return false
            if (width != other.width) return false
            if (height != other.height) return false
            if (resizeIfNotEqual != other.resizeIfNotEqual) return false
            if (random != other.random) return false
            if (time != other.time) return false
            if (convert != other.convert) return false
            if (state != other.state) return false
            return true
        }

        /**
         * Combines the same eight fields as equals with the usual 31 multiplier, so equal tokens
         * always hash equally.
         */
        override fun hashCode(): Int {
            var result = res.hashCode()
            result = 31 * result + width
            result = 31 * result + height
            result = 31 * result + resizeIfNotEqual.hashCode()
            result = 31 * result + random
            result = 31 * result + time.hashCode()
            result = 31 * result + convert.hashCode()
            result = 31 * result + state.hashCode()
            return result
        }
    }

    /**
     * Set only by setResource; prepare requires it to be non-null.
     */
    private var resource:ResourceClip?=null
    /**
     * -1 means no time has been set yet; prepare rejects any negative value.
     */
    private var timeMs:Long=-1
    /**
     * State that becomes part of the cache key; assigning a map equal to the current one does not
     * mark the texture dirty.
     */
    var params:HashMap<String, Any?>?=null
        set(value) {
            if(field!=value){
                field=value
                setState(NodeStates.TEXTURE_BIT)
            }
        }

    /**
     * When true the node keeps its own size and the frame is cropped at upload instead of the node
     * adopting the clip's base size.
     */
    var autoResize:Boolean=false
    /**
     * When true the bitmap is flipped vertically before upload.
     */
    var convert:Boolean=true

    override fun onPrepare(sceneRender: SceneHost, paras: Map<String, Any>) {
        super.onPrepare(sceneRender, paras)
        // Refreshes params from the clip; with no resource this sets params to null and prepare
        // then fails on params!!.
        params=resource?.toMap()
    }
    /**
     * Rounds height up to an even value: 7 gives (7 + 1) / 2 * 2 = 8, while 6 stays 6.
     * getAlignedWidth does the same for width.
     */
    fun getAlignedHeight():Int{
        return (height + 1) / 2 * 2
    }
    fun getAlignedWidth():Int{
        return (width + 1) / 2 * 2
    }

    /**
     * Handed from the draw callback to completeWait and cleared after upload, so each drawn frame
     * is uploaded at most once.
     */
    private var pendingBitmap: android.graphics.Bitmap? = null
    /**
     * True while a drawn frame is still awaited; the same object is the lock for wait and notify.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Counts prepare calls for the probe logs, only while PerfRegistry is enabled.
     */
    private var callCount:Int=0
    /**
     * Previous round's key, kept only to report which state entries changed.
     */
    private var lastToken:MediaResToken?=null
    /**
     * When checkAlpha is on, hasAlpha records whether the last uploaded frame had any transparent
     * pixel, and isDirty reports that value.
     */
    var checkAlpha=false
    private var hasAlpha=false
    override val isDirty: Boolean
        get() = hasAlpha

    /**
     * Clears busy under its lock and wakes one thread blocked in completeWait.
     */
    fun signalReady(suc:Boolean){
        synchronized(busy) {
            busy.set(false)
            (busy as java.lang.Object).notify()
        }
    }

    /**
     * Timers named after the node id, created on first use; they record time only while
     * PerfRegistry is enabled.
     */
    val waitStats:PerfStat by lazy { createWaitStats(this) }
    val uploadStats:PerfStat by lazy { createUploadStats(this) }

    override fun completeWait(roundId: Long):Boolean {
        if(!super.completeWait(roundId))
            return false
        val waitStart = SystemClock.elapsedRealtime()
        // Loops rather than waiting once, so a wakeup while busy is still true waits again.
        synchronized(busy) {
            while (busy.get()) {
                (busy as java.lang.Object).wait()
            }
        }
        if (PerfRegistry.enabled) {
            waitStats.addTime(SystemClock.elapsedRealtime() - waitStart)
            waitStats.printEvery(100)
        }
        val uploadStart = SystemClock.elapsedRealtime()
        // No bitmap is pending on a cache hit, because prepare cleared busy without starting a
        // draw.
        pendingBitmap?.let { bmp ->
            if(checkAlpha){
                hasAlpha=BitmapUtils.hasAnyTransparentPixel(bmp)
            }else{
                hasAlpha=false
            }
            // With autoResize the frame goes through centerCrop at the texture's size whenever
            // either dimension differs, e.g. a 1920x1080 frame for a 1080x1080 texture.
            if(autoResize){
                val sizeInput = textureInput!!
                val texture = sizeInput.texture
                val texWidth=texture.getWidth(0)
                val texHeight=texture.getHeight(0)
                if(texHeight==pendingBitmap!!.height){
                    if(texWidth!=pendingBitmap!!.width){
                        pendingBitmap=BitmapUtils.centerCrop(pendingBitmap!!,texWidth,texHeight)
                    }
                }else{
                    pendingBitmap=BitmapUtils.centerCrop(pendingBitmap!!,texWidth,texHeight)
                }
            }
            val bmpToUpload = pendingBitmap!!
            val input = textureInput!!
            val texture = input.texture
            // Fast path only when the bitmap already matches the texture size and is ARGB_8888: a
            // flipped copy from BitmapPool is uploaded through Filament's TextureHelper on the
            // pool executor, and the copy returns to the pool in the completion callback.
            if (RenderConfig.bloomEnabled && !RenderDebug.isFrozen && convert && bmpToUpload.config == android.graphics.Bitmap.Config.ARGB_8888 &&
                texture.getWidth(0) == bmpToUpload.width && texture.getHeight(0) == bmpToUpload.height) {
                val poolBmp = BitmapPool.copyFlipped(bmpToUpload)
                com.google.android.filament.android.TextureHelper.setBitmap(renderScene.engine, texture, 0, poolBmp, BitmapPool.executor) {
                    releaseBitmap(poolBmp)
                }
            } else {
                // Otherwise the bitmap is flipped only when convert is set, then uploaded with
                // BitmapTextures.upload.
                val finalBmp = if(convert){
                    BitmapTransforms.flipVertical(bmpToUpload)
                }else{
                    bmpToUpload
                }
                BitmapTextures.upload(renderScene.engine, texture, finalBmp)
            }
            // Cleared so a later completeWait without a new draw does not upload the same frame
            // again.
            pendingBitmap = null
        }
        if (PerfRegistry.enabled) {
            uploadStats.addTime(SystemClock.elapsedRealtime() - uploadStart)
            uploadStats.printEvery(100)
        }
        return true
    }

    override fun prepare(owner: SceneNode?, roundId: Long, sceneRender: SceneHost, paras: Map<String, Any>):Boolean {
        if(!super.prepare(owner, roundId, sceneRender, paras))
            return false
        // Marks busy before the lookup so completeWait waits, unless the cache hit below clears
        // it.
        busy.set(true)
        checkNotNull(resource){"texture res is null"}
        // setResource must have been called first, since timeMs starts at -1.
        check(timeMs>=0){"time_ms:$timeMs < 0"}
        val res = resource!!
        var state =params!!
        // When all these hold, the key also carries the clip render's serialized form and its crop
        // info, and the token is marked retainable.
        val shouldTrack = (!checkAlpha) && RenderConfig.noShadows &&
                Readback.currentReadback.get() != null &&
                res.getAlignedWidth() in 2..64 &&
                res.getDuration() > 0.0 && res.getDuration() <= 8000.0
        if (shouldTrack) {
            // Copied so the extra entries do not change params itself.
            state=HashMap(state)
            state["private"] = ObjectSerializer.toJson3(res.getSource().getRender().serialize())
            state["crop"] = ObjectSerializer.toJson3(res.getCropInfo())
        }
        val token = MediaResToken(res, width, height, !autoResize,0,timeMs,convert,state).apply {
            isRetainable = shouldTrack
        }
        var cachedTex = renderScene.getCachedTexture(token)
        // Every 200th counted call that misses the cache (callCount 199, 399 and so on before the
        // increment) logs which state keys differ from the previous token.
        if (PerfRegistry.enabled&&cachedTex==null && callCount % 200 == 199) {
            val last=lastToken
            val changedKeys = if(last != null) {
                val prev=last
                val current=token
                prev.state.keys.filter { key -> prev.state[key]!=current.state[key] }
            }else{
                null
            }
            AppLogger.error("MediaKeyProbe", "node=${id} same=${last==token} prevTime=${last?.time} time=${token?.time} size=${token?.width}x${token?.height} previousSize=${last?.width}x${last?.height} resSame=${last?.res===token?.res} changedKeys=${changedKeys} equalStored=${renderScene.textureCache.items.keys.any { it == token }}")
        }
        lastToken=token
        if (PerfRegistry.enabled) {
            callCount ++
            if(callCount<=2||callCount%200==0){
                AppLogger.error("MediaProbe", "node=${id} calls=$callCount type=${res.getSource().getRender().javaClass.simpleName} frames=${res.getAlignedWidth()} duration=${res.getDuration()} time=${timeMs} hit=${cachedTex!=null}")
            }
        }
        if (cachedTex == null) {
            if(MediaTextureConstants.isDebugEnabled)
                AppLogger.error(MediaTextureConstants.tag, "create new texture for time:$timeMs,texture:${cachedTex}")
            //没有缓存
            busy.set(true)
            val sceneRender = renderScene
            // Draws at the even-aligned size; onBitmapReady later supplies the bitmap and clears
            // busy.
            cachedTex = sceneRender.createTextureFromDraw(
                token,res, getAlignedWidth(), getAlignedHeight(),  !autoResize, timeMs,convert
            ) { bitmap -> onBitmapReady(this, bitmap) }
        }else{
            if(MediaTextureConstants.isDebugEnabled)
                AppLogger.error(MediaTextureConstants.tag, "use old meida texture for time:$timeMs")
            busy.set(false)
        }
        val sampler = selectSampler()
        val fs = matrix
        // cachedTex is non-null here: it was either found in the cache or just created.
        textureInput = TextureDrawParams(cachedTex!!, true, sampler, fs)
        return true
    }

    /**
     * Each change marks the texture dirty. Without autoResize the node also takes the clip's base
     * size; with autoResize the size is kept and the frame is cropped at upload.
     */
    fun setResource(res: ResourceClip,time:Long){
        if(resource!=res){
            resource=res
            setState(NodeStates.TEXTURE_BIT)
        }
        if(!autoResize&&(width!=res.getBaseWidth()||height!=res.getBaseHeight())){
            width = res.getBaseWidth()
            height = res.getBaseHeight()
            setState(NodeStates.TEXTURE_BIT)
        }
        if(timeMs!=time){
            timeMs=time
            setState(NodeStates.TEXTURE_BIT)
        }
    }
}
