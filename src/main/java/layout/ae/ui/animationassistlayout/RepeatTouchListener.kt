/*
 * Turns a held touch into repeated callbacks. On ACTION_DOWN it calls onBegin and fires one
 * onRepeat at once; a Timer then posts message 0 after 500 ms and again every 50 ms. The handler
 * relays each message to onRepeat on the UI thread. ACTION_UP or ACTION_CANCEL cancels the timer,
 * drops pending messages and calls onEnd.
 */
package layout.ae.ui.animationassistlayout

import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.View
import app.util2.ThreadPools
import java.util.Timer
import java.util.TimerTask

class RepeatTouchListener(clickListener:PressListener) : View.OnTouchListener {

    val listener: PressListener = clickListener

    private var isPressed = false

    private var repeatTimer: Timer? = null

    // Message 0 triggers the repeat callback on the main thread
    var handler: Handler =
        object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    0 -> {
                        // Drops queued copies of message 0 so a slow UI thread does not build a
                        // backlog of repeats.
                        removeMessages(msg.what)
                        ThreadPools.runOnUiThread {
                            listener.onRepeat()
                        }
                    }
                }
            }
        }
        private set

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            isPressed = true
            listener.onBegin()
            handler.sendEmptyMessage(0)
            // Cancels a timer left from an earlier down, so only one timer ticks.
            repeatTimer?.cancel()
            repeatTimer = Timer()
            repeatTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    handler.sendEmptyMessage(0)
                }
            }, 500, 50)
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            repeatTimer?.run {
                cancel()
                repeatTimer = null
            }
            handler.removeMessages(0)
            listener.onEnd()
        }
        // Consuming every event keeps the view's own touch handling from running.
        return true
    }
}
