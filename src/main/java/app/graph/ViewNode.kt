/*
 * A view node with a generated id that links a camera, lights and mesh entities as dependencies,
 * so their changes reach it as CHILD. Its flags and clip planes mark state bits only on a real
 * change. Its size can be set only inside a round, after prepare and before finishUse.
 */
package app.graph

import animation.keyframe.SceneHost

open class ViewNode(name: String) : SceneNode(nextId(), name) {



    var width: Int = 0
        private set
    var height: Int = 0
        private set

    val lights = ArrayList<ParamNode>()

    /**
     * Swapping cameras moves the link: the old camera is unlinked before the new one is added, so
     * only the current camera propagates state here.
     */
    var camera : CameraNode? = null
        set(value) {
            if (field != value) {
                field?.also { removeDependency(it) }
                field = value
                value?.also { addDependency(it) }
                setState(NodeStates.CAMERA_BIT)
            }
        }
    var tag: String? = null
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.LIGHT_BIT)
            }
        }

    val entities = ArrayList<MeshNode>()

    var visible: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.TEXTURE_BIT)
            }
        }
    var active: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.TEXTURE_BIT)
            }
        }

    var enabled: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.TEXTURE_BIT)
            }
        }

    /**
     * near plane distance
     */
    var nearPlane: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            setState(NodeStates.LIGHT_BIT)
        }

    /**
     * far plane distance
     */
    var farPlane: Float = 30000f
        set(value) {
            if (field == value) return
            field = value
            setState(NodeStates.LIGHT_BIT)
        }

    /**
     * Allowed only after this round's prepare has set lastRoundId and the finish flag, and before
     * finishUse clears that flag. The size changes without marking any state bit.
     */
    open fun setSize(roundId: Long, width: Int, height: Int, sceneRender: SceneHost) {

        if(roundId!=this.lastRoundId){
            throw IllegalStateException("should call prepare first")
        }

        if(!this.needToCallOnFinishRender){
            throw IllegalStateException("prepare is not called")
        }

        this.width=width
        this.height=height
    }
    /**
     * Order matters: the same nodes in another order count as a change. Every old entity is then
     * unlinked and the new list linked before CHILD is marked.
     */
    open fun setEntities(entityNode: List<MeshNode>) {
        val target=entities
        if (entityNode.size == target.size
            && entityNode.withIndex().all { (index, node) ->
                target[index] == node
            })
        {
            return
        }
        removeDependencies(this.entities)
        this.entities.clear()
        this.entities.addAll(entityNode)
        addDependencies(entityNode)

        setState(NodeStates.CHILD_BIT)
    }

    open fun setLights(lightNodes: List<ParamNode>) {
        val target = lights
        // Order-insensitive check. Each node must occur as often in lightNodes as in the current
        // list, so [a, a] against [a, b] counts as a change.
        if (lightNodes.size == target.size
            && lightNodes.all { node ->
                lightNodes.count { it == node } == target.count { it == node }
            })
        {
            return
        }

        // Lights present in both lists are also unlinked and then linked again.
        removeDependencies(lights)
        lights.clear()
        lights.addAll(lightNodes)
        addDependencies(lightNodes)

        setState(NodeStates.LIGHT_BIT)
    }

}
