/*
 * A scene node with an optional material and bounds box. Its prepare runs the base prepare first,
 * then throws IllegalStateException if no material is set, and otherwise returns the base result.
 */
package app.graph

import animation.keyframe.SceneHost
import com.google.android.filament.Box

open class RenderableNode(id: Long, name: String) : SceneNode(id, name) {
    var material: MaterialNode? = null
    var bounds: Box? = null
    override fun prepare(owner: SceneNode?, roundId: Long, sceneRender: SceneHost, paras: Map<String, Any>): Boolean {
        val a = super.prepare(owner, roundId, sceneRender, paras)
        if (material != null) {

        } else {
            throw IllegalStateException("material is null")
        }
        return a
    }
}
