package app.savedstate

import android.os.Bundle
import androidx.annotation.MainThread
import androidx.lifecycle.Lifecycle
import androidx.savedstate.SavedStateRegistryController

class SavedStateRestarter private constructor(private val owner: SavedStateOwner) {
   private val controller = SavedStateRegistryController.create(owner)
   val savedStateRegistry = controller.savedStateRegistry

    private var isAttached: Boolean = false

    /**
     * Attach this object to its [owner][SavedStateOwner].
     *
     * After this method is called, you can use [.performSave] to save state
     * held by the associated `owner`.
     *
     * This method should only be called once. The exception to this is if you
     * call [.performRestore] without having called this
     * method. In that case, [SavedStateRestarter] will call `attach` internally.
     *
     * @throws IllegalStateException if the owner's lifecycle is no longer in the
     * {@code Lifecycle.State.INITIALIZED} state
     */
    @MainThread
    fun attach() {
        // Attaching is only allowed while the lifecycle is still INITIALIZED, so it must happen
        // during owner construction.
        val lifecycle = owner.lifecycle
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) {
            "Restarter must be created only during " +
                    "owner's initialization stage"
        }

        // The Recreator is added as an observer before the registry attaches, so it listens from
        // the earliest lifecycle state.
        controller.performAttach()
        // The flag lets performRestore attach lazily when attach was never called.
        isAttached = true
    }

    /**
     * Call this method to restore state from a previous saved state.
     *
     * This method may be called at any point before the `owner`'s
     * {@link Lifecycle} has reached the {@link Lifecycle.State#STARTED} state.
     * If this object is not attached yet, {@link #attach()} is called first.
     *
     * @param savedState The persistent state for this `owner`, or {@code null}
     * if no previous state was saved.
     * @throws IllegalStateException if the {@link Lifecycle} of the `owner` has reached the
     * {@link Lifecycle.State#STARTED} state.
     */
    @MainThread
    fun performRestore(savedState: Bundle?) {
        // Attach runs first, so its INITIALIZED check also applies to a lazy restore.
        if (!isAttached) {
            attach()
        }

        val lifecycle = owner.lifecycle
        // Restoring is rejected once the owner reaches STARTED, because registered components may
        // already have read their state.
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            "performRestore cannot be called when owner is ${lifecycle.currentState}"
        }

        // A null bundle means there is no previous state to restore.
        controller.performRestore(savedState)
    }

    /**
     * Call this method to save state into the given bundle.
     *
     * {@code out} requires a non-null {@link Bundle}.
     *
     * @param outBundle the bundle in which to save the state
     */
    @MainThread
    fun performSave(outBundle: Bundle) {
        controller.performSave(outBundle)
    }

    companion object {

        /**
         * Unique factory method that creates a new instance
         * of `SavedStateRestarter`.
         *
         * @param owner the [SavedStateOwner] using this `SavedStateRestarter`
         * @return a new `SavedStateRestarter` instance
         */
        @JvmStatic
        fun create(owner: SavedStateOwner): SavedStateRestarter {
            // The constructor is private, so this is the only way to create an instance.
            return SavedStateRestarter(owner)
        }
    }
}
