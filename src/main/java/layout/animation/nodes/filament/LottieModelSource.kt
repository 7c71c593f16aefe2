package layout.animation.nodes.filament

import app.glb.MaterialAssetIdentity
import app.glb.MaterialEditAttempt
import app.render.AttemptTracker
import com.airbnb.lottie.model.layer.Pure3DMeshModel

/**
 * Exposes the model's material edit attempts, identity, time and light direction through the
 * AttemptTracker interface. An attempt added here was applied (success); one removed failed.
 */
internal class LottieModelSource(private val model: Pure3DMeshModel) : AttemptTracker {
    override val attempts: List<MaterialEditAttempt>
        get() = model.b0().getAttempts()

    override fun addAttempt(attempt: MaterialEditAttempt) {
        model.b0().succeedAttempt(attempt)
    }

    override fun removeAttempt(attempt: MaterialEditAttempt) {
        model.b0().failAttempt(attempt)
    }

    override fun identity(): MaterialAssetIdentity {
        return model.b0().currentIdentity()
    }

    /**
     * The node hands back the identity it last rendered when it goes away; edits still pending
     * under that identity can no longer be shown, so they are cancelled.
     */
    override fun setIdentity(identity: MaterialAssetIdentity) {
        model.b0().cancelEditsFor(identity)
    }

    override val time: Double
        get() = this.model.n().getCurrentKeyframeTime()

    /**
     * Falls back to the default direction when the scene has no image light; otherwise its
     * direction is normalized through createSafe.
     */
    override val layout: GlbLightDirection
        get() = GlbLightDirection.ofScene(model.n())
}
