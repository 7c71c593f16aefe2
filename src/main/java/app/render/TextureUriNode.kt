/*
 * Supplies a texture loaded from a URI at a given time, sized to the node's width and height.
 */
package app.render

import app.graph.NodeStates
import app.graph.SceneNode

class TextureUriNode(name: String, width: Int, height: Int):PartTexture(name,width,height){

    private var uri:String=""
    private var timeMs:Long=0

    /**
     * Throws when the scene returns no texture for the current uri and time.
     */
    override fun completeWait(roundId: Long):Boolean {
        val texture =renderScene.loadUrlTexture(uri, width, height, timeMs)
        if(!super.completeWait(roundId))
            return false
        if (texture == null)
            error("texture of ${name} is null")
        textureInput = TextureDrawParams(texture, true, selectSampler(), matrix)
        return true
    }

    override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
        return super.finishUse(whoUse, roundId, callDepFinish)
    }
    /**
     * Marks the texture dirty only when the uri or the time changes.
     */
    fun setUri( uri:String, timeMs:Long){
        if(this.uri!=uri||this.timeMs!=timeMs){
            this.timeMs=timeMs
            this.uri=uri
            setState(NodeStates.TEXTURE_BIT)
        }
    }
}
