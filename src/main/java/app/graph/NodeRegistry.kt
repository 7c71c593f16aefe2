/*
 * Tracks live scene nodes in a weak map, so collected nodes drop out. It refuses to register a
 * second node that carries an id already present.
 */
package app.graph

import java.util.WeakHashMap

object NodeRegistry {
    private val nodes = WeakHashMap<SceneNode, Unit>()

   fun register(node: SceneNode) {
        synchronized(this) {
           check(!nodes.containsKey(node))
           nodes.keys.firstOrNull { it.id == node.id }?.let {
               throw IllegalStateException("duplicated id:$node")
           }
            nodes[node] = Unit
        }
    }

   fun unregister(node: SceneNode) {
        synchronized(this) {
            nodes.remove(node)
        }
    }
}
