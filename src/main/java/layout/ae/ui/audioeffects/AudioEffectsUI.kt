/*
 * Drives an audio panel for one ImageLayer: a waveform visualizer fed from the layer's audio
 * track, beat markers, zoom buttons, and entries to the fade, pitch and speed screens. Beats live
 * in layer-local time in the beats list and the visualizer, while the layer and the undo actions
 * use global time; toLocalTime and toGlobalTime convert between them. Audio is built on a
 * non-network pool and handed to the visualizer on the main thread, guarded by a CancelToken so
 * the newest audio change wins. Listeners for layer audio, the composition clock and beats are
 * registered in init and removed in onDestroy.
 */
package layout.ae.ui.audioeffects

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import app.async.HideListener
import app.audio.AudioSampleSource
import download.DownloadListener
import app.ui.binding.AudioEffectsUiBinding
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.ListUtils
import app.util2.ThreadPools
import app.util2.TimeFormats
import app.media.renderer.EffectUI
import callbacks.EditorView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.ImageLayer
import com.elrirel.R
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.ViewBaseImpl
import layout.ae.ui.tools.SpeedAdjustUI

class AudioEffectsUI(context: Context, val workspace: EditorView, val imageLayer: ImageLayer) : ViewBaseImpl(context), EffectUI {
    private var rangeListener: HideListener? = null
    private var layerListener: ImageLayer.AudioChangeListener? = null
    private var frameListener: LottieComposition.n_2? = null

    /**
     * Beat times in layer-local time (global time minus the layer offset getInPoint), kept in the same
     * order as the visualizer's beats.
     */
    private val beats = ArrayList<Double>()

    /**
     * A null list gives an empty result; order is kept so indexes line up with the visualizer's
     * beats.
     */
    private fun toLocalBeats(beats: List<Double>?): List<Double> {
        var result = ArrayList<Double>()
        beats?.let {
            for (b in beats) {
                result.add(toLocalTime(b))
            }
        }
        return result
    }

    private fun toLocalTime(time: Double): Double {
        return time - imageLayer.getInPoint()
    }

    private fun toGlobalTime(time: Double): Double {
        return time + imageLayer.getInPoint()
    }

    /**
     * Float.MAX_VALUE marks "not read yet"; the first zoom click loads the visualizer's
     * currentDensity before stepping from it.
     */
    private var timeDensity = Float.MAX_VALUE

    /**
     * Replaced on each audio change. The old token is cancelled, so a build still running for
     * earlier audio drops its result.
     */
    private var cancelToken = CancelToken()

    private val binding: AudioEffectsUiBinding = AudioEffectsUiBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        bindListeners()

        binding.visualizer.apply {
            readListener = object : DownloadListener {
                override fun onBegin() {
                    binding.titleText104.text = "0%"
                }

                override fun onProgress(curr: Long, total: Long) {
                    // An unknown total of 0 leaves the text as is; the value is truncated, e.g. 37
                    // of 200 gives 18%.
                    if (total <= 0) return
                    binding.titleText104.text = "${(curr * 100 / total)}%"
                }

                override fun onFinish() {
                    binding.titleText104.text = "100%"
                }

                override fun onError(error: String?) {

                }
            }
        }
        binding.visualizer.apply {
            // A stored maximum that truncates to 0 counts as unknown, and the visualizer keeps its
            // own value.
            if (imageLayer.getMaxSampleAbsValue().toInt() != 0) {
                maxSampleAbsValue = imageLayer.getMaxSampleAbsValue()
            }
        }
        // 注册 音频变化监听
        val audioListener = object : ImageLayer.AudioChangeListener {
            override fun onAudioChanged() {
                // Cancelling before the new token is captured makes any earlier build or pending
                // post see cancellation and stop.
                cancelToken.cancel()
                cancelToken = CancelToken()
                val ct = cancelToken
                ThreadPools.submitNonNetwork(Runnable {
                    if (ct.checkCancelled()) {
                        return@Runnable
                    }

                    // A null track ends the task and leaves the visualizer's current stream in
                    // place.
                    val clip = imageLayer.buildAudioTrack() ?: return@Runnable
                    val source = AudioSampleSource(clip)

                    ThreadPools.postOnMain {
                        // Checked again on the main thread, because another audio change may have
                        // arrived during the build.
                        if (ct.checkCancelled()) {
                            return@postOnMain
                        }
                        binding.visualizer.setRawAudioStream(source)
                    }
                })
            }
        }
        imageLayer.audioListeners.add(audioListener)
        layerListener = audioListener

        val clockListener = object : LottieComposition.n_2 {
            // Both a and c show the clock only while the composition plays; when it is paused,
            // scrolling drives the time instead (see onScrollChange).
            override fun a(time: Double) {
                ThreadPools.runOnUiThread {
                    if (workspace.composition.isPlaying()) {
                        val localTime = toLocalTime(time)
                        // The visualizer gets layer-local milliseconds while the title is
                        // formatted from global time. For example, clock 5000 with in point 2000
                        // puts the cursor at 3000, but the title is built from 5000.
                        binding.visualizer.setCurrentTimeMs(localTime.toLong())
                        binding.titleText104.text = "${TimeFormats.formatSecondsMillis(time.toLong())}s"
                    }
                }
            }

            override fun c(time: Double) {
                ThreadPools.runOnUiThread {
                    if (workspace.composition.isPlaying()) {
                        val localTime = toLocalTime(time)
                        binding.visualizer.setCurrentTimeMs(localTime.toLong())
                        binding.titleText104.text = "${TimeFormats.formatSecondsMillis(time.toLong())}s"
                    }
                }
            }

            override fun b(time: Double) {

            }
        }
        workspace.composition.addFrameListener(clockListener)
        frameListener = clockListener

        // Beat changes made elsewhere (undo, redo) are shown; rangeListener unsubscribes on destroy.
        val beatListener = Runnable {
            ThreadPools.runOnUiThread {
                syncBeats()
            }
        }
        imageLayer.beatListeners.add(beatListener)
        rangeListener = HideListener { imageLayer.beatListeners.remove(beatListener) }
    }

    private fun bindListeners() {
        binding.run {
            hideButton.setOnClickListener { v: View? ->
                onUndoClick(v)
            }
            imageView4.setOnClickListener { v: View? ->
                onDensityDecreaseClick(v)
            }
            imageView12.setOnClickListener { v: View? ->
                onDensityIncreaseClick(v)
            }

            visualizer.setOnScrollListener { offsetX: Int ->
                onScrollChange(offsetX)
            }
            visualizer.setOnBeatSelectChange { selectedBeat: Double? ->
                updateBeatButton(selectedBeat)
            }

            fadeText.setOnClickListener { v: View? ->
                openFadeEffect()

            }
            pitchText.setOnClickListener { v: View? ->
                openPitchEffect()
            }

            trackBeatText.setOnClickListener { v ->
                onToggleClick(v)
            }
            titleText182.setOnClickListener { v: View? ->
                onBeatButtonClick(v)
            }
            titleText183.setOnClickListener { v: View? ->
                onClearClick(v)
            }
            speedText.setOnClickListener { v ->
                onSpeedClick(v)
            }
        }
        // 给通知音符的列表
        val async: () -> Unit = {
            val clip = imageLayer.buildAudioTrack()
            val source = if (clip != null) AudioSampleSource(clip) else null
            ThreadPools.postOnMain(Runnable {
                if (source != null) {
                    binding.visualizer.setRawAudioStream(source)
                }
                binding.visualizer.setCurrentTimeMs(toLocalTime(workspace.composition.getCurrentTime()).toLong())
                var b = toLocalBeats(imageLayer.getBeats())

                // An empty layer list skips both the local beats and the visualizer.
                if (b.size > 0) {
                    beats.addAll(b)
                    val converted: MutableCollection<Double> = ArrayList()
                    for (d in b) {
                        converted.add(d as Double)
                    }
                    binding.visualizer.setBeats(converted)
                }
            })
        }

        ThreadPools.submitNonNetwork(Runnable { async() })
    }

    /**
     * 点击退出，返回到音频编辑UI
     */
    private fun onUndoClick(v: View?) {
        workspace.settings.pop()
    }

    /**
     * 点击增高波形
     */
    private fun onDensityIncreaseClick(v: View?) {
        // Steps by 1 at or above 1 and by 0.1 below it, so 0.5 goes to 0.6 and 2 goes to 3; there
        // is no upper limit.
        if (timeDensity == Float.MAX_VALUE) {
            timeDensity = binding.visualizer.currentDensity
        }
        timeDensity = if (timeDensity >= 1.0f) {
            timeDensity + 1
        } else {
            timeDensity + 0.1f
        }

        binding.visualizer.setTimeDensityPerPixel(timeDensity)
    }

    /**
     * 点击降低波形
     */
    private fun onDensityDecreaseClick(v: View?) {
        if (timeDensity == Float.MAX_VALUE) {
            timeDensity = binding.visualizer.currentDensity
        }
        // Steps by 1 above 1 and by 0.1 at or below it, so 1.5 goes to 0.5 and 1.0 goes to 0.9.
        // The floor below keeps it at 0.1 or more.
        timeDensity = if (timeDensity > 1.0f) {
            timeDensity - 1
        } else {
            timeDensity - 0.1f
        }

        if (timeDensity < 0.1) {
            timeDensity = 0.1f
        }

        binding.visualizer.setTimeDensityPerPixel(timeDensity)
    }

    private fun onBeatButtonClick(v: View?) {
        toggleBeat()
    }

    private fun onClearClick(v: View?) {
        clearBeats()
    }

    private fun onSpeedClick(v: View?) {
        openSpeedAdjust()
    }

    /**
     * 时间轴滚动时更新时间显示
     */
    private fun onScrollChange(temp: Int) {
        // The visualizer's time is snapped to a composition frame, and the title shows the snapped
        // value.
        val audioTime = workspace.composition.snapToFrame(binding.visualizer.currentTimeMs)
        binding.titleText32.text = "${binding.visualizer.documentX}/${binding.visualizer.documentWidth}"
        binding.titleText104.text = "${TimeFormats.formatSecondsMillis(audioTime.toLong())}s"
        // Skips moving the workspace while the clock runs; the time then comes from playback.
        if (!workspace.composition.isPlaying()) {
            workspace.setZoom(toGlobalTime(audioTime))
        }

    }

    private fun onToggleClick(v: View?) {
        // The toggle's selected state alone decides whether the add/remove and clear buttons are
        // shown.
        v!!.isSelected = !v.isSelected;
        if (v.isSelected) {
            binding.titleText182.visibility = VISIBLE
            binding.titleText183.visibility = VISIBLE
        } else {
            binding.titleText182.visibility = GONE
            binding.titleText183.visibility = GONE
        }
    }

    private fun toggleBeat() {
        // Tag 1, set by updateBeatButton when no beat is selected, adds a beat at the cursor; any
        // other tag removes the selected beat. With no tag set yet, nothing happens.
        val tagInt = binding.titleText182.tag as? Int ?: return

        if (tagInt == 1) {
            // Snaps in global time and then converts back, so the stored local beat falls on a
            // composition frame.
            val globalTime = workspace.composition.snapToFrame(toGlobalTime(binding.visualizer.currentTimeMs))
            val localTime = toLocalTime(globalTime)
            AppLogger.error("aeffect", "add or remove beat at time:${localTime}")

            // An exact match means a beat already sits there; then nothing is added and no undo
            // step is recorded.
            val t = beats.find {
                it == localTime
            }
            if (t == null) {
                beats.add(localTime)
                binding.visualizer.addBeat(localTime)

                imageLayer.addBeat(globalTime)
                workspace.redoManager.add(BeatAction(imageLayer, true, globalTime))
            }
        } else {
            val selectedBeat = binding.visualizer.selectedBeat
            // Remove mode is reached only through tag 2, which is set when a beat is selected; a
            // null selection here throws.
            if (selectedBeat == null) {
                AppLogger.error("audio", "selected beat is null on remove")
                throw java.lang.IllegalStateException("selected beat is null on remove")
            }
            beats.remove(selectedBeat)
            binding.visualizer.removeBeat(selectedBeat)
            // The layer and the undo action get global time; the local list and the visualizer get
            // local time.
            imageLayer.removeBeat(toGlobalTime(selectedBeat))

            workspace.redoManager.add(BeatAction(imageLayer, false, toGlobalTime(selectedBeat)))
        }
    }

    private fun updateBeatButton(selectedBeat: Double?) {

        if (selectedBeat != null) {
            binding.titleText182.setText(R.string.removebeat)
            binding.titleText182.tag = 2
        } else {
            binding.titleText182.setText(R.string.addbeat)
            binding.titleText182.tag = 1
        }
    }

    private fun clearBeats() {
        // Clears only when the layer has beats, so no empty undo step is recorded.
        if (imageLayer.getBeats().isNotEmpty()) {
            // A copy is taken before setBeats replaces the list, so undo can restore the old beats.
            val old = ArrayList(imageLayer.getBeats())
            imageLayer.setBeats(ListUtils.getScratchList())
            workspace.redoManager.add(ClearBeatsAction(imageLayer, old))
        }
    }

    private fun openFadeEffect() {
        val mainLength = imageLayer.getDuration()
        val length = if (imageLayer.isSpeedChanged()) {
            // When isSpeedChanged holds, the main length is divided by getSpeed before being passed to the fade UI.
            mainLength / imageLayer.getSpeed()
        } else {
            mainLength
        }

        workspace.settings.push(
            FadeEffectUI(
                context,
                workspace,
                length,
                imageLayer.fadeInAnimatable,
                imageLayer.fadeOutAnimatable
            )
        )
    }

    private fun openPitchEffect() {
        workspace.settings.push(PitchEffectUI(context, workspace, imageLayer.pitchAnimatable))
    }

    /**
     * initAdd is true on first showing, when the crop region is set to the layer's span from
     * getInPoint to getPlaybackEnd.
     */
    override fun setActive(initAdd: Boolean) {
        if (initAdd) {
            workspace.setCropRegion(imageLayer.getInPoint(), imageLayer.getPlaybackEnd())
        } else {
            // Back on top (a speed or pitch screen above it closed): the layer's audio is
            // prepared again before the panel is used.
            workspace.videoEditView.waitForAudio {
            }
        }
    }

    private fun openSpeedAdjust() {
        val comp = workspace

        comp.settings.push(SpeedAdjustUI(context, imageLayer, comp))
    }

    /**
     * 从图层同步节拍到自己的beats
     */
    private fun syncBeats() {
        // Compares element by element with the cached local beats. Only when the size or any value
        // differs does it replace both the list and the visualizer's beats, so an unchanged layer
        // list leaves the visualizer untouched.
        val local = toLocalBeats(imageLayer.getBeats())

        var correct = local.size == beats.size

        if (correct) {
            for (i in local.indices) {
                if (local[i] != beats[i]) {
                    correct = false
                    break
                }
            }
        }

        if (correct) {
            return
        }

        beats.clear()
        beats.addAll(local)
        binding.visualizer.setBeats(local)
    }

    /**
     * 关闭时移除监听并刷新预览
     */
    override fun onDestroy() {
        super.onDestroy()
        // Stops reading and clears the progress listener first, so no later progress callback
        // writes to the title.
        binding.visualizer.stopReading()

        binding.visualizer.readListener = null

        val stream = binding.visualizer.rawAudioStream

        stream?.stop()

        val maxV = binding.visualizer.maxSampleAbsValue
        // Short.MAX_VALUE counts as not measured. Any other maximum is stored on the layer, where
        // the check in init picks it up when a panel is next built for it.
        if (maxV != Short.MAX_VALUE) {
            imageLayer.setMaxSampleAbsValue(maxV)
        }
        imageLayer.audioListeners.remove(layerListener)
        rangeListener?.onHide()

        workspace.composition.removeFrameListener(frameListener)

        workspace.refreshPreview()

        // On close, the workspace is moved to the cursor's global time.
        var globalTime = toGlobalTime(binding.visualizer.currentTimeMs)

        workspace.setZoom(globalTime)
    }

    /**
     * Undo step for one beat in global time: perform repeats the add or remove, and undo does the
     * opposite.
     */
    internal class BeatAction(
        private val imageLayer: ImageLayer,
        private val isAdd: Boolean,
        private val beat: Double
    ) : UserAction() {
        override fun perform() {
            if (isAdd) {
                imageLayer.addBeat(beat)
            } else {
                imageLayer.removeBeat(beat)
            }
        }

        override fun undo() {
            if (isAdd) {
                imageLayer.removeBeat(beat)
            } else {
                imageLayer.addBeat(beat)
            }
        }
    }

    /**
     * perform clears the layer's beats again, and undo restores the list that was copied before
     * clearing.
     */
    internal class ClearBeatsAction(
        private val imageLayer: ImageLayer,
        private val oldBeats: List<Double>
    ) :
        UserAction() {
        override fun perform() {
            imageLayer.setBeats(ListUtils.getScratchList())
        }

        override fun undo() {
            imageLayer.setBeats(oldBeats)
        }
    }
}
