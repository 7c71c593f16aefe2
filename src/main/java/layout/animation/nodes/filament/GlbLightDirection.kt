/*
 * Represents a unit-length light direction. Every factory normalizes its input or returns a shared
 * default built from DirectionalLight.DEFAULT_DIRECTION. ofScene reads the image light of a
 * layer's 3D scene, and createSafe rejects vectors it cannot normalize.
 */
package layout.animation.nodes.filament

import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.persist.Point3D
import dratetec.DirectionalLight
import kotlin.math.abs
import kotlin.math.sqrt

data class GlbLightDirection(val x: Float, val y: Float, val z: Float) {
    companion object Factory {
        /**
         * Built once, through createNormalized, which skips the finiteness and length checks in
         * createSafe.
         */
        private val DEFAULT = createNormalized(DirectionalLight.DEFAULT_DIRECTION.x, DirectionalLight.DEFAULT_DIRECTION.y, DirectionalLight.DEFAULT_DIRECTION.z)

        fun getDefault(): GlbLightDirection {
            return DEFAULT
        }

        private fun createNormalized(nx: Float, ny: Float, nz: Float): GlbLightDirection {
            // Example: (3, 0, 4) has length 5, so s = 0.2 and the result is (0.6, 0, 0.8).
            val s = 1f / sqrt(nx * nx + ny * ny + nz * nz)
            return GlbLightDirection(nx * s, ny * s, nz * s)
        }

        /**
         * The direction of the image light active in the 3D scene of [layer]'s composition, or the
         * default direction when there is none.
         */
        fun ofScene(layer: Layer): GlbLightDirection {
            // A null at any step of the chain, including a null keyframe value, yields the
            // default.
            val direction = layer.getContainerParent()?.getScene3D()?.findImageLight()?.directionKeyframes?.value as Point3D? ?: return getDefault()
            return createSafe(direction.x, direction.y, direction.z)
        }

        fun createSafe(nx: Float, ny: Float, nz: Float): GlbLightDirection {
            // NaN or infinite components fall back to the default direction
            if (!(abs(nx) <= Float.MAX_VALUE && abs(ny) <= Float.MAX_VALUE && abs(nz) <= Float.MAX_VALUE)) {
                return getDefault()
            }
            val lenSq = nx * nx + ny * ny + nz * nz
            // Finite components can still overflow the squared length to infinity, and lengths at
            // or below 1e-12 would give a huge or infinite scale.
            if (abs(lenSq) > Float.MAX_VALUE || lenSq <= 1e-12f) {
                return getDefault()
            }
            return createNormalized(nx, ny, nz)
        }
    }

    fun toArray(): FloatArray {
        return floatArrayOf(x, y, z)
    }
}
