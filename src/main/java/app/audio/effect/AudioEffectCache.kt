/*
 * Builds and serves one layer's effect-processed PCM file from a cache directory. The constructor
 * and every later change go through requestBuild, which waits two seconds to merge bursts of calls
 * or runs at once. BuildCheck then claims the processing flag, records a fresh random file path on
 * the layer and queues saveEffectedPcm on a single-thread executor shared by all instances. The
 * layer's recorded path acts as a generation marker: when it changes, a queued build is dropped
 * and a finished build is followed by another request. Readers call waitForProcessing, which
 * refuses the main thread, before reading bytes through hasDataAt or readEffectedPcm.
 */
package app.audio.effect

import app.async.HideListener
import app.audio.AudioClip
import app.audio2.AudioSegmentSource
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.Md5Utils
import app.util2.ThreadPools
import com.airbnb.lottie.model.layer.ImageLayer
import com.elrirel.mode.CacheManager
import com.elrirel.utils.FileUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class AudioEffectCache(private val layer: ImageLayer) {
    /**
     * Captured once at construction; its begin and end times are compared with the layer's effect
     * range in checkSourceRange and passed to each EffectAudioReader.
     */
    private val resourceData = layer.getAudioResource()
    /**
     * True from the moment BuildCheck claims a build until the queued task finishes or drops
     * itself; waitForProcessing polls it.
     */
    private val processing = AtomicBoolean(false)
    /**
     * Guards the flag together with the path comparison, so claiming a build and recording its
     * path happen as one step.
     */
    private val lock: Any = Any()
    private val cacheDir: String = CacheManager.getAudioCacheDir()

    /**
     * Timer of the latest delayed request; each new request cancels it, so only the last call
     * within the delay triggers a build.
     */
    var pendingTimer: Timer? = null

    init {
        // Creates the cache directory so that the paths from createPcmFileName can be written.
        if (!FileUtils.isDirectoryPath(cacheDir)) {
            File(cacheDir).mkdirs()
        }
        //延迟1秒后请求合成
        ThreadPools.submitDelayed({ this.requestBuild() }, 1000)
    }

    /**
     * Read from the layer on every access, so the comparisons in the build task see paths changed
     * by deleteEffectedPcm or by a newer build.
     */
    val effectedPath: String?
        get() = layer.getEffectedPcmFilePath()

    val isProcessing: Boolean
        get() {
            synchronized(lock) {
                return processing.get()
            }
        }

    fun createPcmFileName(): String {
        // A random md5 name gives each build its own file, so an older build's path never equals
        // the one recorded by a newer build.
        val fileName = String.format("%s.adt", Md5Utils.generateUuidMd5())
        return FileUtils.combinePath(cacheDir, fileName)
    }

    @Synchronized
    fun BuildCheck() {
        AppLogger.error(AudioEffectLog.TAG, "start to build audio effect")
        // A recorded file with bytes in it counts as done; a missing or empty file falls through
        // to a rebuild.
        if (layer.getEffectedPcmFilePath() != null && FileUtils.getAvailableSize(layer.getEffectedPcmFilePath()) > 0) {
            AppLogger.error(
                AudioEffectLog.TAG,
                "pcm file already exist,so don't not create it"
            )
            return
        }

        var path: String
        synchronized(lock) {
            // A call made while a build runs queues nothing; that build's final staleness check
            // asks for another build if the path moved meanwhile.
            if (processing.get()) {
                return
            }
            processing.set(true)

            path = createPcmFileName()
            layer.setEffectedPcmFilePath(path)
        }
        executor.submit(object : Runnable {
            override fun run() {
                val cancelled = synchronized(lock) {
                    // The path was replaced while this task waited in the queue, so the flag is
                    // released and a new delayed build is requested instead of writing an outdated
                    // file.
                    if (path != effectedPath) {
                        processing.set(false)
                        true
                    } else {
                        false
                    }
                }
                if (cancelled) {
                    AppLogger.error(AudioEffectLog.TAG, "cancel process effected pcm")
                    requestBuild()
                    return
                }
                AppLogger.error(AudioEffectLog.TAG, "start to save effected pcm")
                saveEffectedPcm(path)
                AppLogger.error(AudioEffectLog.TAG, "finish saving effected pcm")
                // The flag is cleared and the path compared under one lock; a changed path means
                // this output belongs to an older generation, so another build is requested.
                val stale = synchronized(lock) {
                    processing.set(false)
                    path != effectedPath
                }
                if (stale) {
                    requestBuild()
                }
            }
        })
    }

    fun createAudioData(): AudioDataSource? {
        // Null when the layer yields no clip, which makes saveEffectedPcm log and stop.
        val audioResource: AudioClip? = layer.buildAudioTrack()
        return if (audioResource == null)
            null
        else
            AudioSegmentSource(audioResource)
    }

    fun deleteEffectedPcm() {
        val fileName = effectedPath
        // A null or empty path means there is nothing to delete.
        if (fileName.isNullOrEmpty()) {
            return
        }
        // The path is cleared before the deletion is queued, so a running build's cancel token and
        // final check see it as stale.
        layer.setEffectedPcmFilePath(null)
        ThreadPools.submitNonNetwork(object : Runnable {
            override fun run() {
                FileUtils.deleteFile(fileName)
            }
        })
    }

    fun hasDataAt(pos: Long): Boolean {
        waitForProcessing()
        // Compares with the file size after any running build ends; for a 1000-byte file, position
        // 999 gives true and 1000 gives false.
        return pos < FileUtils.getAvailableSize(effectedPath)
    }

    fun registerChangeListener() {
        layer.requestAudioAsync { clip ->
            if (clip == null) {
                return@requestAudioAsync
            }
            deleteEffectedPcm()
            requestBuild()
        }
    }

    fun checkSourceRange() {
        // When the resource range lies inside the layer's effect range nothing happens; otherwise
        // a listener is registered so the file is rebuilt once audio arrives.
        if (resourceData.beginTime >= layer.getEffectedStartTime() && resourceData.endTime <= layer.getEffectedEndTime()) {
            return
        }
        registerChangeListener()
    }

    /*
     * 从指定文件中读取数据
     */
    fun readEffectedPcm(pos: Long, data: ByteArray, data_offset: Int, len: Int): Int {
        var path = effectedPath
        if (!FileUtils.isReadableFile(path)) {
            AppLogger.error(
                AudioEffectLog.TAG,
                "file of effected pcm not exists,so rebuild it, path:%s",
                path
            )
            // Runs BuildCheck on this thread, which records a new path and queues the save; the
            // path is read again and waitForProcessing then blocks until the save ends.
            requestBuild(true)
            path = effectedPath
        }
        waitForProcessing()
        FileInputStream(path).use { inputStream ->
            val channel = inputStream.channel
            // Moving the stream's channel makes the read start at byte pos; the result is -1 at
            // end of file, and a short read is logged and returned as is.
            channel.position(pos)
            val datalen = inputStream.read(data, data_offset, len)
            if (datalen < 0 || datalen == len) {
            } else {
                AppLogger.error(AudioEffectLog.TAG, "read pcm actual len:%d,need len:%d", datalen, len)
            }
            if (datalen < 0) {
                AppLogger.error(
                    AudioEffectLog.TAG, "read pcmdata return:%d,frombyte:%d,audioend:"
                            + resourceData.endTime, datalen, pos
                )
            }
            return datalen
        }
    }

    @Synchronized
    fun requestBuild(immidate: Boolean = false) {
        // Nothing is built while the composition's P flag is true.
        if (layer.getComposition().P) {
            AppLogger.error(AudioEffectLog.TAG, "only for share,so don't build pcm")
            return
        }
        if (immidate) {
            // Cancels any delayed request and runs the check now; BuildCheck only queues the
            // actual save, so this returns without waiting for it.
            pendingTimer?.cancel()
            BuildCheck()
            return
        }
        pendingTimer?.cancel()
        val timer = Timer()
        pendingTimer = timer
        //延迟2秒合成，期间多次修改只重新合成一遍
        timer.schedule(object: TimerTask() {
            override fun run() {
                synchronized(this@AudioEffectCache) {
                    // Clears the field only if no newer request replaced this timer, using the
                    // same monitor as requestBuild.
                    if (pendingTimer === timer) {
                        pendingTimer = null
                    }
                }
                BuildCheck()
            }

        }, 2000)
    }

    fun saveEffectedPcm(curEffectedFullPath: String) {
        // Export goes to a .tmp file first; the final path receives data only after exportAudio
        // returns true.
        val path = "$curEffectedFullPath.tmp"
        val reader: EffectAudioReader?
        val token: CancelToken
        try {
            // The path already moved on before any decoding started, so the work is skipped.
            if (effectedPath != curEffectedFullPath) {
                return
            }

            //在特效层的范围内提取音频数据，然后交给相应的特效处理
            val audio = createAudioData()
            if (audio == null) {
                AppLogger.error(AudioEffectLog.TAG, "return null on creating audio decoding")
                return
            }
            reader = EffectAudioReader(audio, resourceData)
            // The token reports cancellation as soon as the layer's path differs from this build's
            // path.
            token = CancelToken { isPathStale(curEffectedFullPath) }

            FileOutputStream(path).use { out ->
                if (!layer.getEffectTimeline().exportAudio(reader, out, token)) {
                    out.close()
                    FileUtils.deleteFile(path)
                } else {
                    AppLogger.error(
                        AudioEffectLog.TAG, "effect pcm file size:"
                                + FileUtils.formatFileSize(
                            FileUtils.getAvailableSize(path)
                        )
                    )
                    try {
                        FileUtils.renameFileTo(path, curEffectedFullPath)
                    } catch (e: Exception) {
                        AppLogger.error(AudioEffectLog.TAG, e)
                    }
                    // Rename errors are only logged; if the final file is still not readable, the
                    // data is copied and the temporary file deleted.
                    if (!FileUtils.isReadableFile(curEffectedFullPath)) {
                        AppLogger.error(
                            AudioEffectLog.TAG,
                            "failed to rename,and try to copy and delete"
                        )
                        FileUtils.copyFile(path, curEffectedFullPath)
                        FileUtils.deleteFile(path)
                    }
                }
            }
        } catch (ex: Exception) {
            // Any exception removes the partial temporary file; the caller still clears the
            // processing flag afterwards.
            FileUtils.deleteFile(path)
            AppLogger.error(AudioEffectLog.TAG, ex)
        }
    }

    private fun isPathStale(curEffectedFullPath: String): Boolean {
        return effectedPath != curEffectedFullPath
    }

    fun waitForProcessing(action: HideListener? = null) {
        if (ThreadPools.isOnMainThread()) {
            // Blocking here would stall the UI thread, so it is refused with an exception.
            throw IllegalStateException("ui thread cannot be waited")
        }
        if (processing.get()) {
            AppLogger.error(AudioEffectLog.TAG, "pcmeffectdata is processing,wait")
            while (processing.get()) {
                try {
                    // Polls every 100 ms; an interruption ends the wait early instead of
                    // propagating.
                    Thread.sleep(100)
                } catch (e: Exception) {
                    AppLogger.error(AudioEffectLog.TAG, e)
                    break
                }
            }
            AppLogger.error(AudioEffectLog.TAG, "pcmeffectdata is procesed,go")
        }
        if (action != null) {
            action.onHide()
        }
    }

    companion object {

        /**
         * Shared by all instances, so builds for different layers run one at a time in submission
         * order.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
