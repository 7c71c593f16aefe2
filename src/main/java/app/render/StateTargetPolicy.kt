/*
 * The questions SlotStateTracker.sync asks: whether a slot may be removed or is blocked, whether a
 * state is accepted and stable, and whether an active state may be replaced.
 */
package app.render

import com.airbnb.lottie.model.pure3d.PureMaterialSlotKey
import layout.animation.nodes.filament.PureMaterialRenderState

internal interface StateTargetPolicy {
    fun isKeyRemovable(key: PureMaterialSlotKey): Boolean
    fun acceptsState(state: PureMaterialRenderState): Boolean
    fun isStateStable(state: PureMaterialRenderState): Boolean
    fun canReplace(previous: PureMaterialRenderState): Boolean
    fun isKeyBlocked(key: PureMaterialSlotKey): Boolean
}
