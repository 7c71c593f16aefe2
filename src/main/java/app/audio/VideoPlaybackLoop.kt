/*
 * Drives a list of PlaybackRenderer objects on its own audio-priority HandlerThread as a small
 * playback state machine. The public request* methods only post messages. handleMessage then runs
 * the matching *Internal method on that thread, so renderer calls and playbackState changes happen
 * there, in message order. A DO_SOME_WORK message runs renderLoop, which checks renderer states,
 * moves the position forward from the MediaClock, renders each ready renderer, and then reposts
 * itself or stops once playback ends. Any error thrown while handling a message is caught in
 * handleMessage, which stops the renderers, stores the error in playbackState and calls
 * listener.onPrepare().
 */
package app.audio

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.Process
import app.media.renderer.PlaybackRenderer
import app.util2.AppLogger
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioSink
import com.google.android.exoplayer2.util.MediaClock
import java.io.IOException

/**
 * The renderers list is kept as given. endPositionUs may be null and is passed on unchanged to
 * replaceStream. With loopPlay, reaching the end seeks back to playFromUs instead of ending
 * playback.
 */
class VideoPlaybackLoop (
    renderers:List<PlaybackRenderer>,
    playFromUs:Long, playEndUs:Long?, listner: PlaybackControl?, private val loopPlay: Boolean): Handler.Callback {
    /**
     * Manages controlling a group of [Renderer component]s.
     */
    val renderers: List<PlaybackRenderer>
    private val startPositionUs:Long
    private val endPositionUs:Long?
    private val mediaClock: MediaClock


    private var released = false

    /**
     * May be null; every callback is made through ?., so the loop also runs without a listener.
     */
    private val listener:PlaybackControl ?
    private var ready = false
    private var prepareCount = 0

    /**
     * The position in microseconds. updatePosition only moves it forward, while seekInternal may
     * set it back.
     */
    private var positionUs:Long=0
    private var lastPositionUpdateMs:Long = 0
    private var playWhenReady = true

    private var playbackState:PlaybackState=PlaybackState().withStartPosition(C.TIME_UNSET)

    /** The thread on which all playback occurs.  */
    private val handlerThread:HandlerThread
    private val handler:Handler
    private val positionTracker= RateLimitedClock(2.0)
    init{
        this.renderers = renderers
        this.startPositionUs = playFromUs
        this.endPositionUs = playEndUs
        this.listener =  listner
        // When several renderers expose a clock, later ones overwrite earlier ones, so the last
        // non-null clock is used. If there is none, IllegalStateException is thrown before the
        // thread is started.
        var clock:MediaClock ?= null
        for(renderer in renderers)
            renderer.getMediaClock()?.also{
                clock=it
            }
        mediaClock=clock?:throw IllegalStateException("media clock is null")
        // The handler is bound to this thread's looper, with this object as its callback, so every
        // handleMessage call runs on this thread.
        handlerThread= HandlerThread("videoae palyer:Handler", Process.THREAD_PRIORITY_AUDIO)
        handlerThread.start()
        handler= Handler(handlerThread.looper, this)
    }

    @Throws(ExoPlaybackException::class, IOException::class)
    fun renderLoop() {
        val operationStartTimeMs=System.currentTimeMillis()
        // An idle or ended player does no work and does not reschedule. The loop stays stopped
        // until a prepare, seek or set-ready message posts DO_SOME_WORK again.
        if (playbackState.getState() == Player.STATE_IDLE || playbackState.getState() == Player.STATE_ENDED) {
            handler.removeMessages(RENDER_LOOP_MSG)
            AppLogger.error("ExoPlayerImplInternal", "player state is idle or end")
            return
        }
        // Starts true and is ANDed only with isEnded() of ready renderers. Renderers already in
        // STATE_ENDED are skipped, so a pass in which every renderer is ended counts as ended.
        var isEnded = true
        for (renderer in renderers) {
            // An idle renderer makes this pass return with nothing scheduled, so the loop waits until
            // another message restarts it; a buffering one pauses playback, and the
            // loop retries in 100 ms.
            if (renderer.getState() == Player.STATE_IDLE) {
                return
            } else if (renderer.getState() == Player.STATE_BUFFERING) {
                AppLogger.error("ExoPlayerImplInternal", "render state is buffering")
                setState(Player.STATE_BUFFERING)
                listener?.pause()
                scheduleNextLoop(operationStartTimeMs, 100)
                return
            }
        }
        // Reached only when no renderer is idle or buffering. A player left buffering by prepare,
        // a loop restart or an earlier buffering pass therefore becomes ready, and the listener
        // resumes.
        if (playbackState.getState() == Player.STATE_BUFFERING) {
            AppLogger.error("ExoPlayerImplInternal", "player state is buffering,so transfer to ready ")
            setState(Player.STATE_READY)
            listener?.play()
        }
        updatePosition()
        for(i in 0 until renderers.size) {
            val rend=renderers[i]
            var ended=rend.getState()== Player.STATE_ENDED
            if(ended){
                AppLogger.error("ExoPlayerImplInternal","render is ended on playing  ")
            }else{
                // Only a ready renderer renders; any other state that is not ended is treated as an error
                // and thrown.
                if(rend.getState()== Player.STATE_READY) {
                    try {
                        rend.render(positionUs)
                    } catch (e: AudioSink.InitializationException) {
                        AppLogger.error(
                            "ExoPlayerImplInternal",
                            "Audio output initialization failed",
                            e
                        )
                        // The error is stored first. The renderers are then stopped and the thread
                        // is quit by release(), so no later pass runs; the listener is told last.
                        playbackState = playbackState.withError(
                            ExoPlaybackException.createForRenderer(
                                e,
                                i,null, 4
                            )
                        )
                        try {
                            stopInternal(true, false, false)
                        } finally {
                            release()
                        }
                        listener?.onPrepare()
                        return
                    }
                } else {
                    throw IllegalStateException("render state is not ready")
                }
                isEnded = isEnded && rend.isEnded()
            }

        }

        // With loopPlay the seek is posted, not run now. SEEK_TO is queued ahead of the delayed
        // render message, so renderers are reset to startPositionUs before the next pass.
        if (isEnded) {
            if(!loopPlay){
                AppLogger.error("ExoPlayerImplInternal", "render is ended,so set to ended ")
                setState(Player.STATE_ENDED)
                stopRenderers()
                listener?.release()
            }else{
                AppLogger.error("ExoPlayerImplInternal", "render is ended,but need play loop,so set to buffering")
                setState(Player.STATE_BUFFERING)
                requestSeek(startPositionUs)
            }
        }

        // Stream errors are raised only while buffering. Anything thrown here reaches the catch
        // blocks in handleMessage.
        if (playbackState.getState() == Player.STATE_BUFFERING) {
            for (renderer in renderers) {
                renderer.maybeThrowStreamError()
            }
        }
        // Precedence reads this as (playWhenReady && READY) || BUFFERING. Buffering therefore
        // keeps the 10 ms cadence even when playWhenReady is false, while a ready but paused
        // player polls every 1000 ms.
        if (playWhenReady && playbackState.getState() == Player.STATE_READY
            || playbackState.getState() == Player.STATE_BUFFERING
        ) {
            scheduleNextLoop(operationStartTimeMs, 10)
        } else if (playbackState.getState() != Player.STATE_ENDED) {
            scheduleNextLoop(operationStartTimeMs, 1000)
        } else {
            handler.removeMessages(DO_SOME_WORK)
        }
    }
    @Throws(ExoPlaybackException::class)
    protected fun stopRenderer(renderer: PlaybackRenderer) {
        renderer.stop()
    }

    //<editor-fold desc="Constants">
    /** Internal messages that can be sent to [VideoPlaybackLoop] instance.  */
    companion object{
        private const val PREPARE = 0
        private const val SET_READY = 1
        private const val DO_SOME_WORK = 2
        private const val SEEK_TO = 3
        private const val STOP = 6
        private const val RELEASE = 7
        private const val RENDER_LOOP_MSG = 20

    }

    //</editor-fold>
    fun getErrorMessage(e: ExoPlaybackException): String {
        return if (e.type == ExoPlaybackException.TYPE_RENDERER) {
            "Renderer error: index= " + e.rendererIndex + ", format=" + e.rendererFormat
        } else "Playback error."
    }

    fun requestPrepare() {
        // Both flags are sent as 1, but prepareInternal only logs them.
        handler.obtainMessage(PREPARE, 1, 1).sendToTarget()
    }

    protected fun prepareInternal(resetPosition: Boolean, resetState: Boolean) {
        prepareCount++
        AppLogger.error("ExoPlayerImplInternal", "prepare $resetPosition,$resetState")
        // The first renderLoop pass in which no renderer is idle or buffering then switches the
        // player to ready and calls listener.play().
        setState(Player.STATE_BUFFERING)
        scheduleDoWork()
        AppLogger.error("ExoPlayerImplInternal", "finish preparing")
    }

    @Synchronized
    fun requestRelease() {
        // Uses the same monitor as the block in release(). Once released is set or the thread has
        // quit, nothing more is posted.
        if (released || !handlerThread.isAlive) {
            return
        }
        handler.sendEmptyMessage(RELEASE)
    }

    /**
     * Runs on the handler thread, from RELEASE or after an audio-sink failure. quit() drops
     * messages still queued, so pending renders and seeks never run. notifyAll wakes any thread
     * waiting on this object's monitor.
     */
    fun release() {
        AppLogger.error("ExoPlayerImplInternal", "release before")
        setState(Player.STATE_IDLE)
        handlerThread.quit()
        synchronized(this) {
            released = true
            (this as java.lang.Object).notifyAll()
        }
        AppLogger.error("ExoPlayerImplInternal", "release after")
    }

    /**
     * Schedules a render message as soon as possible.
     */
    fun scheduleDoWork() {
        // sendEmptyMessageAtTime takes an absolute uptime, and 5 ms is long past, so the message
        // is delivered as soon as the queue reaches it. Removing the old message first keeps at
        // most one DO_SOME_WORK queued.
        handler.removeMessages(DO_SOME_WORK)
        handler.sendEmptyMessageAtTime(DO_SOME_WORK, 5)
    }

    /**
     * Unknown message codes return false, which leaves them to the Handler itself. Every other
     * message, including a failing one, returns true.
     */
    override fun handleMessage(msg: Message): Boolean {
        try {
            when (msg.what) {
                PREPARE -> prepareInternal(msg.arg1 != 0, msg.arg2 != 0)
                SET_READY -> setReadyInternal(msg.arg1 != 0)
                DO_SOME_WORK -> renderLoop()
                SEEK_TO -> {
                    val seek=msg.obj as SeekPosition
                    seekInternal(seek)
                }
                STOP -> stopInternal(false, msg.arg1 != 0, true)
                RELEASE -> {
                    release()
                    return true
                }
                else -> return false
            }
        } catch (e: ExoPlaybackException ) {
            // Each failure path stops the renderers, which sets the state to idle and halts the
            // loop. It then stores the error in playbackState and calls listener.onPrepare().
            // Nothing is rethrown.
            AppLogger.error("ExoPlayerImplInternal", getErrorMessage(e), *arrayOf<Any>(e))
            stopInternal(true, false, false)
            playbackState=playbackState.withError(e)
            listener?.onPrepare()
        } catch (e: IOException) {
            AppLogger.error("ExoPlayerImplInternal", "Source error", e)
            stopInternal(false, false, false)
            playbackState=playbackState.withError(ExoPlaybackException.createForSource(e))
            listener?.onPrepare()
        } catch (e: RuntimeException) {
            // A renderer in an unexpected state throws IllegalStateException in renderLoop and
            // ends up here.
            AppLogger.error("ExoPlayerImplInternal", "Internal runtime error:$e")
            val error = ExoPlaybackException.createForUnexpected(e)

            stopInternal(true, false, false)
            playbackState=playbackState.withError(error)
            listener?.onPrepare()
        } catch (e: OutOfMemoryError) {
            AppLogger.error("ExoPlayerImplInternal", "Internal runtime error", e)

            val error = ExoPlaybackException.createForOutOfMemoryError(e)

            stopInternal(true, false, false)
            playbackState=playbackState.withError(error)
            listener?.onPrepare()
        }

        return true
    }


    private fun scheduleNextLoop(operationStartTimeMs: Long, intervalMs: Long) {
        handler.removeMessages(DO_SOME_WORK)
        // The interval is counted from the start of the pass. A pass started at 1000 ms with a 10
        // ms interval, checked at 1004, waits 6 ms. A pass that took 15 ms gives -5 and is sent
        // with 0 delay.
        val delayMs = operationStartTimeMs + intervalMs - System.currentTimeMillis()
        handler.sendEmptyMessageDelayed(DO_SOME_WORK, if (delayMs < 0) 0 else delayMs)
    }

    fun requestSeek(positionUs: Long) {
        // Posted, so the seek runs after any messages already queued.
        handler.obtainMessage(SEEK_TO,SeekPosition(positionUs)).sendToTarget()
    }

    @Throws(ExoPlaybackException::class)
    private fun seekInternal(seekPosition:SeekPosition) {
        // positionUs, the tracker and every renderer are reset together. Then scheduleDoWork
        // restarts the loop.
        positionUs=seekPosition.positionUs
        positionTracker.resetTo(positionUs)

        for (renderer in renderers) {
            renderer.resetPosition(positionUs)
        }
        updatePosition()
        scheduleDoWork()
    }

    fun requestSetReady(playWhenReady: Boolean) {
        AppLogger.error("ExoPlayerImplInternal", "pre set ready")
        handler.obtainMessage(SET_READY, if (playWhenReady) 1 else 0, 0).sendToTarget()
    }

    @Throws(ExoPlaybackException::class)
    private fun setReadyInternal(playWhenReady: Boolean) {
        Thread.currentThread().setName("audio play")
        AppLogger.error("ExoPlayerImplInternal", "setReady $playWhenReady")

        ready = false
        this.playWhenReady = playWhenReady
        // Pausing stops the renderers without changing playbackState. Resuming gives every
        // renderer its stream range again and restarts the loop.
        if (!playWhenReady) {
            stopRenderers()
            updatePosition()
        } else {
            enableRenderers()
            scheduleDoWork()
        }
    }

    private fun setState(state: Int) {
        if (playbackState.getState() != state) {
            playbackState=playbackState.withState(state)
        }
    }

    @Throws(ExoPlaybackException::class)
    fun enableRenderers() {
        ready = false
        for (i in renderers.indices) {
            val renderer = renderers[i]
            // Every renderer gets the fixed range from the constructor, not the current position.
            renderer.replaceStream(startPositionUs,endPositionUs)
        }
    }

    fun requestStop(reset: Boolean) {
        handler.obtainMessage(STOP, if (reset) 1 else 0, 0).sendToTarget()
    }

    private fun stopInternal(
        forceResetRenderers: Boolean,
        resetPositionAndState: Boolean,
        acknowledgeStop: Boolean
    ) {
        AppLogger.error("ExoPlayerImplInternal", "stop")

        // The idle state makes the next renderLoop pass return at once without rescheduling.
        prepareCount = 0
        setState(Player.STATE_IDLE)

        stopRenderers()
    }

    @Throws(ExoPlaybackException::class)
    private fun stopRenderers() {
        for (renderer in renderers) {
            stopRenderer(renderer)
        }
    }



    @Throws(ExoPlaybackException::class)
    private fun updatePosition() {
        val currentPositionUs: Long = mediaClock.getPositionUs()
        // Long.MIN_VALUE from the clock is skipped, which leaves the position and the listener
        // untouched.
        if (currentPositionUs != Long.MIN_VALUE) {
            if (currentPositionUs > this.positionUs) {
                this.positionUs = currentPositionUs
            }
            // The tracker receives wall-clock milliseconds as the elapsed time.
            val elapsedRealtimeUs: Long = System.currentTimeMillis()
            val positionUs:Long = positionTracker.update(currentPositionUs, elapsedRealtimeUs)

            // The listener is given milliseconds, and only when the tracked value changes. For
            // example, 2_500_000 µs is reported as seekTo(2500).
            if(playbackState.getPositionUs()!=positionUs) {
                listener?.seekTo(positionUs / 1000)
                lastPositionUpdateMs=System.currentTimeMillis()
                playbackState.setPositionUs(positionUs )
            }
        }
    }

    /**
     * Carried in Message.obj from requestSeek to seekInternal.
     */
    private class SeekPosition(val positionUs: Long)
}
