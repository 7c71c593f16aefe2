/*
 * Turns raw model files into the aemod format through native calls and returns a usable path,
 * falling back to the raw path when conversion fails. resolveModelAsync and getConvertedModelPath
 * name a cache file under the models directory, reuse it if native validation passes, and
 * otherwise queue the conversion on the shared single-thread executor. requestModelAsync moves the
 * whole resolve onto ThreadPools, while convertModelIfNeeded converts on the calling thread next
 * to the source file.
 */
package app.glb

import app.callback.ActionCallback
import app.util2.AppLogger
import app.util2.Md5Utils
import app.util2.ThreadPools
import com.elrirel.natives.NativeMethods
import com.elrirel.utils.FileUtils
import java.util.concurrent.Callable
import java.util.concurrent.Executors

object ModelConverter {
    /**
     * One worker thread, so conversions queued by resolveModelAsync and getConvertedModelPath run
     * one at a time in submission order and two of them never write a target at the same time.
     */
    @JvmField
    val executor = Executors.newSingleThreadExecutor()

    @JvmField
    val CONVERTED_EXTENSION: String = "aemod"

    @JvmStatic
    fun convertModel(targetPath: String, rawPath: String): String {
        if (!FileUtils.isReadableFile(targetPath) || !NativeMethods.modelIsModelFileValid(targetPath)) {
            if (FileUtils.isReadableFile(targetPath)) {
                // A readable file that failed validation is stale, so it is removed before the
                // native converter writes to the same path.
                FileUtils.deleteFile(targetPath)
            }
            val startTime = System.currentTimeMillis()
            AppLogger.error(ModelConvertTag.TAG,
                "start to convert model:" + FileUtils.getFileNameFromPath(rawPath) + ", to custom,original filesize:" +
                    FileUtils.formatFileSize(FileUtils.getAvailableSize(rawPath)))
            val result = NativeMethods.modelConvertModel(rawPath, targetPath)
            if (result) {
                AppLogger.error(ModelConvertTag.TAG, "convert model succeed,timeconsumed:${System.currentTimeMillis() - startTime},fileSize:${FileUtils.formatFileSize(FileUtils.getAvailableSize(targetPath))}")
                return targetPath
            }
            AppLogger.error(ModelConvertTag.TAG, "Failed to convert model,use rawmodel:$rawPath")
            // On failure the caller still gets a path, the unconverted source, instead of an
            // error.
            return rawPath
        }
        return targetPath
    }

    /**
     * Converts [rawPath] into [targetPath] unless a valid file already exists there,
     * then passes the usable path (or [rawPath] when conversion fails) to [action].
     */
    private fun runConversion(targetPath: String, action: ActionCallback<String>?, rawPath: String) {
        // Checked again on the executor because a task queued earlier for the same target may have
        // produced the file while this one waited.
        if (FileUtils.isReadableFile(targetPath) && NativeMethods.modelIsModelFileValid(targetPath)) {
            action?.doAction(targetPath)
            return
        }

        if (FileUtils.isReadableFile(targetPath)) {
            FileUtils.deleteFile(targetPath)
        }

        AppLogger.error(ModelConvertTag.TAG,
            "start to convert model:" + FileUtils.getFileNameFromPath(rawPath) + ", to custom,original filesize:" +
                FileUtils.formatFileSize(FileUtils.getAvailableSize(rawPath)))
        val startTime = System.currentTimeMillis()

        val convertResult = NativeMethods.modelConvertModel(rawPath, targetPath)

        if (convertResult) {
            AppLogger.error(ModelConvertTag.TAG, "convert model succeed,timeconsumed:${System.currentTimeMillis() - startTime},fileSize:${FileUtils.formatFileSize(FileUtils.getAvailableSize(targetPath))}")
            action?.doAction(targetPath)
        } else {
            AppLogger.error(ModelConvertTag.TAG, "Failed to convert model,use rawmodel:$rawPath")
            // Every branch calls action once, so the callback always fires, with either the
            // converted path or the raw path.
            action?.doAction(rawPath)
        }
    }

    /**
     * Passes the converted model path for [rawModelPath] to [action], converting on the
     * executor when no valid cached file exists yet.
     */
    fun resolveModelAsync(rawModelPath: String, action: ActionCallback<String>?) {
        val ext = FileUtils.getFileExt(rawModelPath)
        // Input already in the converted format is passed through with no hashing or validation.
        if (ext == CONVERTED_EXTENSION) {
            action?.doAction(rawModelPath)
            return
        }
        // The cache name comes from Md5Utils.fileMd5ForPath, e.g. a result h gives <models
        // dir>/h.aemod, so a later request for the same input finds the earlier conversion.
        val name = Md5Utils.fileMd5ForPath(rawModelPath, true)
        val targetPath = FileUtils.joinFilePath(FileUtils.getModelsDir(), "${name}.$CONVERTED_EXTENSION")

        // On a valid cache hit, action runs on the calling thread before this returns; otherwise
        // it runs later on the executor thread.
        if (FileUtils.isReadableFile(targetPath) && NativeMethods.modelIsModelFileValid(targetPath)) {
            action?.doAction(targetPath)
        } else {
            // Conversion runs on the single-thread executor
            executor.submit {
                runConversion(targetPath, action, rawModelPath)
            }
        }
    }

    fun getConvertedModelPath(rawModelPath: String): String {
        val ext = FileUtils.getFileExt(rawModelPath)
        if (ext == CONVERTED_EXTENSION) {
            return rawModelPath
        }
        val name = Md5Utils.fileMd5ForPath(rawModelPath, true)
        val targetPath = FileUtils.joinFilePath(FileUtils.getModelsDir(), "${name}.$CONVERTED_EXTENSION")
        return if (FileUtils.isReadableFile(targetPath) && NativeMethods.modelIsModelFileValid(targetPath)) {
            targetPath
        } else {
            // get() blocks the caller until the queued conversion finishes; an exception thrown
            // inside convertModel arrives here wrapped in ExecutionException.
            executor.submit(Callable {
                convertModel(targetPath, rawModelPath)
            }).get()
        }
    }

    fun requestModelAsync(rawModelPath: String, action: ActionCallback<String>? = null) {
        // Also moves the hashing and the cache check into ThreadPools.submitNonNetwork instead of
        // running them on the caller's thread.
        ThreadPools.submitNonNetwork{
            resolveModelAsync(rawModelPath,action)
        }
    }

    fun convertModelIfNeeded(rawModelPath: String): String {
        val ext = FileUtils.getFileExt(rawModelPath)
        // glb input is returned unchanged; anything else gets a sibling aemod file, e.g.
        // /x/car.fbx becomes /x/car.aemod.
        if (ext == "glb") {
            AppLogger.error(ModelConvertTag.TAG, "glb dont need to convert")
            return rawModelPath
        }
        val newPath = FileUtils.joinFilePath(
            FileUtils.getParentDirPath(rawModelPath),
            FileUtils.getFileNameWithoutExt(rawModelPath) + "." + CONVERTED_EXTENSION
        )
        // Unlike the other entry points, this runs on the calling thread, bypasses the executor
        // and does not use MD5 naming.
        if (FileUtils.isReadableFile(newPath) && NativeMethods.modelIsModelFileValid(newPath)) {
            return newPath
        } else {
            val startTime = System.currentTimeMillis()
            AppLogger.error(ModelConvertTag.TAG,
                "start to convert model:" + FileUtils.getFileNameFromPath(rawModelPath) + ", to custom,original filesize:" +
                    FileUtils.formatFileSize(FileUtils.getAvailableSize(rawModelPath)))
            val result = NativeMethods.modelConvertModel(rawModelPath, newPath)
            if (result) {
                AppLogger.error(ModelConvertTag.TAG, "convert model succeed,timeconsumed:${System.currentTimeMillis() - startTime},fileSize:${FileUtils.formatFileSize(FileUtils.getAvailableSize(newPath))}")
                return newPath
            } else {
                AppLogger.error(ModelConvertTag.TAG, "Failed to convert model,use rawmodel:$rawModelPath")
                return rawModelPath
            }
        }
    }

    fun getCacheSuffix(): String {
        return CONVERTED_EXTENSION
    }
}
