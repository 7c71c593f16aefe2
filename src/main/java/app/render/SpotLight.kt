/*
 * Spot light node that copies its node properties onto a Filament spot light during prepare. The
 * light is fetched from the layer manager's cache by node id, created once as LIGHT_TYPE_SPOT if
 * absent, and rewritten only when it is new or the node reports a change. Color, intensity,
 * position, falloff, direction and cone all come from inherited PointNode fields.
 */
package app.render

import android.graphics.Color
import app.graph.PointNode
import app.graph.SceneNode
import app.render2.FilamentRenderer
import app.render2.Filament3DManager
import app.render2.scaleDirection
import app.render2.toWorldPosition
import animation.keyframe.SceneHost
import com.google.android.filament.Colors
import com.sellelix.math.Vector3

class SpotLight(name: String) : PointNode(name) {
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
        // An unchanged node with an existing light makes no engine calls; a new light is always
        // written.
        if (lightId == null || isChanged()) {
            if (lightId == null) {
                lightId = layerManager.createLight(id, Filament3DManager.LIGHT_TYPE_SPOT)
            }
            val engine = layerManager.engine

            // Channels are scaled to 0..1 and then converted from sRGB to linear; the alpha of
            // intValue is ignored and 1.0 is passed.
            val r = Color.red(intValue) / 255f
            val g = Color.green(intValue) / 255f
            val b = Color.blue(intValue) / 255f
            val srgb: FloatArray =
                Colors.toLinear(Colors.RgbaType.SRGB, r, g, b, 1.0f)

            // The rotation is scaled into scene space and nor() is applied before it is used as
            // the direction, while the position goes through toWorldPosition separately.
            val sceneRotation = scaleDirection(rotation, coordinates)
            val scenePos = toWorldPosition(position, coordinates)
            val n = Vector3(sceneRotation.x, sceneRotation.y, sceneRotation.z).nor()
            val i = engine.lightManager.getInstance(lightId!!)
            engine.lightManager.setColor(i, srgb[0], srgb[1], srgb[2])
            engine.lightManager.setIntensity(i, floatValue)
            engine.lightManager.setPosition(i, scenePos.x, scenePos.y, scenePos.z)
            // The falloff here comes from zoom, not depth as in PointLight; Filament's
            // setSpotLightCone takes anchor.x as the inner and anchor.y as the outer cone angle.
            engine.lightManager.setFalloff(i, zoom)
            engine.lightManager.setDirection(i, n.x, n.y, n.z)
            engine.lightManager.setSpotLightCone(i, anchor.x, anchor.y)
        }
        return true
    }

}
