/*
 * Plays a preview of a Lottie composition, with optional layer audio and an image sequence, driven
 * by one VideoPlaybackLoop. play() first builds renderers on a pool thread through
 * collectClocksAsync: an audio clock from the ImageLayer tracks in layers, and an
 * ImageSequenceClock that draws into imageView. Back on the main thread it creates the loop in
 * microseconds, applies any seek requested earlier, and marks the loop ready. PlaybackListener
 * feeds frame-snapped times back into playbackTime and, optionally, into the composition. The
 * stopped flag, set by release(), is checked at each step so late callbacks do nothing.
 */
package app.editor

import android.widget.ImageView
import app.audio.AudioClip
import app.audio.AudioPlaybackClock
import app.audio.ImageSequenceClock
import app.audio.PlaybackControl
import app.audio.VideoPlaybackLoop
import app.callback.ActionCallback
import app.config.MakerHub
import app.media.renderer.PlaybackRenderer
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.ThreadPools
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.ImageLayer
import com.elrirel.R

/**
 * 带音频播放的图层预览播放器
 *
 * - 播放音频状态：playAudio == true
 * - 播放图片状态：playPicture == true
 *
 */
class LayerPreviewPlayer @JvmOverloads constructor(
    val composition: LottieComposition,
    val imageView: ImageView?,
    private val playAudio: Boolean,
    private val playPicture: Boolean,
    private val playFromMs: Double = 0.0,
    private val playEndMs: Double? = null,
    private val videoFirst: Boolean = false
) {
    /**
     * startAction runs from the listener's release callback, while endAction runs from its play
     * and onPrepare callbacks.
     */
    var startAction: Runnable? = null
    var endAction: Runnable? = null

    /**
     * Read on the pool thread when play() gathers audio, so setLayers must be called before
     * play().
     */
    val layers = ArrayList<Layer>()

    /** 当前的播放循环 */
    private var currentPlayer: VideoPlaybackLoop? = null

    /** 当前播放进度，由播放回调更新 */
    @Volatile
    var playbackTime: Double = 0.0

    /** 是否已停止 */
    var stopped = false
        /**
         * Only release() sets this and nothing resets it, so a released player cannot be started
         * again.
         */
        private set

    /** 播放器创建前的 seek 请求，在 play() 中执行；-1 表示没有 */
    private var pendingSeekMs: Long = -1L

    /**
     * 异步收集 MediaClock 列表
     */
    fun collectClocksAsync(callback: ActionCallback<List<PlaybackRenderer>>) {
        ThreadPools.executeOnNetworkPool {
            val clocks = ArrayList<PlaybackRenderer>()
            // The image clock gets autoStartLoop true only when an audio clock was created; with
            // pictures alone it is false.
            var autoStartLoop = false
            val audioClock = if (playAudio) createClockFromLayers() else null
            if (audioClock != null) {
                clocks.add(audioClock)
                autoStartLoop = true
            }
            if (playPicture) {
                // With no end given, playback runs to the value from composition.getRootModel().getPlaybackEnd().
                val endMs = playEndMs ?: composition.getRootModel().getPlaybackEnd()
                // imageView is asserted non-null, so playPicture requires an ImageView.
                clocks.add(ImageSequenceClock(autoStartLoop, composition, playFromMs, endMs, imageView!!, videoFirst))
            }
            // The result goes back on the main thread, where play() builds the loop.
            ThreadPools.postOnMain { callback.doAction(clocks) }
        }
    }

    /**
     * 接收 VideoPlaybackLoop 的回调，更新播放进度并执行开始/结束动作
     */
    private inner class PlaybackListener(
        private val updateProgressOnPlay: Boolean
    ) : PlaybackControl {
        /**
         * -1.0 marks that no time has been reported yet, so the first seekTo applies unless the
         * player is stopped.
         */
        private var lastPlaybackTime = -1.0

        override fun onPrepare() {
            // Unless already stopped, onPrepare runs endAction and shows the fail_play toast when
            // imageView provides a context.
            ThreadPools.runOnUiThread {
                if (stopped) return@runOnUiThread
                endAction?.run()
                val ctx = imageView?.context
                if (ctx != null) ToastUtils.showShortToast(ctx, R.string.fail_play)
            }
        }

        override fun play() {
            endAction?.run()
        }

        override fun pause() {}

        override fun seekTo(time_ms: Long) {
            // Times are snapped to a frame first, so repeated seekTo calls that land on the same
            // frame time update playbackTime only once.
            val newTime = composition.snapToFrame(time_ms.toDouble())
            if (lastPlaybackTime == -1.0 || lastPlaybackTime != newTime) {
                // Checked after the comparison, so once stopped neither playbackTime nor
                // lastPlaybackTime changes.
                if (stopped) return
                playbackTime = newTime
                lastPlaybackTime = playbackTime
                // Only with updateProgressOnPlay is the composition itself moved to the new time;
                // otherwise only playbackTime changes.
                if (updateProgressOnPlay) {
                    composition.setCurrentTime(playbackTime)
                }
            }
        }

        override fun release() {
            startAction?.run()
        }
    }

    fun play(updateProgressOnPlay: Boolean) {
        collectClocksAsync { clocks ->
            if (stopped) return@collectClocksAsync

            // Playback needs at least one renderer that exposes a media clock; when neither audio
            // nor picture produced a renderer, the list is empty and this branch is taken.
            val hasMediaClock = clocks.any { it.getMediaClock() != null }
            if (!hasMediaClock) {
                AppLogger.error("LayerPreview", "failed to find media clock")
                ToastUtils.showShortToast(MakerHub.getCurrentActivity(), R.string.fail_play)
                return@collectClocksAsync
            }

            // Millisecond bounds become microseconds, with fractions truncated: playFromMs 1500.25
            // gives startUs 1500250, and a null playEndMs gives a null end position.
            val endUs = playEndMs?.times(1000)
            val startUs = (playFromMs * 1000).toLong()
            val endPositionUs = endUs?.toLong()

            val listener = PlaybackListener(updateProgressOnPlay)
            val player = VideoPlaybackLoop(clocks, startUs, endPositionUs, listener, true)
            currentPlayer = player

            player.requestPrepare()

            // 处理延迟的 seek 请求（在播放启动前执行）
            if (pendingSeekMs >= 0) {
                // pendingSeekMs already holds the scaled value from seek(), so it is passed on
                // unchanged and then cleared so that it is applied only once.
                player.requestSeek(pendingSeekMs)
                pendingSeekMs = -1L
            }

            player.requestSetReady(true)

            // If release() was called while we were preparing, immediately stop
            if (stopped) {
                currentPlayer?.requestStop(false)
            }
        }
    }

    fun seek(time_ms: Double) {
        // With a loop present, the seek goes straight to it; before play() has created one, the
        // value is kept for play(). Either way it is time_ms × 1000, so 2.5 becomes 2500, and a
        // later seek overwrites an earlier pending one.
        if (currentPlayer != null) {
            currentPlayer?.requestSeek((time_ms * 1000).toLong())
            pendingSeekMs = -1L
        } else {
            pendingSeekMs = (time_ms * 1000).toLong()
        }
    }

    /**
     * Replaces the list's contents rather than the list object, so the val reference stays the
     * same.
     */
    fun setLayers(layers: List<Layer>) {
        this.layers.clear()
        this.layers.addAll(layers)
    }

    /**
     * 收集图层中的音轨并创建音频时钟，没有音轨时返回 null
     */
    fun createClockFromLayers(): PlaybackRenderer? {
        val tracks = ArrayList<AudioClip>()
        for (layer in layers) {
            // Only ImageLayer layers can carry audio; layers whose ia() returns null add nothing.
            if (layer is ImageLayer) {
                val track = layer.buildAudioTrack()
                if (track != null) {
                    tracks.add(track)
                }
            }
        }

        // All tracks from every ImageLayer go into a single AudioPlaybackClock, in layer order;
        // with none, null lets play() continue with the picture clock alone.
        if (tracks.size > 0) {
            return AudioPlaybackClock(tracks, videoFirst)
        }
        return null
    }

    fun release() {
        // stopped is set first so that a pending collectClocksAsync result or a listener callback
        // sees it and returns. Clearing currentPlayer afterwards makes a later seek be stored as
        // pending.
        stopped = true
        currentPlayer?.requestStop(false)
        currentPlayer?.requestRelease()
        currentPlayer = null
    }

}
