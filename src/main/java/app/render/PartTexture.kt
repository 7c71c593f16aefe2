package app.render

import app.graph.BufferedSizedNode
import app.graph.SceneNode
import app.graph.SizedNode
import app.render2.BitmapTextures
import com.google.android.filament.TextureSampler

//mesh part 的基类纹理
open class PartTexture(name: String, width:Int, height:Int):BufferedSizedNode(SceneNode.nextId(),name, width, height){
    var textureInput: TextureDrawParams?=null
    open var isDirty = false
    //selsect sampler by pad
    fun selectSampler():TextureSampler{
        val sampler = if(getState2() == SizedNode.Done){
            BitmapTextures.mirrorRepeatSampler()
        }else if(getState2() == SizedNode.Ready){
            BitmapTextures.defaultSampler()
        }else{
            BitmapTextures.defaultSampler()
        }
        return sampler
    }
}
