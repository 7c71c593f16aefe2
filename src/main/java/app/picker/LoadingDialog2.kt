/*
 * Wraps a dialog that shows either a spinner with a message, or a circular percentage with elapsed
 * and remaining time, plus a banner ad. Callers may report progress and remaining time from any
 * thread, because both setters post their work to the UI thread. The first setRemainTime call
 * starts a one-second Timer that refreshes the elapsed time measured from show(), so show() should
 * come first. The back key and the close view both run the same cancel path: dismiss, stop the
 * timer, notify cancelListener, set cancelled and cancel cancelHandler.
 */
package app.picker

import ads.AdViewManager
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.dialog.DialogBuilder
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.ThreadPools
import app.util2.TimeFormats
import com.dinuscxj.progressbar.CircleProgressBar
import com.elrirel.R
import java.util.Timer
import java.util.TimerTask

class LoadingDialog2(activity: FragmentActivity, model: Int, text: Int) {
    private val textId: Int
    private val loadingBar: ProgressBar
    private val circleProgress: CircleProgressBar
    private val totalTimeView: TextView
    private val remainView: TextView

    /**
     * Cancelled by both cancel paths together with the cancelled flag, so callers holding it see
     * the same cancel.
     */
    val cancelHandler = CancelToken()
    val dialog: DialogBuilder
    var cancelled = false
    var cancelListener: DialogInterface.OnCancelListener? = null
    /**
     * Created by the first remaining-time update; cancelled on dismiss and on either cancel path.
     */
    var timer: Timer? = null
    val bannerContainer: FrameLayout
    /**
     * Set by show(); elapsed time is measured from it, so it stays 0 until the dialog is shown.
     */
    private var startTime = 0L
    /**
     * Divisor for the percentage in updateProgress. It starts at 100 and setMax only accepts
     * positive values, so it is never zero.
     */
    private var maxProgress = 0
    lateinit var myAdView: AdViewManager


    init {

        //建立DialogBuilder

        this.textId = text

        dialog = DialogBuilder.newInstance(activity, R.layout.loading_with_cancel_dialog)
        // Returning true consumes the back key; other keys return false and get normal handling.
        dialog.setOnKeyListener { di, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss()
                timer?.cancel()
                cancelListener?.onCancel(dialog)
                cancelled = true
                cancelHandler.cancel()
                AppLogger.error("test", "onkeyback cancel")
                return@setOnKeyListener true
            }

            return@setOnKeyListener false
        }
        // Stops the ticking whichever way the dialog goes away, including a plain dismiss().
        dialog.setOnDismissListener {
            timer?.cancel()
        }


        bannerContainer = dialog.getView(R.id.bannerContainer) as FrameLayout

        val cancelId = R.id.textView129
        dialog.setCloseViews(cancelId)
            .setWidthRatio(0.8).setCancelable(false)


        // A value of 0 means no message resource, so the layout's own text stays.
        if (text != 0) {
            dialog.setText(R.id.tv, text)
        }

        loadingBar = dialog.findViewById<View>(R.id.loading) as ProgressBar
        circleProgress = dialog.findViewById<View>(R.id.circleprogress) as CircleProgressBar
        totalTimeView = dialog.findViewById<TextView>(R.id.totaltime)!!
        remainView = dialog.findViewById<TextView>(R.id.remain)!!


        // Only the spinner mode (LoadingDialog.MODE_SPINNER) shows the spinner and message; every
        // other model shows the circle with elapsed and remaining time.
        if (model == LoadingDialog.MODE_SPINNER) {
            circleProgress.visibility = View.GONE
            loadingBar.visibility = View.VISIBLE
            dialog.findViewById<View>(R.id.tv)!!.visibility = View.VISIBLE
            totalTimeView.visibility = View.GONE
            remainView.visibility = View.GONE
        } else {
            loadingBar.visibility = View.GONE
            circleProgress.visibility = View.VISIBLE
            dialog.findViewById<View>(R.id.tv)!!.visibility = View.GONE
            totalTimeView.visibility = View.VISIBLE
            remainView.visibility = View.VISIBLE
        }

        // Left blank until the first setRemainTime fills both views.
        totalTimeView.text = ""
        remainView.text = ""

        // Runs the same steps as the back key handler, for taps on the close view.
        dialog.setClickListener({ view, b ->
            b.dismiss()
            timer?.cancel()
            cancelListener?.onCancel(b)
            cancelled = true
            cancelHandler.cancel()
            AppLogger.error("test", "cancel")
        }, cancelId)

        loadAd(activity)
        maxProgress = 100
    }


    fun dismiss() {
        dialog.dismiss()
    }

    val isShowing: Boolean
        get() = dialog.isShowing

    fun loadAd(activity: FragmentActivity) {
        myAdView = AdViewManager()
        myAdView.showAd(activity, bannerContainer)
    }

    /**
     * The circle always runs from 0 to 100 because updateProgress converts progress to a
     * percentage. Values of 0 or less are ignored and keep the previous maximum.
     */
    fun setMax(value: Int) {
        if (value > 0) {
            maxProgress = value
            if (circleProgress != null) {
                circleProgress.setMax(100)
            }
        }
    }

    /**
     * Scales a 0 to 1 fraction to the current maximum. For example, with a max of 250, a fraction
     * of 0.5 gives 125, which shows as 50%.
     */
    fun setProgressFraction(fraction: Double) {
        setProgress((maxProgress * fraction).toInt())
    }

    fun setProgress(progress: Int) {
        ThreadPools.runOnUiThread { updateProgress(progress, this) }
    }

    /**
     * Also refreshes the elapsed time and, on the first call, starts the one-second ticker.
     */
    fun setRemainTime(time: Long) {
        ThreadPools.runOnUiThread { updateRemain(this, time) }

    }

    /**
     * Elapsed time counts from when the dialog is shown, not from construction.
     */
    fun show() {
        dialog.show()
        startTime = System.currentTimeMillis()
    }

    fun updateTotalTime() {
        val nt = System.currentTimeMillis()
        val passed = nt - startTime
        val timeStr = TimeFormats.formatHms(passed)

        totalTimeView.text = dialog.context.getString(R.string.totaltime) +
                " " + timeStr

    }

    /**
     * Runs on the Timer's own thread, so it posts the refresh to the UI thread instead of touching
     * views directly.
     */
    internal class TickTask(private val owner: LoadingDialog2) : TimerTask() {
        override fun run() {
            ThreadPools.runOnUiThread { tickTotalTime(owner) }
        }

    }

    companion object {
        private fun updateProgress(progress: Int, owner: LoadingDialog2) {
            var prog = progress
            // Integer percentage of maxProgress: with a max of 250, progress 50 gives 50*100/250 =
            // 20.
            prog = progress * 100 / owner.maxProgress
            if (owner.circleProgress != null) {
                owner.circleProgress.setProgress(prog)
            }
        }

        private fun updateRemain(owner: LoadingDialog2, remain: Long) {
            // Without a context there are no strings to format, so it returns before touching
            // views or starting the timer.
            if (owner.dialog.context == null) {
                return
            }
            owner.updateTotalTime()

            val timeStr =
                TimeFormats.formatHms(remain)
            owner.remainView
                .text = owner.dialog.context.getString(R.string.remaintime) +
                    " " + timeStr
            // The null check makes repeated updates share one Timer; the first tick comes after
            // one second, then one every second.
            if (owner.timer == null) {
                owner.timer = Timer()
                owner.timer!!.schedule(
                    TickTask(owner),
                    1000, 1000
                )
            }


        }

        private fun tickTotalTime(owner: LoadingDialog2) {
            owner.updateTotalTime()
        }
    }
}
