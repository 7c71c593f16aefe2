/*
 * Keeps a process-wide list of weakly held ResourceManager instances keyed by work dir, plus
 * helpers for cropping bitmaps and for resource file paths. addManager, getResourceManager and
 * removeManager all lock the same list, so their lookups and updates do not interleave across
 * threads. getResourceManager returns the live manager for a work dir or builds a new one. Entries
 * whose manager was collected are not pruned by any method here.
 */
package ae.melvinor

import android.graphics.Bitmap
import android.graphics.Rect
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.ListUtils
import com.elrirel.utils.FileUtils
import layout.ae.resourcemanage.ui.CropInfo
import java.lang.ref.WeakReference

object ResourceRegistry {

    private val logTag: String = "AEResourceManage"
    var instanceCount = 1

    /**
     * Same as addManager.
     */
    fun register(manager: ResourceManager) {
        addManager(manager)
    }


    fun getTag(): String {
        return logTag
    }

    fun addManager(calvivo: ResourceManager) {
        // An earlier entry with the same work dir is replaced, so only one entry per work dir
        // is kept.
        synchronized(managers) {
            val existItem = managers.find {
                val manager = it.get()
                val isSame = manager?.workDir == calvivo.workDir
                isSame
            }
            if (existItem != null) {
                managers.remove(existItem)
            }
            managers.add(WeakReference(calvivo))
        }
    }

    /**
     * Declared after the functions that lock it, but as an object property it is set up when the
     * object starts, before any of them can run.
     */
    private val managers = ArrayList<WeakReference<ResourceManager>>()

    /**
     * Returns src itself when cropInfo is null. With a clip rect, clipRect fits the rect to the
     * full bitmap bounds and that area is cut out. Otherwise BitmapCropper applies the crop
     * points, rotation, aspect ratio and flips.
     */
    fun cropBitmap(src: Bitmap, cropInfo: CropInfo?): Bitmap {
        cropInfo ?: return src
        if (cropInfo.hasClipRect()) {
            val sourceBitmap = src
            val targetClipRect = cropInfo.clipRect(Rect(0, 0, sourceBitmap.width, sourceBitmap.height), cropInfo.getClipRect())
            return BitmapUtils.cropBitmap(
                    sourceBitmap,
                    targetClipRect
            )
        } else {
            val cropper = BitmapCropper(
                    cropInfo.croppoints,
                    cropInfo.rotatedegree,
                    cropInfo.fixAspectRatio,
                    cropInfo.aspectRatioX,
                    cropInfo.aspectRatioY,
                    cropInfo.flipHorizontally,
                    cropInfo.flipVertically
            )
            return cropper.crop(src)
        }
    }


    /**
     * resetModifiedResources copies this file onto the path from getModifiedResourceFilePath.
     */
    fun getResourceFilePath(dir: String): String {
        return FileUtils.combinePath(dir, "resouces.rin")
    }

    fun getModifiedResourceFilePath(dir: String): String {
        return FileUtils.combinePath(dir, "resources_modify.rin")
    }

    /**
     * Lookup is by exact workDir equality. isTemplate matters only when a new manager is built,
     * and this method does not add that manager to the list.
     */
    fun getResourceManager(workDir: String, isTemplate: Boolean): ResourceManager {
        synchronized(managers) {
            val reference = managers.firstOrNull { it ->
                val manager = it.get()
                manager?.workDir == workDir
            }
            var manager: ResourceManager? = null
            // The reference is read again, so a manager collected since the search falls through
            // to building a new one.
            if (reference != null) {
                manager = reference.get()
                AppLogger.error(logTag, "found calvivo for workdir:$workDir,isTemplate:$isTemplate")
            }
            if (manager != null) {
                return manager
            }
            val newManager = ResourceManager(workDir, isTemplate)
            AppLogger.error(logTag, "create calvivo for workdir:$workDir,isTemplate:$isTemplate")
            return newManager
        }
    }

    /**
     * Removes only entries that still point to this exact manager.
     */
    fun removeManager(calvivo: ResourceManager) {
        synchronized(managers) {
            ListUtils.removeIf(managers) {
                isSameManager(calvivo, it)
            }
        }
    }

    private fun isSameManager(calvivo: ResourceManager, it: WeakReference<ResourceManager>) =
        it.get() == calvivo

    /**
     * Does nothing when the base file is not readable; otherwise it overwrites the modified copy
     * with it.
     */
    @JvmStatic
    fun resetModifiedResources(dir: String) {
        val resourceFilePath = getResourceFilePath(dir)
        if (FileUtils.isReadableFile(resourceFilePath)) {
            val modifiedPath = getModifiedResourceFilePath(dir)
            FileUtils.copyFile(resourceFilePath, modifiedPath)
        }
    }
}
