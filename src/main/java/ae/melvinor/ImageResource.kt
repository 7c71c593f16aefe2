/*
 * Wraps an image file path as a media source. Size, frame rate, frame count and duration come from
 * frame info that is looked up lazily, under a lock, through MediaFrameCache. Frames are loaded
 * through the same cache and then passed through applyFilters. The constructor marks the resource
 * invalid when the path is not a readable file, which blocks the info lookup, so every size and
 * timing getter then returns zero. cloneSource and serialize fill the same AEImageResourceState
 * fields, and the secondary constructor reads them back.
 */
package ae.melvinor

import android.graphics.Bitmap
import android.graphics.Color
import analytics.BitmapPool
import analytics.MediaFrameCache
import app.audio.AudioClip
import app.util2.AppLogger
import app.util2.ObjectSerializer
import com.elrirel.utils.FileUtils
import imaging.Dimensions
import layout.ae.resourcemanage.mode.AEImageResourceState
import java.io.File

class ImageResource(uri:String, name:String, fileExt:String, isPureAudio:Boolean = false):BaseResource() {

    private var uri: String = uri
    override var name: String = name
    private val fileExt:String = fileExt
    /**
     * Null until loadMedia succeeds. It stays null for invalid files, and if the lookup throws,
     * each getter retries it on its next call.
     */
    private var mediaInfo: MediaFrameCache.FrameInfo? = null
    private val pureAudio:Boolean = isPureAudio
    /**
     * Limits the load-failure log in getFrameAt to the first failure for each instance.
     */
    private var errorLogged = false
    /**
     * Set only during construction; once it is true, loadMedia never queries the cache.
     */
    private var invalid = false

    /**
     * Restores from saved state, passing false for isPureAudio and then applying the saved crop
     * info.
     */
    constructor(state: AEImageResourceState):this(state.uri,state.name,state.fileExt,false){
        setCropInfo(state.cropInfo)
    }

    init {
        // A throw from the readability check is treated the same as an unreadable file.
        try {
            if(!FileUtils.isReadableFile(uri)){
                this.invalid = true
                AppLogger.error(ImageLog.getTag(),"image uri is not accesible :"+uri)
            }
        }catch (e:Exception){
            this.invalid = true
            AppLogger.logException(ImageLog.getTag(),e)
        }
    }


    private fun loadMedia(){
        // Locking on the instance stops concurrent getters from running the same lookup twice.
        synchronized(this){
            if(this.mediaInfo == null) {
                try{
                    if(!invalid) {
                        mediaInfo = MediaFrameCache.getInstance()!!.getImageInfo(uri)
                    }
                }catch (e:Exception){
                    AppLogger.logException(ImageLog.getTag(),e)
                }
            }

        }
    }

    /**
     * Goes through a state snapshot, so the copy reruns the readability check in init and loads
     * its own frame info.
     */
    override fun cloneSource(): MediaSource2 {
        var state = AEImageResourceState()
        state.uri = uri
        state.fileExt = fileExt
        state.cropInfo = getCropInfo()
        state.name = name
        return ImageResource(state)
    }

    // Moves a readable file outside the resource directory into it and records the change.
    override fun prepareUris(convertUris: ArrayList<BaseResource.ConvertItem>, calvivo: ResourceManager) {
        if(FileUtils.isReadableFile(uri) && !calvivo.isInResDir(uri)) {
            uri = calvivo.toResourceUri(uri)
            calvivo.markChanged()
        }
    }

    override fun getUploadFiles(): List<Pair<String, String>> {
        return arrayOf(Pair(uri,fileExt)).asList()
    }

    override fun getAudioClip(startTime: Double): AudioClip? {
        return null
    }

    /**
     * Triggers the lazy lookup and gives 0 when the info is missing.
     */
    override val height: Int
        get() {
            loadMedia()
            return if(mediaInfo!=null) mediaInfo!!.size.height else 0
        }

    override fun getType(): Int {
        return 2
    }

    override fun getMediaPaths(calvivo: ResourceManager): List<String> {
        return arrayOf(uri).asList()
    }

    override fun hasAudioTrack(): Boolean = false

    override fun isPureAudio(): Boolean {
        return this.pureAudio
    }

    override val width: Int
        get() {
            loadMedia()
            return if(mediaInfo!=null) mediaInfo!!.size.width else 0
        }

    /**
     * Unlike prepareUris, this rewrites the path without checking readability and without marking
     * the manager changed.
     */
    override fun ensureInResource(calvivo: ResourceManager) {
        if(!calvivo.isInResDir(uri))
            uri = calvivo.toResourceUri(uri)
    }

    override fun getFrameRate(): Float {
        loadMedia()
        return if(mediaInfo!=null) mediaInfo!!.frameRate else 0f
    }

    /**
     * A non-positive frame count is reported as 1 (0 gives 1, 12 gives 12), so 0 means only that
     * the info could not be loaded.
     */
    override fun getFrameCount2(): Int {
        loadMedia()
        if(mediaInfo != null){
            return if(mediaInfo!!.frameCount<=0)
                 1
            else mediaInfo!!.frameCount
        }
        return 0
    }

    override fun getDurationMs(): Double {
        loadMedia()
        return if(mediaInfo!=null) mediaInfo!!.duration.toDouble() else 0.0
    }

    override fun getCacheKey(): String = uri

    override fun getFileExt(): String {
        return fileExt
    }

    /**
     * Copies to a name made unique within dstDir and returns that single path; this resource keeps
     * its own uri.
     */
    override fun copyTo(dstDir: String): List<String> {
        val dstFile = FileUtils.uniqueFilePath(dstDir,uri)
        FileUtils.copyFileFast(File(uri),File(dstFile))
        return arrayOf(dstFile).asList()
    }

    override fun getTotalSize(): Int {
         return FileUtils.getAvailableSize(uri).toInt()

    }

    fun getUri():String{
        return uri
    }

    /**
     * Maps timepos into the duration, loads a frame at the resource's size, and on failure returns
     * a gray placeholder; applyFilters runs on both paths.
     */
    override fun getFrameAt(timepos: Double): Bitmap {
        var width = this.width
        var height = this.height
        var yTimepos:Double
        // A duration under 1, including the 0 from missing info, pins the time to 0 and also
        // avoids a NaN from % 0.0.
        if(getDurationMs()<1.0){
            yTimepos = 0.0
        } else {
            // Times past the end wrap around: 2500 with a duration of 1000 gives 500. A time
            // exactly equal to the duration is kept as is.
            if (timepos > getDurationMs())
                yTimepos = timepos % getDurationMs()
            else
                yTimepos = timepos
        }
        // Math.round turns the double into the nearest whole value before the cache call.
        val frame = MediaFrameCache.getInstance()!!.loadFrameLocked(uri,Math.round(yTimepos),Dimensions(width,height))
        frame?.run {
            return applyFilters(this)
        }

        if(!errorLogged) {
            AppLogger.error(ImageLog.getTag(),"failed to load media resource "+uri)
            errorLogged = true
        }
        val emptyFrame: Bitmap
        // An unknown size (0 from failed info) falls back to 4×4, so the placeholder always has
        // pixels.
        if(width<=0||height<=0){
            emptyFrame = BitmapPool.obtainArgb8888(4, 4)
        }else{
            emptyFrame = BitmapPool.obtainArgb8888(width, height)
        }

        // Fills the placeholder with gray before the filters run.
        emptyFrame.eraseColor(Color.GRAY)
        return applyFilters(emptyFrame)
    }


    fun stillImage(): Boolean {
        return false
    }

    /**
     * Deletes only files inside the manager's resource directory, so a file still at an outside
     * path is left alone.
     */
    override fun deleteMediaFiles(calvivo: ResourceManager) {
        if(calvivo.isInResDir(uri)) {
            AppLogger.error(ImageLog.getTag(),"delete image file for inresdir:"+uri)
            FileUtils.deleteFile(uri)
        }
    }

    /**
     * Saves path, extension, crop and name; pure-audio is not saved, so reading the state back
     * through the secondary constructor gives false.
     */
    override fun serialize(): String {
        var ai_image_resource = AEImageResourceState()
        ai_image_resource.uri = uri
        ai_image_resource.fileExt = getFileExt()
        ai_image_resource.cropInfo = getCropInfo()
        ai_image_resource.name = name
        return ObjectSerializer.toJson3(ai_image_resource)
    }
}
