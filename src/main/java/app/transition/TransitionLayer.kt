/*
 * Wraps a TransitionNode as a timeline effect that blends its two sources through a
 * TransitionCompiler.
 */
package app.transition

import animation.keyframe.Nullable2
import animation.keyframe.SceneHost
import app.animation.timeline.BaseEffect
import com.airbnb.lottie.model.layer.TransitionNode
import com.airbnb.lottie.persist.AEVariable
import java.util.HashMap
import layout.ae.goods.transition.AETransitionItem

class TransitionLayer(item: TransitionNode, transitionRootDir: String) : BaseEffect(item) {
    val rootDir = transitionRootDir
    val timeScale = item.progress
    /**
     * A new HashMap copy of the node's uniforms, handed to the compiler.
     */
    val uniforms = HashMap<String, AEVariable>(item.uniforms())
    /**
     * Construction throws a NullPointerException when the node has no transition item.
     */
    val transition: AETransitionItem = item.transitionItem()!!
    val compiler = TransitionCompiler(transition, uniforms, transitionRootDir)

    /**
     * Needs both inherited sources set. The progress captured at construction is passed as the
     * shader progress on every call.
     */
    override fun buildSource(scene: SceneHost): Nullable2 {
        val source1 = source1!!
        val source2 = source2!!
        return compiler.renderTransition(scene, source1, source2, timeScale)
    }
}
