/*
 * Base node of a dependency graph that records changes as state bits and drives a per-round render
 * protocol. Setting a bit also pushes CHILD to every live node that depends on this one, and
 * isChanged looks down through dependencies. prepare sets three flags that completeWait, finishUse
 * and completeFrame clear, each call recursing into dependencies. The next round's prepare throws
 * if any flag is still set. Nodes register with NodeRegistry on construction, so ids must be
 * unique among live nodes.
 */
package app.graph

import animation.keyframe.SceneHost
import app.render2.Filament3DManager
import app.render2.FilamentRenderer
import app.util2.AppLogger
import app.util2.GlobalFlags
import java.lang.ref.WeakReference
import java.util.BitSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

open class SceneNode(
     val id: Long,
     // Object's name is only for debug purpose checking, can duplicated.
     var name: String
) {


    /**
     * Stops setState from re-entering itself through a cycle of dependents.
     */
    private var isNotifying = false

    /**
     * Nodes that depend on this one, held weakly. addDependency and removeDependency keep this
     * list mirrored with their dependencies.
     */
    val dependents = CopyOnWriteArrayList<WeakReference<SceneNode>>()
    val dependencies = CopyOnWriteArrayList<SceneNode>()
    /**
     * Nodes that prepared this node in the current round, each with whether it has finished using
     * it. completeFrame clears the list.
     */
    val owners = CopyOnWriteArrayList<OwnerLink>()


    internal var sceneRenderRef : WeakReference<SceneHost>?=null
    val sceneRender:SceneHost? get() = sceneRenderRef?.get()
    /**
     * The cast throws if no host is set or the host is not a FilamentRenderer.
     */
    val renderScene: Filament3DManager get()= (sceneRender as FilamentRenderer).layerManager

    /**
     * True if this node has any bit set, or if any dependency at any depth reports a change. It
     * stops at the first changed dependency.
     */
    open fun isChanged(): Boolean {
        if (hasAnyState()) return true

        for (node in dependencies) {
            if (node.isChanged()) {
                if (GlobalFlags.enabled) {
                    AppLogger.error(NodeStates.TAG, "depency node:${name} is changed")
                }
                return true
            }
        }
        return false
    }

    var lastUpdateTime = 0L

    fun isCurrentRound(roundId: Long): Boolean{
        return lastRoundId==roundId
    }
    /**
     * Id of the thread that constructed the node.
     */
    val threadId = Thread.currentThread().id

    /**
     * Indexed by the NodeStates constants.
     */
    private val stateBits = BitSet(32)

    // state updates
    fun hasStateBit(bit: Int): Boolean = stateBits.get(bit)

    open fun onRelease(){}



    var lastRoundId: Long = 0
    var needToCallOnFinishRender: Boolean = false
    var needToCallOnFrameComplete: Boolean = false
    var needToCallWait: Boolean = false
    /**
     * True when every owner has called finishUse this round. With no owners it is true.
     */
    fun allOwnersRendered(): Boolean{
        for (link in owners) {
            if (!link.rendered) return false
        }
        return true
    }


    @Throws(InterruptedException::class)
    open fun completeWait(roundId: Long): Boolean {
        if (!needToCallWait) return false
        needToCallWait = false

        for (node in dependencies) {
            node.completeWait(roundId)
        }

        return true
    }

    /**
     * A stale roundId returns true at once. A given user must have been added as an owner by
     * prepare, or this throws before the flag is touched. Dependencies are visited only on the
     * first call of the round, and only when callDepFinish is true.
     */
    open fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
        if (roundId != lastRoundId) return true
        whoUse?.also { get ->

            owners.firstOrNull { it.owner == get }?.also { item ->
                item.rendered = true
            } ?: kotlin.run {
                AppLogger.error("debugme")
                throw IllegalStateException("find owner failed on finishuse:${this::class.java.name}")
            }
        }
        if (!needToCallOnFinishRender) return false
        needToCallOnFinishRender = false



        if (callDepFinish) for (node in dependencies) {
            node.finishUse(this, roundId, callDepFinish = true)
        }

        return true
    }

    /**
     * Clears the wait and frame flags, all owners and all state bits, then recurses. It leaves
     * needToCallOnFinishRender alone, so finishUse must still run before the next prepare.
     */
    open fun completeFrame(roundId: Long): Boolean {
        if (!needToCallOnFrameComplete) return false
        needToCallOnFrameComplete = false
        needToCallWait = false


        owners.clear()

        clearStates()

        dependencies.forEach { node ->
            node.completeFrame(roundId)
        }
        return true
    }
    open fun onPrepare(sceneRender: SceneHost, paras: Map<String, Any>) {

    }


    /**
     * The owner is recorded on every call, but the rest runs only once per roundId. For example,
     * two parents preparing one child in round 5 both become owners, while onPrepare runs once.
     */
    open fun prepare(owner: SceneNode?, roundId: Long,
                     sceneRender: SceneHost, paras: Map<String, Any>
                     ): Boolean {
        // Held weakly, so sceneRender stays non-null only while the host is kept alive elsewhere.
        this.sceneRenderRef = WeakReference(sceneRender)


        if(owner!=null)
            addOwner(owner)

        if (isCurrentRound(roundId)) return false

        lastRoundId =roundId

        // A flag left over from an earlier round means that round's wait, finish or frame step
        // never ran.
        if (needToCallWait) {
            throw IllegalStateException("wait is not called,${this::class.java.name}")
        }

        onPrepare(sceneRender, paras)

        needToCallWait = true

        if (needToCallOnFinishRender) {
            throw IllegalStateException("needToCallOnFinishRender is not call,name:${name},cls:${this::class.java.name}")
        }
        needToCallOnFinishRender = true

        if (needToCallOnFrameComplete) {
            throw IllegalStateException("needToCallOnFrameComplete is not call,name:${name},cls:${this::class.java.name}")
        }
        needToCallOnFrameComplete = true

        // Dependencies are prepared after lastRoundId is set, so a cycle returning here stops at
        // the isCurrentRound check.
        this.dependencies.forEach { node ->
            node.prepare(this, roundId, sceneRender, paras)
        }
        return true
    }


    open fun removeDependencies(nodes: List<SceneNode>) {
        nodes.forEach { node -> removeDependency(node) }
    }

    open fun removeDependency(node: SceneNode): Boolean {

        // Returns whether the node was a dependency. The dependents cleanup below runs either way.
        val f = dependencies.remove(node)
        // Remove from downstream, also dropping cleared references
        node.dependents.removeAll { it.get() == this || it.get() == null }
        if (GlobalFlags.enabled && !f) {
            AppLogger.error(NodeStates.TAG, "failed to remove dependency :${node.name}")
        }
        return f
    }

    /**
     * Sets the bit and timestamp, then marks CHILD on each live dependent, which repeats upward.
     * For example, LIGHT on a camera marks its view CHILD, and then that view's dependents CHILD.
     */
    fun setState(bit: Int) {

        if (GlobalFlags.enabled) {
            val stateName = NodeStates.stateNames.get(bit)
            AppLogger.error(NodeStates.TAG, "State:${stateName} is changed")
        }

        stateBits.set(bit)
        lastUpdateTime  = nowNanos()

        if (isNotifying) return
        isNotifying = true

        // Notify child node, we set a flag to avoid visiting the same node when there is a loop.
        for (ref in dependents) {
            ref.get()?.setState(NodeStates.CHILD_BIT)
        }

        isNotifying = false

    }


    /**
     * Equal only for the same concrete class and id, which matches hashCode using id alone.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SceneNode
        return id == other.id
    }

    open fun addDependencies(node: List<SceneNode>) {
        node.forEach { item -> addDependency(item) }
    }

    /**
     * Duplicates are found by id, not by equals, so a node of another class with the same id is
     * skipped too.
     */
    open fun addDependency(node: SceneNode) {
        val target = dependencies.firstOrNull { it.id == node.id }
        if (target == null) {
            dependencies.add(node)
            node.dependents.add(WeakReference(this))
        }
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }


    /**
     * Holds its owner weakly. Once the owner is collected, owner is null and the link matches no
     * node in addOwner or finishUse.
     */
    class OwnerLink constructor(n: SceneNode, rendered: Boolean) {
        var rendered: Boolean = rendered
        val ownerRef: WeakReference<SceneNode> = WeakReference(n)
        val owner: SceneNode? get() = ownerRef.get()
    }

    /**
     * Returns true only when the owner was not already linked.
     */
    fun addOwner(owner: SceneNode): Boolean {
        val target = owners.firstOrNull { it.owner == owner }
        if (target == null) {
            owners.add(OwnerLink(owner, false))
            return true
        }
        return false
    }

    companion object {
        // id counter shared by all nodes.
        private val idCounter = AtomicLong(0)
        /**
         * Starts at 1 and increments atomically. Ids passed in by hand can still clash, and
         * NodeRegistry rejects such a clash.
         */
        fun nextId(): Long{

             return idCounter.incrementAndGet()
        }

        fun nowNanos(): Long = System.nanoTime()

        // Rounds are counted apart from node ids; a node's lastRoundId starts at 0.
        private val roundCounter = AtomicLong(0)
        /**
         * The first id is 1, so a new node never treats its first prepare as the current round.
         */
        fun nextRoundId(): Long = roundCounter.incrementAndGet()
    }

    fun hasAnyState(): Boolean {
        return !stateBits.isEmpty
    }

    fun clearStates() {
        stateBits.clear()
    }

    /**
     * Each pass removes the head entry, so the loop runs once per dependency.
     */
    open  fun removeAllDependencies() {
        while (dependencies.size > 0) {
            removeDependency(dependencies[0])
        }
    }

    /**
     * Runs before any subclass initializers, so a duplicate id throws out of the constructor.
     */
    init {
        NodeRegistry.register(this)
    }

    /**
     * Unregisters the node and unlinks its dependencies, but leaves dependents and owners as they
     * are.
     */
    open fun destroy2(){
        NodeRegistry.unregister(this)
        removeAllDependencies()
    }

    override fun toString(): String = "Node(id=${id}, name='${name}')"


}
