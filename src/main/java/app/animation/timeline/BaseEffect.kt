/*
 * Base for transition effects around a TransitionNode. It holds an opacity, two optional sources
 * that setSources assigns together, and named parameters, and each subclass builds its own source
 * from a SceneHost.
 */
package app.animation.timeline

import animation.keyframe.Nullable2
import animation.keyframe.SceneHost
import com.airbnb.lottie.model.layer.TransitionNode

abstract class BaseEffect( val item: TransitionNode ) {
    var opacity:Float = 0f

    var source1: Nullable2? = null
    var source2:Nullable2? = null

    val params = HashMap<String, Any>()

    fun putParam( name:String, p:Any){
        params.put(name, p)
    }

    abstract fun buildSource(scene: SceneHost) : Nullable2

    open fun setSources(src1:Nullable2, src2:Nullable2){
        source1 = src1
        source2 = src2
    }
}
