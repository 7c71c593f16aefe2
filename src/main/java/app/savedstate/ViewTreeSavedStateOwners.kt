package app.savedstate

import android.view.View
import androidx.savedstate.R

/**
 * Set the tag of [SavedStateOwner] on the given [View].
 *
 * @receiver the [View] for which the [SavedStateOwner] is associated with.
 * @param owner the [SavedStateOwner] associated with the [View].
 */
@JvmName("set")
internal fun View.setSavedStateOwner(owner: SavedStateOwner?) {
    // Stores the owner under the savedstate library's view tree tag id. A null owner clears the
    // tag.
    setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
