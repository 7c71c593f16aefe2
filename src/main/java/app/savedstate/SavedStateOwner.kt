package app.savedstate

import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

/**
 * A lifecycle owner that also exposes a registry for saved state.
 */
interface SavedStateOwner : SavedStateRegistryOwner {

    /**
     * The [SavedStateRegistry] owned by this [SavedStateOwner].
     *
     * @return The [SavedStateRegistry] owned by this [SavedStateOwner].
     * @see SavedStateRegistry
     */
    override val savedStateRegistry: SavedStateRegistry
}
