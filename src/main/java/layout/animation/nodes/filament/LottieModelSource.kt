package layout.animation.nodes.filament

import app.glb.MaterialAssetIdentity
import app.glb.MaterialEditAttempt
import app.render.AttemptTracker
import com.airbnb.lottie.model.layer.n_2
import com.airbnb.lottie.persist.Point3D

/**
 * Exposes the model's material edit attempts, identity, time and light direction through the
 * AttemptTracker interface.
 */
class LottieModelSource(private val model: n_2) : AttemptTracker {
    override fun attempts(): MutableList<MaterialEditAttempt> {
        return model.b0().S()
    }

    override fun addAttempt(attempt: MaterialEditAttempt) {
        model.b0().C(attempt)
    }

    override fun removeAttempt(attempt: MaterialEditAttempt) {
        model.b0().D(attempt)
    }

    override fun identity(): MaterialAssetIdentity {
        return model.b0().h()
    }

    override fun setIdentity(identity: MaterialAssetIdentity) {
        model.b0().u(identity)
    }

    override fun time(): Double {
        return this.model.n().M4()
    }

    /**
     * Falls back to the default direction when the image light, its position or its value is
     * missing; otherwise the value is normalized through createSafe.
     */
    override fun lightDirection(): GlbLightDirection {
        val imageLight = model.n().J3().Ic()?.ma()
        val direction = imageLight?.position?.h() as Point3D? ?: return GlbLightDirection.getDefault()
        return GlbLightDirection.Factory.createSafe(direction.x, direction.y, direction.z )
    }

}
