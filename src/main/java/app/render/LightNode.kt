/*
 * Sets up a sun-type light in the Filament engine from a vector node's color, intensity and
 * position. In prepare, once the base node prepares successfully, it looks up the light cached for
 * this node's id. It creates or reconfigures the light only when none exists or the node reports a
 * change. Global RenderConfig values can override the color, direction and intensity.
 */
package app.render

import android.graphics.Color
import animation.keyframe.SceneHost
import app.graph.SceneNode
import app.graph.Vector3Node
import app.render2.Filament3DManager
import app.render2.FilamentRenderer
import app.render2.RenderConfig
import app.render2.scaleDirection
import com.google.android.filament.Colors

class LightNode(name:String):Vector3Node(name) {
    var lightId: Int? = null

    override fun prepare(
        owner: SceneNode?,
        roundId: Long,
        sceneRender: SceneHost,
        paras: Map<String, Any>
    ): Boolean {
        if(!super.prepare(owner,roundId,sceneRender,paras)){
            return false
        }
        sceneRender as FilamentRenderer
        val layerManager = sceneRender.layerManager
        // The cached id is read every round, but the updates below run only on the first round or
        // after a change; otherwise the existing light is left as it is.
        this.lightId = layerManager.getCachedLight(id)
        if(lightId==null||isChanged()) {
            if (lightId == null) {
                lightId =
                    layerManager.createLight(id, Filament3DManager.LIGHT_TYPE_SUN)
            }
            val engine = layerManager.engine
            // When RenderConfig.cacheValid is set, the color is forced to white. Otherwise each
            // channel comes from intValue: for example 0x804020 gives r=128, which becomes 128/255
            // ≈ 0.502 in sRGB before conversion to linear.
            val r = if(RenderConfig.cacheValid) 255 else Color.red(intValue)
            val g = if(RenderConfig.cacheValid) 255 else Color.green(intValue)
            val b = if(RenderConfig.cacheValid) 255 else Color.blue(intValue)
            val linear =
                Colors.toLinear(Colors.RgbaType.SRGB, r / 255f, g / 255f, b / 255f, 1f)
            val lightManager = engine.lightManager
            val lightInstance = lightManager.getInstance(lightId!!)
            val direction = scaleDirection(position, sceneRender.coordinates)
            val overrideMatix = RenderConfig.overrideMatrix
            // An override array with three or more entries replaces the scaled direction; shorter
            // arrays are ignored.
            if(overrideMatix!=null && overrideMatix.size>=3) {
                direction.x = overrideMatix[0]
                direction.y = overrideMatix[1]
                direction.z = overrideMatix[2]
            }
            // A non-negative sharpness replaces floatValue as the intensity.
            val intensity = if(RenderConfig.sharpness>=0f) RenderConfig.sharpness else floatValue
            engine.lightManager.setColor(
                lightInstance,
                linear[0],
                linear[1],
                linear[2],
            )
            engine.lightManager.setIntensity(lightInstance, intensity)
            engine.lightManager.setDirection(
                lightInstance,
                direction.x,
                direction.y,
                direction.z
            )
            // The inherited x, y and z values feed the sun disc and halo settings.
            engine.lightManager.setSunAngularRadius(lightInstance, x)
            engine.lightManager.setSunHaloFalloff(lightInstance, y)
            engine.lightManager.setSunHaloSize(lightInstance, z)
        }
        return true
    }
}
