/*
 * Builds a pitch panel with a seek bar from 0 to 6 in steps of 0.01, a label showing the value
 * times 50, and a reset control that passes 1 to the property's A. Each drag release and each
 * reset adds a PitchChangeAction with the before and after values to workspace.redoManager. A
 * subscription made in setUpViews refreshes the bar and label through the UI thread and is
 * disposed in onDestroy.
 */
package layout.ae.ui.audioeffects

import callback.ResultCallback
import app.async.Disposable
import android.content.Context
import android.view.LayoutInflater
import app.media.renderer.EffectUI
import app.ui.binding.PitchAdjustUiBinding
import app.util2.ThreadPools
import callbacks.EditorView
import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.ViewBaseImpl
import layout.maker.myseekbar.MySeekBar

class PitchEffectUI(context: Context, val workspace: EditorView, val pitch: ObservableProperty<Float>) :
        ViewBaseImpl(context), EffectUI {
    /**
     * Declared above ff and init, so its null initializer runs first and the token assigned in
     * setUpViews during init is kept.
     */
    var observerToken: Any? = null

    val ff = PitchAdjustUiBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        setUpViews()
    }

    override fun setActive(initAdd: Boolean) {
    }

    class PitchChangeAction(val pitch: ObservableProperty<Float>, val oldValue: Float, val newValue: Float) : UserAction() {
        override fun perform() {
            pitch.A(newValue)
        }

        override fun undo() {
            pitch.A(oldValue)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        (observerToken as Disposable?)?.dispose()
    }

    fun setUpViews() {
        ff.hideButton.setOnClickListener {
            workspace.settings.backToMainPage()
        }
        ff.seekBarWithAddAndMinus.setMinAndMaxValue(0F, 6F, 0.01F)
        ff.seekBarWithAddAndMinus.setValue(pitch.w()!!)
        // Label scale: a pitch of 1 shows 50.0 and the maximum of 6 shows 300.0.
        ff.textView179.text = (pitch.w()!! * 50).toString()
        ff.seekBarWithAddAndMinus.setOnSeekBarChangeListener(object : MySeekBar.MySeekBarListener {
            // value at the start of the drag, used as the undo state
            var oldValue = 1F
            override fun onStartTracking() {
                oldValue = pitch.w()!!
            }

            override fun onStopTracking(value: Float) {
                ff.textView179.text = (pitch.w()!! * 50).toString()
                pitch.A(value)
                workspace.redoManager.add(PitchChangeAction(pitch, oldValue, value))
            }

            override fun onProgressChanged(progress: Float) {
                ff.textView179.text = (progress * 50).toString()
            }
        })
        // reset to the default pitch
        ff.textView181.setOnClickListener {
            // Captures the current value first, so undoing a reset returns to it.
            val oldValue = pitch.w()!!
            pitch.A(1F)
            workspace.redoManager.add(PitchChangeAction(pitch, oldValue, 1F))
        }
        observerToken = pitch.a(object : ResultCallback<Float, Float> {
            override fun onResult(pre: Float?, new: Float?) {
                // View updates go through ThreadPools.uithread rather than running directly in the
                // callback.
                ThreadPools.uithread {
                    updatePitchView()
                }
            }
        })
    }

    fun updatePitchView() {
        ff.seekBarWithAddAndMinus.setValue(pitch.w()!!)
        ff.textView179.text = (pitch.w()!! * 50).toString()
    }
}
