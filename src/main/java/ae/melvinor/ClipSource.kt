/*
 * Defines what a clip exposes to the editor: frames rendered at a time, size, duration and file
 * details, copying and uploading, and attaching, key lookup, release and relinking against a
 * ResourceManager. ResourceClip reads its frames, sizes and duration through this contract.
 */
package ae.melvinor

import android.graphics.Bitmap
import app.audio.AudioClip
import app.catalog.FileRatio
import com.elrirel.network.UploadFileManage

interface ClipSource {
    /**
     * The result is nullable, so callers must handle a missing frame.
     */
    fun getFrame(drawRaw: Boolean, time: Double): Bitmap?

    fun getWidth(): Int

    fun getHeight(): Int

    fun getType():Int

    fun getDuration():Double

    fun getFileSize():Int

    fun getFileExt():String

    fun copyTo(dstDir:String):List<String>

    fun attach(calvivo:ResourceManager)

    fun getId():Long

    fun getClip(startTime:Double):AudioClip?

    fun getKey(calvivo: ResourceManager):Int

    fun releaseResource(calvivo: ResourceManager)

    fun getRender():MediaSource2

    fun upload(upload: UploadFileManage)

    fun relink(calvivo: ResourceManager)

    fun getResId(calvivo: ResourceManager):Int

    fun getVolume():Float

    fun getStreamCount():Int

    fun uploadTo(upload:UploadFileManage, calvivo: ResourceManager, fileration: FileRatio):Int

}
