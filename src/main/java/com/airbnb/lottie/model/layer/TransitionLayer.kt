/*
 * Keeps an ordered chain of TransitionNode objects, each wrapping one sublayer, and keeps that
 * chain in step with the TransitionLayerState that persists it. Every structural edit (insert,
 * remove, split, swap, replace) asserts the main thread, updates both the nodes list and the
 * state, renames and relinks the nodes, rebuilds their links and timing through
 * refreshSublayerLinks, and then notifies the SublayerListener dispatcher. Playback flows through
 * updateTime, which pushes one progress value to every node renderer and a layer-relative time to
 * every node. The layer's own out point is derived from its last node. The originalRect stored in
 * the state is recorded once and later used to refit the layer when the composition is resized.
 */
package com.airbnb.lottie.model.layer

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF

import app.animation.timeline.LayerClip
import app.animation.timeline.timeoutMs
import app.util2.ActionDispatcher
import app.util2.AppLogger
import app.util2.BitmapGrid
import app.util2.BitmapUtils
import app.util2.ListUtils
import app.util2.ThreadPools
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.persist.LayerState
import com.airbnb.lottie.persist.TransitionLayerState
import com.elrirel.data.MySize

class TransitionLayer : ExtrudableLayer {

    /**
     * List order is play order and must match the sublayer order kept in the TransitionLayerState,
     * so every edit below changes both.
     */
    private val nodes: ArrayList<TransitionNode> = ArrayList()
    /**
     * Time relative to this layer's in point, updated only by updateTime.
     */
    var layerTime: Double = 0.0
        private set
    private val sublayerListeners: ActionDispatcher<SublayerListener> = ActionDispatcher()
    val nodeListeners: ActionDispatcher<NodeListener> = ActionDispatcher()

    constructor(
        composition: LottieComposition,
        containparent: CompositionModel
    ) : super(composition, containparent)

    /**
     * When restoring, the first time originalRect is empty it is seeded from the current layer
     * rect (floats truncated to ints) and the state is flagged modified so the seed is saved.
     */
    constructor(
        composition: LottieComposition,
        containparent: CompositionModel,
        state: TransitionLayerState
    ) : this(composition, containparent) {
        restoreState(state)
        restoreSublayers(state)

        if (this.getTransitionState().originalRect.isEmpty) {
            val f = this.getLayerRect()
            this.getTransitionState().originalRect
                .set(Rect(f.left.toInt(), f.top.toInt(), f.right.toInt(), f.bottom.toInt()))
            this.getTransitionState().isModified = true
        }
    }

    override fun createDefaultState(): LayerState {
        return TransitionLayerState()
    }

    /**
     * Returns false when the sublayer is not found or its node is last, because the last node has
     * no nextLayer. swapNodeLayers already dispatches onNodesRemoved for all layers; this then
     * dispatches again with just the two swapped layers.
     */
    fun swapWithNextSublayer(sublayer: Layer): Boolean {
        ThreadPools.assertOnMainThread()
        val idx = ListUtils.findIndex(nodes) { node -> node.mainLayer == sublayer }
        if (idx < 0) {
            return false
        }
        val node = nodes.get(idx)
        if (node.nextLayer == null) {
            return false
        }

        val states = this.c as TransitionLayerState
        val layers = swapNodeLayers(idx, node)

        states.isModified = true
        markChanged(true, 8)

        this.sublayerListeners.dispatch { listener ->
            listener.onNodesRemoved(layers)
        }

        // notify the composition's listeners that this layer changed
        composition.markModified()
        return true
    }

    // names each node by its position and links it to the layer of the following node
    private fun relinkNodes() {
        val size = nodes.size
        for (i in 0 until size) {
            val node = nodes.get(i)
            // Names follow position, not identity: after node_0 is removed, the former node_1 is
            // renamed node_0.
            node.name = "node_$i"
            // The last node gets null, which the swap methods treat as "nothing to swap with".
            node.nextLayer = if ((i + 1) < size) nodes.get(i + 1).mainLayer else null
        }
    }

    override fun onRectChanged(
        isConstruct: Boolean,
        rc: RectF?,
        isRate: Boolean
    ) {
        super.onRectChanged(isConstruct, rc, isRate)

        // The rect is recorded only while still empty, so later moves never overwrite it; rc must
        // be non-null on that first call.
        if (this.getTransitionState().originalRect.isEmpty) {
            this.getTransitionState().originalRect.set(
                Rect(
                    rc!!.left.toInt(),
                    rc.top.toInt(),
                    rc.right.toInt(),
                    rc.bottom.toInt()
                )
            )
        }
    }

    /**
     * Chains each node to its predecessor (the first gets null), then refreshes timing, marks the
     * layer changed and reports every current main layer through onNodesRemoved.
     */
    fun refreshSublayerLinks() {
        var prev: TransitionNode? = null
        val layers = ArrayList<Layer>(nodes.size)
        for (node in nodes) {
            node.linkPrevious(prev)
            layers.add(node.mainLayer)
            prev = node
        }
        refreshTiming()
        markChanged(true, 8)
        sublayerListeners.dispatch { listener ->
            listener.onNodesRemoved(layers)
        }

        // notify the composition's listeners that this layer changed
        composition.markModified()
    }

    /**
     * Fits originalRect inside the new size and centres it: for a new 800x800 size, if fitInside
     * yields 800x400, x7 is 0 and y7 is 200, giving (0,200,800,600).
     */
    override fun onCompositionResized(oldrc: RectF?, newrc: RectF?) {
        if (newrc == null || oldrc == null) {
            return
        }

        val originalRect = this.getTransitionState().originalRect
        val sz = BitmapUtils.fitInside(
            MySize(originalRect.width(), originalRect.height()),
            newrc.width().toInt(), newrc.height().toInt()
        )
        val x7 = (newrc.width() - sz.width) / 2
        val y7 = (newrc.height() - sz.height) / 2
        setLayerRect(RectF(x7, y7, x7 + sz.width, y7 + sz.height), false)

        // This runs after setLayerRect so that centerRectIn sizes each child against this layer's
        // new size.
        for (node in nodes) {
            val ll = node.mainLayer
            val sz2 = ll.getLayerSize()
            val rc = centerRectIn(sz2.width, sz2.height)
            node.mainLayer.setLayerRect(rc, false)
            node.mainLayer.markChanged(true)
        }
        super.onCompositionResized(oldrc, newrc)
    }

    /**
     * Removes only the first node whose main layer matches. When nothing matches, it returns false
     * without touching state or listeners.
     */
    fun removeSublayer(layer: Layer): Boolean {
        ThreadPools.assertOnMainThread()
        val nodeList = ArrayList<TransitionNode>()

        val node = nodes.firstOrNull { node ->
            (node.mainLayer == layer)
        }
        if (node != null) {
            nodeList.add(node)
            nodes.remove(node)
        }

        if (nodeList.size > 0) {
            val state = this.getLayerState() as TransitionLayerState
            val layerList = ArrayList<Layer>()
            for (node2 in nodeList) {
                state.removeSublayer(node2)
                layerList.add(node2.mainLayer)
            }

            relinkNodes()
            refreshSublayerLinks()
            // Listeners get onNodesRemoved twice: once with all remaining layers from
            // refreshSublayerLinks, then with the removed layers.
            this.containerParent.sd()

            this.sublayerListeners.dispatch { listener ->
                listener.onNodesRemoved(layerList)
            }
            markChanged(true, 8)
            return true
        }
        return false
    }

    /**
     * Takes at most four ImageLayer nodes whose getAudioResource is non-null, in node order, and
     * renders each one's frame at time 0.0 into a grid.
     */
    fun createThumbnail(width: Int): Bitmap? {
        val clips = ArrayList<LayerClip>(4)
        for (node in nodes) {
            val l = node.mainLayer
            if (l !is ImageLayer) {
                continue
            }
            val al = l
            val clip = al.getAudioResource() ?: continue
            clips.add(clip)
            if (clips.size >= 4) {
                break
            }
        }
        return BitmapGrid.createGrid(clips, width, 2, { c ->
            c.frameImage(0.0)
        })
    }

    /**
     * Always false in this class.
     */
    fun isTransitionEnabled(): Boolean {
        return false
    }

    override fun isSpeedChanged(): Boolean {
        return false
    }

    /**
     * Throws on an empty list. It clears the old nodes from both the list and the state, and
     * returns a snapshot of them so the caller can restore them later.
     */
    fun replaceAllNodes(layers: List<TransitionNode>): List<TransitionNode> {
        ThreadPools.assertOnMainThread()
        if (layers.size <= 0) {
            throw IllegalStateException("the size of replaced nodes <= 0")
        }

        val oldLayers = ArrayList<TransitionNode>(nodes)
        nodes.clear()
        val state = this.c as TransitionLayerState
        state.clearAllSubllayers()
        this.insertNodes(0, layers)
        return oldLayers
    }

    /**
     * Scales the child size with fitSize into this layer's size and centres it: for a 800x400
     * layer and a fitted size of 400x400, x is 200 and y is 0.
     */
    private fun centerRectIn(subwidth: Int, subheight: Int): RectF {
        val sz = getLayerSize()
        val sz2 = BitmapUtils.fitSize(
            MySize(subwidth, subheight),
            sz.width, sz.height
        )
        val x = (sz.width - sz2.width) / 2.0f
        val y = (sz.height - sz2.height) / 2.0f
        return RectF(x, y, x + sz2.width, y + sz2.height)
    }


    /**
     * The original node's out point is restored before the added node is removed, so the later
     * relink sees the original node at its full length.
     */
    fun undoSplit(restoreInfo: SplitResult) {
        ThreadPools.assertOnMainThread()
        restoreInfo.node.mainLayer.setOutPoint(restoreInfo.oldTime)
        this.removeSublayer(restoreInfo.addedNode.mainLayer)
    }

    class SplitResult(val node: TransitionNode, val addedNode: TransitionNode, val oldTime: Double) {
    }

    private fun setLayerTime(value: Double) {
        layerTime = value
    }

    /**
     * Progress is derived from the absolute time, while layerTime is offset by the in point. By
     * the time any node's onTimeChanged runs, every renderer has already received the new
     * progress.
     */
    fun updateTime(time: Double) {
        val progress = timeToProgress(time)
        setLayerTime(time - this.getInPoint())
        for(node in nodes) {
            node.mainLayer.getRenderer().setProgress(progress)
        }
        for (node in nodes) {
            node.onTimeChanged(layerTime)
        }
    }

    /**
     * Example: in point 2.0 and keyframe time 5.0 give an offset of 3.0. A node with out point 6.0
     * then ends at 3.0, the clone starts at 3.0, and 6.0 is kept for undo. An offset that is not
     * strictly between 0 and the node's out point is rejected.
     */
    fun splitNode(node: TransitionNode, time: Double): SplitResult? {
        ThreadPools.assertOnMainThread()
        val curtime = toKeyframeTime(time)
        val offset = curtime - getInPoint()
        val idx = nodes.indexOf(node)
        if (idx < 0) {
            AppLogger.error("Layer", "failed to find node for split")
            return null
        }
        if (offset <= 0 || offset >= node.mainLayer.getOutPoint()) {
            AppLogger.error("Layer", "split time >= endtime of layer")
            return null
        }

        val clippedLayer = node.mainLayer.clone()
        val oldTime = node.mainLayer.getOutPoint()
        node.mainLayer.setOutPoint(offset)
        clippedLayer.setInPoint(offset)

        val cloneNode = TransitionNode(this, clippedLayer)
        // The clone takes the value read by w() from the original's timeContext. When that value
        // is zero or negative, timeoutMs is used instead.
        cloneNode.timeContext.A(node.timeContext.w())
        if (cloneNode.timeContext.w() <= 0) {
            cloneNode.timeContext.A(timeoutMs.toDouble())
        }

        insertNodes(idx + 1, listOf(cloneNode))
        return SplitResult(node, cloneNode, oldTime)
    }

    /**
     * Requires a non-null node.nextLayer. For nodes A,B,C swapped at idx 0, node 0 ends with main
     * B and next A, node 1 with main A, and node 1's next stays C. Returns [from, to].
     */
    private fun swapNodeLayers(idx: Int, node: TransitionNode): List<Layer> {
        ThreadPools.assertOnMainThread()
        val state = this.c as TransitionLayerState
        val fromLayer = node.mainLayer
        val toLayer = node.nextLayer!!
        state.swapLayers(fromLayer, toLayer)
        val swappedLayers = arrayListOf(fromLayer, toLayer)
        node.mainLayer = toLayer
        node.nextLayer = fromLayer
        if (idx + 1 < nodes.size) {
            nodes[idx + 1].mainLayer = fromLayer
        }
        if (idx - 1 >= 0) {
            nodes[idx - 1].nextLayer = toLayer
        }
        refreshSublayerLinks()
        return swappedLayers
    }

    fun appendLayers(layers: List<Layer>) {
        insertNodes(nodes.size, toNodes(layers))
    }

    fun appendNodes(layers: List<TransitionNode>) {
        insertNodes(nodes.size, layers)
    }

    /**
     * Each new node gets timeoutMs through timeContext.A. The returned nodes are not yet inserted.
     */
    fun toNodes(layers: List<Layer>) : List<TransitionNode> {
        val trnodes = ArrayList<TransitionNode>(layers.size)
        for(layer in layers) {
            val node = TransitionNode(this, layer)
            node.timeContext.A(timeoutMs.toDouble())
            trnodes.add(node)
        }
        return trnodes
    }

    /**
     * State ids that yield no node are skipped silently. Only relinkNodes runs here, so no
     * listener is notified during construction.
     */
    private fun restoreSublayers(state: TransitionLayerState) {
        for (nodeId in state.subLayerIds) {
            val node = state.createNodeByState(nodeId, composition, containerParent!!, this)
            if (node != null) {
                nodes.add(node)
            }
        }
        relinkNodes()
    }

    /**
     * Returns null for an empty list and the first node for times before its in point. Otherwise
     * it returns the first active node, or the last node when none is active.
     */
    fun findNodeAtTime(curtime: Double) : TransitionNode? {
        if (nodes.size < 1) {
            return null
        }
        if (curtime < nodes.first().mainLayer.getInPoint()) {
            return nodes.first()
        }

        val node = nodes.firstOrNull { node -> node.isActive(curtime) }
        return node ?: nodes.last()
    }

    val sublayerCount: Int
        get() = nodes.size

    override fun setTimeRange(beginTime: Double, endTime: Double) {
        super.setTimeRange(beginTime, endTime)
        refreshSublayerLinks()
    }

    /**
     * Returns a copy, so callers cannot reorder nodes without going through the edit methods.
     */
    fun getSublayers(): List<TransitionNode> {
        return ArrayList(nodes)
    }

    /** True when a node's media plays sound, so the layer menu offers muting. */
    fun hasAudio(): Boolean {
        return nodes.any { (it.mainLayer as? ImageLayer)?.hasPlayableAudio() == true }
    }

    override fun setInPoint(time: Double): Double {
        val x7 = super.setInPoint(time)
        refreshSublayerLinks()
        return x7
    }

    /**
     * The requested time is ignored, because the out point is always derived from the nodes in
     * getOutPoint.
     */
    override fun setOutPoint(time: Double): Double {
        return getOutPoint()
    }

    fun getSublayerListeners() : ActionDispatcher<SublayerListener> {
        return sublayerListeners;
    }


    interface SublayerListener {
        fun onNodesAdded(layers: List<Layer>)
        fun onNodesRemoved(layers: List<Layer>)
        fun onNodesChanged(layers: List<Layer>)
    }

    interface NodeListener {
        fun onNodeAdded(transitionNode: TransitionNode)
        fun onNodeRemoved(transitionNode: TransitionNode)
        fun onNodeUpdated(transitionNode: TransitionNode)
        fun onNodeLinked(transitionNode: TransitionNode)
    }

    /**
     * The node copies are made by copySettingsTo, which runs after initLayerType has set up the
     * new layer.
     */
    override fun clone() : Layer {
        val targetLayer = TransitionLayer(this.composition, this.containerParent)
        targetLayer.initLayerType()
        this.copySettingsTo(targetLayer)
        return targetLayer
    }

    fun getTransitionState() : TransitionLayerState {
        return getLayerState() as TransitionLayerState
    }

    /**
     * Only the first node is checked. The result is true just when it is an ImageLayer with
     * playable audio, and false for an empty list.
     */
    fun hasImageModeHead(): Boolean {
        var first = true
        for (node in nodes) {
            if (first) {
                val layer = node.mainLayer
                if (layer is ImageLayer) {
                    return layer.hasPlayableAudio()
                }
                return false
            }
        }
        return false
    }

    fun indexOfNode(node: TransitionNode) : Int {
        return nodes.indexOf(node)
    }

    fun initLayerType() {
        super.initNewLayer(this.containerParent, Layer.LayerType.Transition)
    }

    /**
     * With no nodes, the layer lasts timeoutMs past its in point.
     */
    override fun getOutPoint(): Double {
        if (nodes.size > 0) {
            return nodes.last().mainLayer.getEndTime()
        }
        return getInPoint() + timeoutMs.toDouble()
    }

    /**
     * Throws on a node that is already present, but not on duplicates within the given list. An
     * idx past the end appends and uses addSublayer instead of insertSublayer.
     */
    fun insertNodes(idx: Int, layers: List<TransitionNode>) {
        ThreadPools.assertOnMainThread()
        for (node in layers) {
            if (nodes.contains(node)) {
                throw IllegalStateException("dup add layer")
            }
            node.mainLayer.ownerLayer = this
        }
        val state = this.c as TransitionLayerState
        if (idx <= nodes.size) {
            nodes.addAll(idx, layers)
            var index = idx
            for (node in layers) {
                state.insertSublayer(index, node)
                index++
            }
        } else {
            nodes.addAll(layers)
            for (node in layers) {
                state.addSublayer(node)
            }
        }
        this.relinkNodes()
        this.refreshSublayerLinks()
        markChanged(true, 8)
        val layerlist = ArrayList<Layer>(layers.size)
        for (node in layers) {
            layerlist.add(node.mainLayer)
        }

        this.containerParent.sd()
        // Added layers are reported through onNodesChanged rather than onNodesAdded.
        sublayerListeners.dispatch { listener ->
            listener.onNodesChanged(layerlist)
        }
    }

    /**
     * The target must be a TransitionLayer, or the cast throws. Nodes are copied through copyFor
     * and appended, so they land after any nodes the target already holds.
     */
    override fun copySettingsTo(layer: Layer?) {
        super.copySettingsTo(layer)
        (layer as TransitionLayer).getTransitionState().originalRect.set(this.getTransitionState().originalRect)

        val nodeList = ArrayList<TransitionNode>(this.nodes.size)
        for (node in nodes) {
            nodeList.add(node.copyFor(layer))
        }
        layer.appendNodes(nodeList)
    }

    /**
     * Returns false for an unknown or first sublayer. Otherwise it swaps through the previous
     * node, which has the same effect as swapWithNextSublayer on the preceding layer.
     */
    fun swapWithPreviousSublayer(sublayer: Layer): Boolean {
        ThreadPools.assertOnMainThread()
        val idx = ListUtils.findIndex(this.nodes) { node -> node.mainLayer == sublayer }
        if (idx < 0 || this.nodes.size <= 1 || idx == 0) {
            return false
        }

        val states = this.c as TransitionLayerState
        val layers = swapNodeLayers(idx - 1, this.nodes.get(idx - 1))
        states.isModified = true
        markChanged(true, 8)
        this.sublayerListeners.dispatch { listener ->
            listener.onNodesRemoved(layers)
        }
        // notify the composition's listeners that this layer changed
        composition.markModified()


        return true
    }

}
