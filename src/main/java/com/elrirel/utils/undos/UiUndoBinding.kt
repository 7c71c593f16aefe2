/*
 * Binds a delegated property to an ObservableProperty and adds one DependencyValueAction to
 * MyUndoManager for every assignment that differs from what dependency.w() returns. Unlike
 * DependencyUndoBinding, it groups nothing: each write is its own undo step, and null is written
 * through like any other value. Listener registration, the weakly held UI, the delayed first
 * refresh and handing the listener to dependency.h on pop follow the same pattern as
 * DependencyUndoBinding.
 */
package com.elrirel.utils.undos

import app.async.HideListener
import app.util2.ThreadPools
import callback.ResultCallback
import com.airbnb.lottie.model.ObservableProperty
import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

class UiUndoBinding<T, TUI>(
    private val refreshUIOnUpdate: Boolean, private val dependency: ObservableProperty<T>, uiObj: TUI,
    private val undoManager: MyUndoManager,
    private val refreshUI: ResultCallback<TUI, ObservableProperty<T>>
) {
    private val uiRef: WeakReference<TUI> = WeakReference(uiObj)

    private val updateListener: ResultCallback<T, T> = createUpdateListener(WeakReference(this))

    init {
        dependency.a(updateListener)

        if (uiObj is PopCallbackHost) {
            ThreadPools.postOnMain(Runnable {
                registerUiCallback(
                    this@UiUndoBinding
                )
            })
        }

        // The first refresh is posted with a delay of 50 instead of running in the constructor.
        ThreadPools.postOnMainWithDelay(Runnable {
            refreshDelayed(
                this@UiUndoBinding
            )
        }, 50)
    }

    @Throws(Throwable::class)
    protected fun finalize() {
        dependency.h(updateListener)
    }


    private var updating = false
    val isUpdating: Boolean
        get() = updating

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        return dependency.w()
    }

    private companion object {
        // Holds the binding weakly so the dependency's listener list does not keep it alive.
        private fun <T, TUI> createUpdateListener(
            ref: WeakReference<UiUndoBinding<T, TUI>>
        ): ResultCallback<T, T> = object : ResultCallback<T, T> {
            override fun onResult(oldValue: T, newValue: T) {
                val binding = ref.get() ?: return
                if (!binding.isUpdating) {
                    if (oldValue != newValue)
                        refreshOnChange(binding)
                }
            }
        }

        private fun <T, TUI> refreshDelayed(binding: UiUndoBinding<T, TUI>) {
            binding.refreshUI()
        }

        private fun <T, TUI> registerUiCallback(binding: UiUndoBinding<T, TUI>) {
            val refObj = binding.uiRef.get()
            val host = refObj
            if (host is PopCallbackHost) {
                // When the host invokes its callbacks, this listener goes to dependency.h and
                // stops triggering refreshes for this binding.
                host.addOnpopCallback(HideListener  { unregisterListener(binding) })
            }
        }

        private fun <T, TUI> refreshOnChange(binding: UiUndoBinding<T, TUI>) {
            binding.refreshUI()

        }

        private fun <T, TUI> unregisterListener(binding: UiUndoBinding<T, TUI>) {
            binding.dependency.h(binding.updateListener)
        }
    }


    fun refreshUI() {
        val ui = uiRef.get()
        if (ui != null) {
            refreshUI.onResult(ui, dependency)
        }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        // Equal values return before anything is written, so repeating an assignment records no
        // undo step.
        if (value == dependency.w()) return
        // Set before the write, so updateListener skips the refresh that the write would trigger;
        // refreshUIOnUpdate decides whether this binding refreshes instead.
        updating = true
        val oldValue = dependency.w()
        dependency.A(value)
        updating = false
        if (refreshUIOnUpdate) {
            refreshUI()
        }
        // For example, if dependency.w() reads 3, assigning 4 adds DependencyValueAction(4, 3):
        // undo passes 3 to dependency.A and perform passes 4. The action is added after the write,
        // so the undo manager receives a change that has already been applied.
        val userAction =
            DependencyValueAction<T>(value, oldValue, dependency)
        undoManager.add(userAction)
    }


}
