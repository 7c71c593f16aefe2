/*
 * On prepare, after the parent succeeds, the light id cached under this node's id is fetched or
 * created as a point light, and color, intensity, position and falloff are pushed to the Filament
 * light manager only when the light is new or the node changed.
 */
package app.render

import android.graphics.Color
import app.graph.Point3DNode
import app.graph.SceneNode
import app.render2.FilamentRenderer
import app.render2.Filament3DManager
import app.render2.toWorldPosition
import animation.keyframe.SceneHost
import com.google.android.filament.Colors

/**
 * Light node for a point light that writes its properties into a Filament light created once per
 * id and then reused from the layer manager's cache.
 */
class PointLight(name: String) : Point3DNode(name) {
    var lightId: Int? = null

    override fun prepare(
        owner: SceneNode?,
        roundId: Long,
        sceneRender: SceneHost,
        paras: Map<String, Any>
    ): Boolean {
        if (!super.prepare(owner, roundId, sceneRender, paras)) {
            return false
        }
        // The cast throws ClassCastException for any other SceneHost, so this node works only
        // under FilamentRenderer.
        sceneRender as FilamentRenderer
        val coordinates = sceneRender.coordinates
        val layerManager = sceneRender.layerManager
        lightId = layerManager.getCachedLight(id)
        // An unchanged node with an existing light makes no engine calls; a newly created light is
        // always written, even if the node reports no change.
        if (lightId == null || isChanged()) {
            if (lightId == null) {
                lightId = layerManager.createLight(id, Filament3DManager.LIGHT_TYPE_POINT)
            }
            val engine = layerManager.engine

            // Channels are scaled to 0..1 before the sRGB-to-linear conversion, e.g. 128 gives
            // about 0.502 and 255 gives 1.0; the alpha of intValue is ignored and 1.0 is passed
            // instead.
            val r = Color.red(intValue) / 255f
            val g = Color.green(intValue) / 255f
            val b = Color.blue(intValue) / 255f
            val srgb: FloatArray =
                Colors.toLinear(Colors.RgbaType.SRGB, r, g, b, 1.0f)

            val scenePos = toWorldPosition(position, coordinates)
            val i = engine.lightManager.getInstance(lightId!!)
            engine.lightManager.setColor(i, srgb[0], srgb[1], srgb[2])
            // Intensity comes from floatValue and the falloff from depth, while the position is
            // first converted to world space with the renderer's coordinates.
            engine.lightManager.setIntensity(i, floatValue)
            engine.lightManager.setPosition(i, scenePos.x, scenePos.y, scenePos.z)
            engine.lightManager.setFalloff(i, depth)
        }
        return true
    }

}
