/*
 * Produces the output texture of a transition layer. On each render, updateNodes finds the layer's
 * transition node and sizes this node from the layer bounds. It draws the main layer into a
 * current child and, when a next layer exists, into a second child. update then reuses the texture
 * cached in layer3DManager under this node's name, or builds one with a transition pass over both
 * children and caches it. With no next child it passes the current child's output through.
 */
package layout.ae.nodes.filament

import com.airbnb.lottie.model.layer.TransitionLayer
import com.airbnb.lottie.model.layer.od
import com.airbnb.lottie.model.layer.qd
import com.airbnb.lottie.model.layer.td
import com.airbnb.lottie.model.rendermodel.f_2
import com.google.android.filament.Texture
import com.elrirel.data.MySize
import app.util2.DebugFlags
import app.util2.AppLogger
import layout.ae.filament.Layer3DManager
import layout.ae.filament.TextureBinding
import layout.render.graph.InputEvent
import layout.render.graph.Updater

/**
 * Starts at zero size; updateNodes sets the real size on each render.
 */
class FiTransitionLayerTextureNode(private val renderLayer: qd) :
    BaseNode(renderLayer.U() + "_texture", 0, 0) {
    private var transitionNode: od? = null
    private var nextNode: TextureNode? = null
    private val currentNode =
        TextureNode(renderLayer.U() + "_maintexture", width, height)
    private var dpfNode: DpfNode? = null

    init {
        addChild(currentNode)
    }

    override fun update(time: Long): Boolean {
        var rtt = layer3DManager.findTexture(name)
        // When the base update returns false, output and cache stay untouched.
        if (!super.update(time)) {
            return false;
        }
        // Reuse needs a cached texture and no pending recreate; otherwise the stale entry is
        // removed before anything is rebuilt.
        if (rtt != null && !needsRecreate()) {
            if (DebugFlags.enabled) {
                AppLogger.debug(NodeTags.tag(), "no need to recreate texture")
            }
        } else {
            rtt?.let {
                layer3DManager.removeTexture(name)
            }
            // Needs updateNodes to have run first, or this throws NullPointerException.
            val transitionNode = transitionNode!!
            val next = nextNode
            if (next == null) {
                // Nothing is cached on this path, so every later update returns to this branch
                // until a next child exists.
                setOutput(currentNode.getOutput())
                return true
            } else {
                if (DebugFlags.enabled) {
                    AppLogger.debug(NodeTags.tag(), "need to recreate texture")
                }
                // Pass and target match this node's size; the lambda hands the current and next
                // child textures to the transition node's runner, and the Texture it returns
                // becomes rtt.
                rtt = layer3DManager.createTransitionPass(
                    td(width, height),
                    Layer3DManager.Target(width, height),
                    width,
                    height
                ).execute {
                    val currentTexture = currentNode.getOutput()!!.getTexture()
                    val nextTexture = nextNode!!.getOutput()!!.getTexture()
                    val runner = transitionNode.i()
                    runner.f(
                        TextureBinding(texture = currentTexture),
                        TextureBinding(texture = nextTexture)
                    )
                    runner.d(it).a() as Texture
                }!!
            }

            layer3DManager.registerTexture(name, rtt, this)
        }
        setOutput(
            TextureData(
                rtt!!,
                fbo = false,
                flippedX = isFlippedX,
                flippedY = isFlippedY,
                true
            )
        )
        return true
    }

    override fun handleInput(
        event: InputEvent?,
        time: Long,
        forceChanged: Boolean
    ): Boolean {
        val changed = super.handleInput(event, time, forceChanged)
        if (needsRefresh()) {
            layer3DManager.invalidateTexture(name)
        }
        return changed
    }

    override fun render(sceneRender: f_2, paras: Map<String, Any?>) {
        super.render(sceneRender, paras)
        // Sets the transition node that update's recreate path dereferences.
        updateNodes()
    }


    protected fun getCurrentNode(): TextureNode {
        return currentNode
    }

    protected fun getNextNode(): TextureNode? {
        return nextNode
    }

    protected fun setTransitionNode(transitionNode: od?) {
        if (this.transitionNode != transitionNode) {
            this.transitionNode = transitionNode
            if (DebugFlags.enabled) {
                AppLogger.debug(NodeTags.tag(), "transition node is changed")
            }
            markDirty(Updater.next())
        }
    }

    protected fun setNextNode(nextNode: TextureNode?) {
        // The old child is removed before the new one is added, so this setter leaves at most one
        // next child attached.
        if (this.nextNode != nextNode) {
            this.nextNode?.let {
                removeChild(it)
            }
            this.nextNode = nextNode
            markDirty(Updater.next())
            nextNode?.let {
                addChild(it)
            }
            if (DebugFlags.enabled) {
                AppLogger.debug(NodeTags.tag(), "next texture is changed")
            }

        }
    }

    protected fun setDpfNode(dpfNode: DpfNode?) {
        if (this.dpfNode != dpfNode) {
            this.dpfNode = dpfNode
            markDirty(Updater.next())
            if (DebugFlags.enabled) {
                AppLogger.debug(NodeTags.tag(), "transition dpf node is changed")
            }
        }
    }

    protected fun updateNodes() {
        val layer = renderLayer.N() as TransitionLayer
        val renderBounds = renderLayer.N().u2()
        setWidth(renderBounds.width)
        setHeight(renderBounds.height)
        val nextFrame = layer.notifyKeyframesChanged(layer.getPositionKeyframe())
        val transitionLayer =
            layer.propagateRedraw().H(nextFrame)
        val transitionNode =
            layer.Ja(transitionLayer) ?: throw IllegalStateException("failed to find transitionnode");
        setTransitionNode(transitionNode)
        setDpfNode(transitionNode.p())
        currentNode.let {
            it.setWidth(width)
            it.setHeight(height)
            val size = MySize(width, height)
            // Requires renderer to be set; the current child is redrawn on every render at the
            // full node size.
            TextureRenderer.render(currentNode, renderer!!, transitionNode.mainLayer.getDrawLayer(), size)
        }
        // If any of the three checks fails, the next child is detached and update falls back to
        // the current child's output.
        if (transitionNode.z() == null || !transitionNode.l()
            || transitionNode.t() == null
        ) {
            setNextNode(null)
        } else {
            val nextLayer = transitionNode.z()!!
            // A second TextureNode is created only once; after that it is resized in place, so
            // setNextNode sees no change and nothing is marked dirty.
            nextNode.let {
                if (it == null) {
                    setNextNode(
                        TextureNode(
                            renderLayer.U() + "_maintexture",
                            width,
                            height
                        )
                    )
                } else {
                    it.setWidth(width)
                    it.setHeight(height)
                }
            }
            nextNode!!.let {
                val size = MySize(width, height)
                // Drawn at the same size as the current child, so both inputs of the transition
                // pass share one size.
                TextureRenderer.render(it, renderer!!, nextLayer.getDrawLayer(), size)
            }
        }

    }
}
