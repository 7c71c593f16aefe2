/*
 * A matrix layer that keeps an ordered list of renderable children as dependencies; needsRefresh
 * is true when MESH_BIT is set or any child reports isChanged.
 */
package app.graph

import app.util2.AppLogger
import app.util2.GlobalFlags

open class MeshNode(id: Long, val hasDepth: Boolean, name: String) : MatrixLayer(id, name) {
    val childList = ArrayList<RenderableNode>()

    open fun needsRefresh(): Boolean {
        return hasStateBit(NodeStates.MESH_BIT) || childList.find {
            it.isChanged()
        } != null

    }

    open fun setChildren(ms: List<RenderableNode>) {
        // Different sizes skip the index scan, so going from 2 to 3 children always replaces the
        // list.
        if (childList.size == ms.size) {
            // same children in the same order: nothing to update
            val index = childList.indices.firstOrNull { childList[it] != ms[it] } ?: return
            if (GlobalFlags.enabled) {
                AppLogger.error(EntityNodeTag.TAG, "Mesh node is diff at index:$index")
            }
        }
        // Old dependencies are removed before the new ones are added, and MESH_BIT is set last.
        removeDependencies(childList)
        childList.clear()
        childList.addAll(ms)
        addDependencies(ms)
        setState(NodeStates.MESH_BIT)
    }
}
