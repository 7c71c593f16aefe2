/*
 * Binds two switches to a shadow-cast and a shadow-receive boolean property and keeps them in step
 * both ways. A user toggle writes the property through A and adds a ShadowToggleAction to the redo
 * manager. The lambdas given to each property's a call refreshSwitches, which resets both switches
 * from w(). The duringFresh flag makes the switch listeners ignore the changes refreshSwitches
 * itself causes. Each switch's text style follows its checked state.
 */
package layout.ae.ui.texteditlayout

import app.async.Disposable
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import app.ui.binding.ShadowOptionUiBinding
import callbacks.EditorView
import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.R
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.ViewBaseImpl
import java.lang.ref.WeakReference
import app.util2.AppLogger

internal class ShadowOptionUI(
    shadowCast: ObservableProperty<Boolean>,
    shadowReceive: ObservableProperty<Boolean>,
    workspace: EditorView
) : ViewBaseImpl(workspace.activity) {
    val ff: ShadowOptionUiBinding
    val workspace: EditorView
    val shadowCast: ObservableProperty<Boolean>
    val shadowReceive: ObservableProperty<Boolean>
    /**
     * This flag is true only inside refreshSwitches.
     */
    var duringFresh = false
    val shadowCastToken: Any?
    val shadowReceiveToken: Any?

    init {
        this.workspace = workspace
        this.shadowCast = shadowCast
        this.shadowReceive = shadowReceive
        ff = ShadowOptionUiBinding.inflate(LayoutInflater.from(context), this, true)
        // The lambdas capture this weak reference instead of the view, so they hold no strong
        // reference to it. Once the view is collected, get() returns null and they do nothing.
        val ref = WeakReference(this)
        shadowCastToken = shadowCast.a { _, _ ->
            ref.get()?.refreshSwitches()
        }
        shadowReceiveToken = shadowReceive.a { _, _ ->
            ref.get()?.refreshSwitches()
        }
        // Disposes both tokens returned by a. A null token is skipped by the safe call.
        addOnpopCallback {
            (shadowCastToken as Disposable?)?.dispose()
            (shadowReceiveToken as Disposable?)?.dispose()
        }
        bindListeners()
    }

    public override fun setActive(initAdd: Boolean) {}
    fun finalize() {
        AppLogger.error("shadow", "shadow finalize")
    }

    private fun bindListeners() {
        ff.hideButton.setOnClickListener { v: View? -> workspace.settings.pop() }
        // The !! throws if w() returns null. The same holds for every w() read in this class.
        ff.switch1.isChecked = shadowCast.w()!!
        if (shadowCast.w()!!) {
            ff.switch1.setSwitchTextAppearance(context, R.style.s_true)
        } else {
            ff.switch1.setSwitchTextAppearance(context, R.style.s_false)
        }
        ff.switch1.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            if (duringFresh) {
                return@setOnCheckedChangeListener
            }
            val prev = shadowCast.w()
            // v(false) is paired with v(true) in the finally block, so v(true) runs even if A or
            // the redo add throws.
            shadowCast.v(false)
            try {
                shadowCast.A(isChecked)
                if (isChecked) {
                    ff.switch1.setSwitchTextAppearance(context, R.style.s_true)
                } else {
                    ff.switch1.setSwitchTextAppearance(context, R.style.s_false)
                }
                // prev is read before A. The action stores it and later applies its opposite.
                workspace.redoManager.add(ShadowToggleAction(shadowCast, prev!!))
            } finally {
                shadowCast.v(true)
            }
        }
        ff.switch2.isChecked = shadowReceive.w()!!
        if (shadowReceive.w()!!) {
            ff.switch2.setSwitchTextAppearance(context, R.style.s_true)
        } else {
            ff.switch2.setSwitchTextAppearance(context, R.style.s_false)
        }
        ff.switch2.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            if (duringFresh) {
                return@setOnCheckedChangeListener
            }
            try {
                shadowReceive.v(false)
                val prev = shadowReceive.w()
                shadowReceive.A(isChecked)
                if (isChecked) {
                    ff.switch2.setSwitchTextAppearance(context, R.style.s_true)
                } else {
                    ff.switch2.setSwitchTextAppearance(context, R.style.s_false)
                }
                workspace.redoManager.add(ShadowToggleAction(shadowReceive, prev!!))
            } finally {
                shadowReceive.v(true)
            }
        }
    }

    private fun refreshSwitches() {
        // Setting isChecked fires the check listeners when the state changes. This flag makes them
        // return at once.
        duringFresh = true
        ff.switch1.isChecked = shadowCast.w()!!
        if (shadowCast.w()!!) {
            ff.switch1.setSwitchTextAppearance(context, R.style.s_true)
        } else {
            ff.switch1.setSwitchTextAppearance(context, R.style.s_false)
        }
        ff.switch2.isChecked = shadowReceive.w()!!
        if (shadowReceive.w()!!) {
            ff.switch2.setSwitchTextAppearance(context, R.style.s_true)
        } else {
            ff.switch2.setSwitchTextAppearance(context, R.style.s_false)
        }
        duringFresh = false
    }

    /**
     * Holds only the value from before the toggle. perform writes its opposite and undo writes it
     * back.
     */
    class ShadowToggleAction(
        private val target: ObservableProperty<Boolean>,
        private val oldValue: Boolean
    ) : UserAction() {
        public override fun perform() {
            target.A(!oldValue)
        }

        public override fun undo() {
            target.A(oldValue)
        }
    }
}
