/*
 * Sets out what a media resource must provide: a name and type, timeline facts, frames and audio,
 * crop info, and handling of its files for copying, deletion, upload, preloading and release. Many
 * methods take the ResourceManager so they can check or rewrite paths against the resource
 * directory. In this code, MediaList implements the interface through BaseResource.
 */
package ae.melvinor

import android.graphics.Bitmap
import app.audio.AudioClip
import app.catalog.FileRatio
import com.elrirel.network.UploadFileManage
import layout.ae.resourcemanage.ui.CropInfo

interface MediaSource2 {
    var name: String

    fun getType(): Int

    fun getFrameRate(): Float
    fun getFrameCount2(): Int
    fun getAudioClip(startTime: Double): AudioClip?
    val width: Int
    val height: Int

    fun getByteSize(): Long

    fun isPureAudio(): Boolean

    fun getDurationMs(): Double

    fun getFileExt(): String

    fun copyTo(dstDir: String): List<String>

    fun getTotalSize(): Int

    fun getCacheKey(): String

    /**
     * MediaList returns a filtered grey placeholder when loading fails, and null only when no clip
     * covers the position.
     */
    fun getFrameAt(pos: Double): Bitmap?

    fun deleteMediaFiles(calvivo: ResourceManager)

    fun setCropInfo(cropInfo: CropInfo?)

    fun getCropInfo(): CropInfo?

    fun prepareUpload(upload: UploadFileManage)

    fun upload(uploadManage: UploadFileManage, calvivo: ResourceManager, ratio: FileRatio): Int

    fun preload(calvivo: ResourceManager)

    fun getMediaPaths(calvivo: ResourceManager): List<String>

    fun releaseResources(calvivo: ResourceManager)
    fun serialize(): String
    fun ensureInResource(calvivo: ResourceManager)

    fun hasAudioTrack(): Boolean
    /**
     * MediaList builds its copy from a fresh state object carrying the same clip list, crop info
     * and name.
     */
    fun cloneSource(): MediaSource2

    fun countPending(calvivo: ResourceManager): Int

    fun countUnresolved(calvivo: ResourceManager): Int

}
