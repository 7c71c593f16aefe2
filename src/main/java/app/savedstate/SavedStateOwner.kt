package app.savedstate

import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry

/**
 * A lifecycle owner that also exposes a registry for saved state.
 */
interface SavedStateOwner : LifecycleOwner {

    /**
     * The [SavedStateRegistry] owned by this [SavedStateOwner].
     *
     * @return The [SavedStateRegistry] owned by this [SavedStateOwner].
     * @see SavedStateRegistry
     */
    val savedStateRegistry: SavedStateRegistry
}
