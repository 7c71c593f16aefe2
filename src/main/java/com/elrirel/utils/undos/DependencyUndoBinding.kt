/*
 * Binds a delegated property to an ObservableProperty so that a series of non-null assignments
 * becomes one undo step. setValue forwards each new value to the dependency and keeps the value
 * from before the first change. A null assignment then adds one DependencyValueAction covering the
 * whole series to MyUndoManager. updateListener calls refreshUI only for changes this binding did
 * not write itself, and a PopCallbackHost UI gets a callback that hands the listener to
 * dependency.h.
 */
package com.elrirel.utils.undos

import app.async.HideListener
import app.util2.ThreadPools
import callback.ResultCallback
import com.airbnb.lottie.model.ObservableProperty
import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

class DependencyUndoBinding<T, TUI>(
    private val refreshUIOnUpdate: Boolean, private val dependency: ObservableProperty<T>, uiObj: TUI,
    private val undoManager: MyUndoManager,
    private val refreshUI: ResultCallback<TUI, ObservableProperty<T>>
) {
    private val uiRef: WeakReference<TUI> = WeakReference(uiObj)

    /**
     * Built once and stored, because the same instance is passed to dependency.a here and later to
     * dependency.h.
     */
    private val updateListener: ResultCallback<T, T> = createUpdateListener(WeakReference(this))

    init {
        dependency.a(updateListener)

        // The weakly held UI may be gone by the time this posted call runs, so registerUiCallback
        // checks the host again.
        if (uiObj is PopCallbackHost) {
            ThreadPools.postOnMain(Runnable {
                registerUiCallback(
                    this@DependencyUndoBinding
                )
            })
        }

        // The first refresh is posted with a delay of 50 instead of running in the constructor; it
        // does nothing if the UI has been collected by then.
        ThreadPools.postOnMainWithDelay(Runnable {
            refreshDelayed(
                this@DependencyUndoBinding
            )
        }, 50)
    }

    @Throws(Throwable::class)
    protected fun finalize() {
        dependency.h(updateListener)
    }


    /**
     * True only around the dependency.A call in setValue, so the listener skips refreshes caused
     * by this binding's own writes.
     */
    private var updating = false
    val isUpdating: Boolean
        get() = updating

    // value before the first of a series of changes; committed as one undo step when null is set
    private var pendingOldValue: T? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        return dependency.w()
    }

    private companion object {
        // Holds the binding weakly so the dependency's listener list does not keep it alive.
        private fun <T, TUI> createUpdateListener(
            ref: WeakReference<DependencyUndoBinding<T, TUI>>
        ): ResultCallback<T, T> = object : ResultCallback<T, T> {
            override fun onResult(oldValue: T, newValue: T) {
                val binding = ref.get() ?: return
                if (!binding.isUpdating) {
                    // Equal old and new values cause no refresh.
                    if (oldValue != newValue)
                        refreshOnChange(binding)
                }
            }
        }

        private fun <T, TUI> refreshDelayed(binding: DependencyUndoBinding<T, TUI>) {
            binding.refreshUI()
        }

        private fun <T, TUI> registerUiCallback(binding: DependencyUndoBinding<T, TUI>) {
            val refObj = binding.uiRef.get()
            val host = refObj
            if (host is PopCallbackHost) {
                host.addOnpopCallback(HideListener { unregisterListener(binding) })
            }
        }

        private fun <T, TUI> refreshOnChange(binding: DependencyUndoBinding<T, TUI>) {
            binding.refreshUI()

        }

        private fun <T, TUI> unregisterListener(binding: DependencyUndoBinding<T, TUI>) {
            binding.dependency.h(binding.updateListener)
        }
    }


    /**
     * Does nothing once the UI object has been collected; otherwise passes it and the dependency
     * to the constructor's refreshUI callback.
     */
    fun refreshUI() {
        val ui = uiRef.get()
        if (ui != null) {
            refreshUI.onResult(ui, dependency)
        }
    }

    /**
     * For example, if dependency.w() reads 5, assigning 7 and then 9 keeps pendingOldValue at 5;
     * assigning null, with w() now reading 9, adds DependencyValueAction(9, 5).
     */
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        if (value != null) {
            if (value != dependency.w()) {
                val oldValue = dependency.w()
                updating = true
                dependency.A(value)
                if (pendingOldValue == null) {
                    pendingOldValue = oldValue
                }
                updating = false
                if (refreshUIOnUpdate) {
                    refreshUI()
                }
            }
        } else if (pendingOldValue != null) {
            // A series that ends at its starting value adds no undo step.
            if (dependency.w() != pendingOldValue) {
                val userAction =
                    DependencyValueAction(dependency.w(), pendingOldValue, dependency)
                // Cleared before the action is added, so the next non-null assignment starts a new
                // series.
                pendingOldValue = null

                undoManager.add(userAction)
            }
        }
    }


}
