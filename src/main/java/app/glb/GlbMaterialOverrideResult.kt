/*
 * Pairs an optional override attempt with its outcome and a media-readiness flag, which defaults
 * to true; the companion hands out one shared canceled result.
 */
package app.glb

import com.airbnb.lottie.model.pure3d.GlbMaterialOverrideOutcome

data class GlbMaterialOverrideResult(
    val attempt: GlbMaterialOverrideAttempt?,
    val outcome: GlbMaterialOverrideOutcome,
    val reflectionMediaReady: Boolean = true,
) {

    /**
     * Maps the boolean to SUCCESS or FAILURE; reflectionMediaReady keeps its default of true.
     */
    constructor(attempt: GlbMaterialOverrideAttempt, success: Boolean) : this(
        attempt,
        if (success) GlbMaterialOverrideOutcome.SUCCESS else GlbMaterialOverrideOutcome.FAILURE,
    )

    companion object {

        @JvmStatic
        val canceledResult: GlbMaterialOverrideResult
            get() = CANCELED_RESULT

        // Built once, so every read of canceledResult returns this same instance with a null
        // attempt.
        private val CANCELED_RESULT = GlbMaterialOverrideResult(null, GlbMaterialOverrideOutcome.CANCELED, true)
    }
}
