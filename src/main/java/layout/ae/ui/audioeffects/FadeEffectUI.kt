/*
 * Builds a panel with two seek bars, one bound to fadeIn and one to fadeOut, each ranging from 0
 * to totalTime in steps of the composition's frame duration. A drag captures the starting value,
 * passes the released value to the property's A, and adds a FadeChangeAction holding the old and
 * new values to workspace.redoManager. Callbacks registered through a on each property refresh the
 * matching bar and label, and onDestroy disposes both returned tokens.
 */
package layout.ae.ui.audioeffects

import callback.ResultCallback
import android.content.Context
import android.view.LayoutInflater
import app.media.renderer.EffectUI
import app.ui.binding.FadeEffectBinding
import callbacks.EditorView
import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.ViewBaseImpl
import layout.maker.myseekbar.MySeekBar

class FadeEffectUI(context: Context, val workspace: EditorView, val totalTime: Double, val fadeIn: ObservableProperty<Long>, val fadeOut: ObservableProperty<Long>) :
        ViewBaseImpl(context), EffectUI {
    /**
     * Created before the init block runs, because Kotlin runs property initializers and init
     * blocks in declaration order, so setUpViews can rely on the binding.
     */
    val ff = FadeEffectBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        setUpViews()
    }

    override fun setActive(initAdd: Boolean) {
    }

    /**
     * Records one fade edit: perform passes newValue to the property's A and undo passes oldValue.
     */
    class FadeChangeAction(val value: ObservableProperty<Long>, val oldValue: Long, val newValue: Long) : UserAction() {
        override fun perform() {
            value.A(newValue)
        }

        override fun undo() {
            value.A(oldValue)
        }
    }

    /**
     * Declared below init, so these subscriptions are made only after setUpViews has set the first
     * bar value and label; each callback ignores its arguments and re-reads the property.
     */
    val fadeIntoken = fadeIn.a(object : ResultCallback<Long, Long> {
        override fun onResult(pre: Long?, new: Long?) {
            updateFadeInView()
        }
    })
    val fadeOutToken = fadeOut.a(object : ResultCallback<Long, Long> {
        override fun onResult(pre: Long?, new: Long?) {
            updateFadeOutView()
        }
    })

    override fun onDestroy() {
        super.onDestroy()
        fadeIntoken.dispose()
        fadeOutToken.dispose()
    }

    fun setUpViews() {
        ff.hideButton3.setOnClickListener {
            workspace.settings.backToMainPage()
        }
        // For example, a totalTime of 3000 with a frame duration of 40 gives 75 steps.
        ff.seekBar2.setMinAndMaxValue(0F, totalTime.toFloat(), workspace.composition.getFrameDuration().toFloat())
        ff.seekBar2.setValue(fadeIn.w()?.toFloat() ?: 0f)
        ff.seekBar2.setLimitMinAndMax(0F, totalTime.toFloat())
        // The label needs a non-null value: if w() returns null this throws, while the bar above
        // falls back to 0.
        ff.textView179.text = app.util2.TimeFormats.formatLocalizedDuration1(fadeIn.w()!!, context)
        ff.seekBar2.setOnSeekBarChangeListener(object : MySeekBar.MySeekBarListener {
            // value at the start of the drag, used as the undo state
            var oldValue = 0L
            override fun onStartTracking() {
                oldValue = fadeIn.w()!!
            }

            override fun onStopTracking(value: Float) {
                // Converting Float to Long truncates toward zero, so a release at 1234.9 stores
                // 1234.
                val newValue = value.toLong()
                fadeIn.A(newValue)
                // The action holds the value captured in onStartTracking, so undo returns to the
                // value from before the whole drag.
                workspace.redoManager.add(FadeChangeAction(fadeIn, oldValue, newValue))
            }

            // Only the label follows the drag; the property gets nothing until release.
            override fun onProgressChanged(progress: Float) {
                ff.textView179.text = app.util2.TimeFormats.formatLocalizedDuration1(progress.toLong(), context)
            }
        })
        ff.seekBar4.setMinAndMaxValue(0F, totalTime.toFloat(), workspace.composition.getFrameDuration().toFloat())
        ff.seekBar4.setValue(fadeOut.w()?.toFloat() ?: 0f)
        ff.seekBar4.setLimitMinAndMax(0F, totalTime.toFloat())
        ff.textView180.text = app.util2.TimeFormats.formatLocalizedDuration1(fadeOut.w()!!, context)
        ff.seekBar4.setOnSeekBarChangeListener(object : MySeekBar.MySeekBarListener {
            // value at the start of the drag, used as the undo state
            var oldValue = 0L
            override fun onStartTracking() {
                oldValue = fadeOut.w()!!
            }

            override fun onStopTracking(value: Float) {
                val newValue = value.toLong()
                fadeOut.A(newValue)
                workspace.redoManager.add(FadeChangeAction(fadeOut, oldValue, newValue))
            }

            override fun onProgressChanged(progress: Float) {
                ff.textView180.text = app.util2.TimeFormats.formatLocalizedDuration1(progress.toLong(), context)
            }
        })
    }

    /**
     * Runs inside the fadeIn callback and sets the bar and label there directly, without posting
     * to another thread.
     */
    fun updateFadeInView() {
        ff.seekBar2.setValue(fadeIn.w()?.toFloat() ?: 0f)
        ff.textView179.text = app.util2.TimeFormats.formatLocalizedDuration1(fadeIn.w()!!, context)
    }

    fun updateFadeOutView() {
        ff.seekBar4.setValue(fadeOut.w()?.toFloat() ?: 0f)
        ff.textView180.text = app.util2.TimeFormats.formatLocalizedDuration1(fadeOut.w()!!, context)
    }
}
