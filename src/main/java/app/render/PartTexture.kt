/*
 * Base sized scene node for part textures: it holds the draw parameters filled in when the node
 * completes, and it picks a sampler from state2.
 */
package app.render

import app.graph.BufferedSizedNode
import app.graph.SceneNode
import app.graph.SizedNode
import app.render2.BitmapTextures
import com.google.android.filament.TextureSampler

//mesh part 的基类纹理
open class PartTexture(name: String, width:Int, height:Int):BufferedSizedNode(SceneNode.nextId(),name, width, height){
    var textureInput: TextureDrawParams?=null
    open val isDirty: Boolean = false
    //selsect sampler by pad
    fun selectSampler():TextureSampler{
        // Only STATE_DONE selects the mirror-repeat sampler. STATE_READY and every other state
        // fall back to the default sampler.
        val sampler = if(state2 == SizedNode.STATE_DONE){
            BitmapTextures.mirrorRepeatSampler()
        }else if(state2 == SizedNode.STATE_READY){
            BitmapTextures.defaultSampler()
        }else{
            BitmapTextures.defaultSampler()
        }
        return sampler
    }
}
