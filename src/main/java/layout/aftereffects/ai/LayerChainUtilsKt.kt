package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.CompositionModel

/**
 * Walks this layer and each parent from J3() until null; every one must pass d6, Y6 and have A3()
 * exactly 1.
 */
internal fun CompositionModel.allLayersVisible(): Boolean =
    generateSequence(this) { it.J3() }.all { layer ->
        !layer.d6() && !layer.Y6() && layer.A3() == 1f
    }
