package app.render

import animation.keyframe.WorldCoordinates
import app.graph.MeshNode
import app.graph.NodeStates
import app.graph.SceneNode
import app.util2.AppLogger
import app.util2.GlobalFlags

/**
 * Subclasses must override buildEntity; the base version throws.
 */
open class RenderEntityGroup(name:String,hasDepth:Boolean,val  group: GroupLayer): MeshNode(SceneNode.nextId(),hasDepth,name) {

    //the item in the list must not be native pointer in c++.only int point type
    var entityIds = ArrayList<Int>()

    override fun completeWait(roundId: Long):Boolean {
        var result=super.completeWait(roundId)
        if(!result) {
            return false;
        }
       return rebuildIfNeeded(roundId)

    }
    open fun buildEntity() {
       throw NotImplementedError("not impl build entity")
    }
    open fun onEntityBuilt() {
    }

    open fun rebuildIfNeeded(roundId: Long):Boolean {
        val refresh = needsRefresh();
        //an empty id list means the entity is not built yet, need rebuild
        var entityRebuild = true
        // Rebuild when any cached entity is missing or the node needs refreshing; each check looks
        // up this.id rather than the entity id.
        if ((entityIds.size > 0)) {
            entityRebuild = entityIds.any { id ->
                renderScene.getCachedEntity(this.id) == null
            }
            if (!entityRebuild) {
                entityRebuild = refresh
            }
            if (!entityRebuild) {
                onEntityBuilt()
            }
        }

        if (entityRebuild) {
            if (GlobalFlags.enabled) {
                AppLogger.error(EntityName.name, "need to rebuild entity for " + name);
            }

            buildEntity()
            // onEntityBuilt runs once per round either way, after a rebuild or on reuse.
            onEntityBuilt()
        }
        // Transforms are pushed after a rebuild or a transform change, and only when entities
        // exist.
        if ((entityIds.size > 0) && (entityRebuild || hasStateBit(NodeStates.TRANSFORM_BIT))) {
            applyTransforms()
        }
        return true;

    }
    open fun onCoordinateUpdate(worldCoordinate:WorldCoordinates,groupIndex:Int,totalOrder:Int) {

    }

    open fun applyTransforms() {
        val tm = this.renderScene.engine.transformManager

        // Each id is looked up in the engine transform manager and given the same node matrix.
        entityIds.forEach { id ->
            tm.setTransform(
                tm.getInstance(id), matrix
            )
        }


    }

}
