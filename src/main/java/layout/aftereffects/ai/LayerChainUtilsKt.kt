package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.CompositionModel

/**
 * Walks this layer and each parent from getContainerParent() until null; every one must pass hasTimeEffects, isReversed and have getSpeed()
 * exactly 1.
 */
internal fun CompositionModel.allLayersVisible(): Boolean =
    generateSequence(this) { it.getContainerParent() }.all { layer ->
        !layer.hasTimeEffects() && !layer.isReversed() && layer.getSpeed() == 1f
    }
