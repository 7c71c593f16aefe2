/*
 * Reports a material edit's outcome with its attempt, if any. Cancellation scope defaults to ASSET
 * and reflection media to ready.
 */
package app.glb

import com.airbnb.lottie.model.pure3d.MaterialEditCancellationScope
import com.airbnb.lottie.model.pure3d.MaterialEditOutcome

data class MaterialEditResult(
    val attempt: MaterialEditAttempt?,
    val outcome: MaterialEditOutcome,
    val cancellationScope: MaterialEditCancellationScope = MaterialEditCancellationScope.ASSET,
    val reflectionMediaReady: Boolean = true,
)
