/*
 * Turns videos and images into animated WebP, cuts audio into an encoded file, resizes videos to
 * MP4 and reads durations, all as blocking calls. Frames come from MediaCodecFactory sources or a
 * VideoGrabber and go to a FrameExporter wrapping WebpEncoder or Mp4Writer, closed with finish()
 * at the end. Audio cutting reads AudioSegment PCM and drives one native handle through
 * audioEncode_begin, writePCM and finish in that order. Times are treated as milliseconds, and
 * progress goes to an optional DownloadListener.
 */
package app.encode

import analytics.BitmapPool
import analytics.MediaCodecFactory
import app.audio.effect.AudioSegment
import app.audio.effect.PcmTimeUtils
import download.DownloadListener
import androidx.annotation.WorkerThread
import app.util2.AppLogger
import app.util2.BitmapUtils
import com.elrirel.data.MySize
import com.elrirel.natives.NativeMethods
import com.elrirel.utils.FileUtils
import net.ypresto.qtfaststart.QtFastStart
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Converts, cuts and probes media files. */
object MediaConvert {
    /**
     * 根据fps 将视频转为图片,再将图片转换为webp,设置图片的分辨率为maxwidh和maxheight
     * @param decodewebpFps decode webp fps
     * @param webpFps webp fps
     * */
    fun convertVideoToWebp(videopath: String, dstwebppath: String, maxWidth: Int, maxHeight: Int, decodewebpFps: Float,webpFps: Float) {
        val grabber = MediaCodecFactory.getCached(videopath)
        val duration = grabber.getDuration()
        val videoFps = grabber.getScale()
        // Keep one source step in every decodeInterval, e.g. a 30 fps video with decodewebpFps 10
        // gives 3; a decodewebpFps above the video rate still gives 1.
        val decodeInterval = (videoFps / decodewebpFps).toInt().coerceAtLeast(1)

        val thumbSize = MySize(maxWidth,maxHeight)
        val thumbSide = BitmapUtils.fitInside(MySize(grabber.width,grabber.height),maxWidth,maxHeight)
        val webpframeInterval = 1000f / webpFps
        var decodewebpFrameIdx = 0

        var webptime = 0.0
         val encoder = FrameExporter(dstwebppath,false,true,thumbSide.width,
             thumbSide.height,webpFps,WebpEncoder(webpframeInterval.toInt()))
        val videoInterval = 1000f / videoFps
        var webpframeIndex = 0
        // Walk the video in source-frame steps (33.3 ms at 30 fps); the step just before duration
        // is kept too, so the output ends on the last frame.
        while(webptime < duration) {
            val frametime = Math.round(webptime)
            val frame = grabber.getThumbnail(frametime,thumbSize)
            //每隔decodeInterval帧取一帧,最后一帧也保留
            if((webpframeIndex % decodeInterval == 0 || webptime + videoInterval >= duration) && frame != null) {
                // Frames are restamped at even webpFps spacing instead of their source times, e.g.
                // webpFps 10 stamps 0, 100, 200 ms, so skipped null frames leave no gap.
                encoder.queueFrame(frame,(decodewebpFrameIdx * webpframeInterval).toDouble())
                decodewebpFrameIdx++
            }
            webpframeIndex++
            webptime += videoInterval
        }
        encoder.finish()
    }

    /**
     * Animated WebP preview of a video: its first [seconds] seconds (at most the whole video)
     * sampled at [fps], each frame fitted inside maxWidth x maxHeight.
     */
    fun createPreview(videopath: String, dstwebppath: String, maxWidth: Int, maxHeight: Int, seconds: Float, fps: Float) {
        val grabber = MediaCodecFactory.getCached(videopath)
        // Stop at the requested seconds or the video's end, whichever is earlier; e.g. 3 s at fps
        // 5 samples 0, 200 … 2800 ms, at most 15 frames, stamped by count so undecodable times
        // leave no gap.
        val end = Math.min(grabber.getDuration().toDouble(), seconds * 1000.0)
        val thumbSize = MySize(maxWidth, maxHeight)
        val side = BitmapUtils.fitInside(MySize(grabber.width, grabber.height), maxWidth, maxHeight)
        val interval = 1000f / fps
        val encoder = FrameExporter(dstwebppath, false, true, side.width, side.height, fps, WebpEncoder(interval.toInt()))
        var index = 0
        var time = 0.0
        while (time < end) {
            val frame = grabber.getThumbnail(Math.round(time), thumbSize)
            if (frame != null) {
                encoder.queueFrame(frame, (index * interval).toDouble())
                index++
            }
            time += interval
        }
        encoder.finish()
    }

    /**
     * 返回音频的片段
     * @param dstaudio 返回的音频
     * @param from_ms 从from_ms毫秒处开始(包含[from_ms])
     * @param end_ms 到end_ms毫秒处结束(包含[end_ms]), end_ms<=from_ms或者[from_ms]<0时返回整个音频
     * @param progress 进度监听器
     * */
    @WorkerThread
    fun exportAudio(localmedia:String,dstaudio:String,from_ms:Long,end_ms:Long, progress: DownloadListener?) {
        progress?.onBegin()
        // A valid range (from_ms >= 0 and end_ms > from_ms) cuts the segment; anything else,
        // including equal bounds, exports the whole audio.
        val source= if(end_ms > from_ms && from_ms >= 0) {
            AudioSegment(localmedia, from_ms,end_ms)
        }
        else {
            AudioSegment(localmedia)
        }
        var currentTime = source.from
        val endtime = source.end
        val bitrate = source.getBitrate()
        val handle = NativeMethods.audioEncode_begin(
            dstaudio,
            bitrate
        )
        // A zero handle means the native encoder could not open; the source is released before
        // reporting and throwing.
        if (handle == 0L) {
            source.release()
            val err = "failed to open audio encode,dstpath:$dstaudio"
            progress?.onError(err)
            throw IllegalStateException(err)
        }
        try {
            source.seekTo(currentTime)
            var audiosubtime: Long
            // Read at most 5000 ms of PCM per pass, so 12000 ms is read as 5000, 5000, 2000; a
            // null chunk writes nothing but time still advances.
            while (currentTime < endtime) {
                audiosubtime = Math.min(
                    5000,
                    endtime - currentTime
                )
                val audiodata = source.getPcmAtDuration(
                    audiosubtime
                )
                currentTime += audiosubtime
                if (audiodata != null) {
                    if (currentTime > endtime) {
                        //写入mute的音频数据
                        val neededBytes = PcmTimeUtils.durationMsToBytes(
                            audiosubtime
                        ).toInt()
                        val buffer =
                            ByteArray(neededBytes)
                        System.arraycopy(
                            audiodata,
                            0,
                            buffer,
                            0,
                            Math.min(
                                neededBytes,
                                audiodata.size
                            )
                        )
                        val written =
                            NativeMethods.audioEncode_writePCM(
                                handle,
                                buffer
                            )
                        //写入音频有可能失败
                        if (written < 0) {
                            throw IllegalStateException(
                                "failed to write pcm to audio file,$written"
                            )
                        }
                    } else {
                        val written = NativeMethods.audioEncode_writePCM(
                            handle,
                            audiodata
                        )
                        if (written < 0) {
                            throw IllegalStateException(
                                "failed to write pcm to audio file,$written"
                            )
                        }
                    }
                }
                // Progress is elapsed milliseconds since the segment start against the segment
                // length.
                progress?.onProgress(
                    currentTime - source.from,
                    source.getLength()
                )
            }
        } catch (e: Exception) {
            // On any failure both the source and the native handle are closed, the finish result
            // is ignored, and the exception goes back to the caller.
            source.release()
            NativeMethods.audioEncode_finish(
                handle
            )
            throw e
        }
        // Only a completed loop reaches this finish; a negative result is reported and thrown
        // after the source is released.
        val written = NativeMethods.audioEncode_finish(
            handle
        )
        source.release()
        if (written < 0) {
            val err = "failed to finish audio file:$written"
            progress?.onError(err)
            throw IllegalStateException(err)
        }
        progress?.onFinish()
    }
    @JvmStatic
    fun getDuration(path:String):Long {
        // Length as AudioSegment measures it, releasing the segment straight after.
        val segment = AudioSegment(path)
        val duration = segment.getLength()
        segment.release()
        return duration
    }

    /**
     * Any old dst is deleted first; any Throwable from QtFastStart is logged and gives false, and
     * the caller keeps using src.
     */
    fun moveMoovToHead(src: String, dst: String): Boolean {
        FileUtils.deleteFile(dst)
        return try {
            QtFastStart.fastStart(File(src), File(dst))
        } catch (t: Throwable) {
            AppLogger.error("MyMediaConvert", "moveMoovToHead failed,keep original (not stream-optimized): $t")
            false
        }
    }
    @WorkerThread
    fun convertImageToWebp(localpic: String, dstwebp: String, dstMaxWidth: Int, dstMaxHeight: Int, progress: DownloadListener? = null) {
        FileUtils.deleteFile(dstwebp)
        // A fresh source rather than a cached one, so it is recycled in finally.
        val grabber = MediaCodecFactory.createSource(localpic)
        try {
            val duration = grabber.getDuration()
            val fitInside = BitmapUtils.fitInside(
                MySize(grabber.width,grabber.height),
                dstMaxWidth, dstMaxHeight)
            progress?.onBegin()
            // A non-positive duration is treated as a still image: one thumbnail is saved, and a
            // decode failure goes to onError instead of being thrown.
            if (duration <= 0) {
                val bitmap = grabber.getThumbnail(0,fitInside)
                if (bitmap != null) {
                    BitmapUtils.saveAsWebp(dstwebp,bitmap)
                    progress?.onFinish()
                } else {
                    progress?.onError("failed to decode bitmap from path:$localpic")
                }
            } else {
                // Frames are sampled every 1000/fps ms at their real times, with 10 fps when the
                // source reports none; e.g. 10 fps over 250 ms gives frames at 0, 100, 200 and
                // progress 0, 40, 80.
                var fps = grabber.getScale()
                if(fps <= 0f) {
                    fps = 10f
                }
                var lastFrameTime = 0.0
                val interval = 1000 / fps
                val encoder = FrameExporter(dstwebp,false,true,fitInside.width,
                    fitInside.height,fps,WebpEncoder(interval.toInt()))
                // Do-while ensures at least one frame is attempted.
                do {
                    val frame = grabber.getFrameAt(lastFrameTime.toLong(), fitInside)
                    if (frame != null) {
                        encoder.queueFrame(frame, lastFrameTime)
                    }
                    progress?.onProgress((100*(lastFrameTime / duration.toDouble())).toLong(),100L)
                    lastFrameTime += interval
                }while(lastFrameTime < duration)
                encoder.finish()
                progress?.onFinish()
            }
        } finally {
            grabber.recycle()
        }
    }
    @WorkerThread
    fun resizeVideo(localvideo:String,dstVideo:String,dstMaxWidth:Int,dstMaxHeight:Int, progress: DownloadListener? = null):Boolean {
        progress?.onBegin()
        //source video frame rate,will use this to encode
        val grabber = VideoGrabber(localvideo)
        val frameRate = grabber.getFrameRate()
        // Video is encoded only with images and a positive frame rate, because the rate sets the
        // step between grabs.
        val hasVideo = grabber.hasImage() && frameRate > 0
        val hasAudio = grabber.hasAudio()
        val audiosegment = if (hasAudio) AudioSegment(localvideo) else null
        val fitInside = BitmapUtils.fitInside(grabber.getVideoSize(), dstMaxWidth, dstMaxHeight)
        //分辨率调整为偶数
        val maxWidth = fitInside.width
        // Each side is rounded up to even, e.g. 361x203 becomes 362x204.
        if (maxWidth % 2 != 0) {
            fitInside.width = maxWidth + 1
        }
        val maxHeight = fitInside.height
        if (maxHeight % 2 != 0) {
            fitInside.height = maxHeight + 1
        }
        val mediaWriter = FrameExporter(dstVideo,hasAudio,hasVideo,fitInside.width,fitInside.height,frameRate,Mp4Writer(false))

        var resizeSucceed = true
        try {
            val realDuration = grabber.getTotalDuration()
            var frametime = 0.0
            if (hasVideo) {
                val framerate = (1000 / frameRate).toFloat()
                val videoSize = grabber.getVideoSize()
                do {
                    // Each grab fills a pooled ARGB bitmap at the source size, while the
                    // FrameExporter was given the fitted size.
                    val framsize = BitmapPool.obtainArgb8888(videoSize.width, videoSize.height)
                    var grabret = grabber.grabFrame(
                        framsize,
                        frametime.toLong(),
                        true
                    )
                    // A non-zero grab result ends the video pass without failing the resize.
                    if (grabret != 0) {
                        AppLogger.error("resize","video grab return $grabret"+
                                ",from:"+frametime+",totalduration:"+realDuration)
                        break
                    }
                    mediaWriter.queueFrame(framsize!!, frametime)
                    frametime += framerate
                    // Video covers 0 to 70 percent and audio 70 to 100, so halfway through a 10000
                    // ms video reports 35 and halfway through its audio 85.
                    progress?.onProgress((100 * (frametime * 0.7 / realDuration.toDouble())).toLong(), 100)
                } while (frametime < realDuration)
            }
            if (hasAudio && audiosegment != null) {
                frametime = 0.0
                while (frametime < realDuration) {
                    val neededsize = Math.min(
                        5000,
                        (realDuration - frametime).toLong()
                    )
                    val bytes = audiosegment.getPcmAtDuration(neededsize)
                    if (bytes != null && bytes.isNotEmpty()) {
                        val samples = bytes.size
                        // Bytes become native-order 16-bit samples; an odd count rounds the array
                        // up and leaves the last short 0, e.g. 9 bytes give 5 shorts with 4
                        // filled.
                        val shorts = ShortArray((samples + 1) / 2)
                        ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer().get(shorts, 0, samples / 2)
                        mediaWriter.queueAudio(shorts, frametime.toLong())
                        progress?.onProgress(
                            (100 * (0.7 + frametime * 0.3 / realDuration.toDouble())).toLong(),
                            100
                        )
                    } else {
                        // A null or empty chunk ends the audio pass.
                        AppLogger.error(
                            "resize","audio grab return null "+
                                    ",from:"+frametime+",totalduration:"+realDuration)
                        break
                    }
                    frametime += neededsize.toDouble()
                }
            }
            mediaWriter.finish()
            progress?.onFinish()
        } catch (e: Exception) {
            // A failure still finishes the writer, reports the message and deletes the partial
            // output before false is returned.
            resizeSucceed = false
            AppLogger.error("resize","failed to resize video,localpath:$localvideo"
                +",dstwith:$dstMaxWidth,dstheight:$dstMaxHeight")
            AppLogger.error("resize",e)
            mediaWriter.finish()
            progress?.onError(e.message)
            FileUtils.deleteFile(dstVideo)
        }
        // Sources are released on both paths, after the writer has finished.
        grabber.release()
        audiosegment?.release()
        return resizeSucceed
    }
}
