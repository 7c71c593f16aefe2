/*
 * Renders a child scene tree into a texture. The tree is a dependency from construction, and each
 * successful wait resizes it to this node's width and height. The wait then takes the tree's
 * cached texture as draw input, failing if its level-0 size differs.
 */
package app.render

import com.google.android.filament.Texture
import app.render2.FilamentRenderer

open class SceneTextureNode2(name: String, width: Int, height: Int) : PartTexture(name, width, height) {
    var sceneTree: GroupRenderNode = GroupRenderNode(false, name + "_scenetree", false)
        private set

    init {
        addDependency(sceneTree)
    }

    override fun completeWait(inputStamp: Long): Boolean {
        if (!super.completeWait(inputStamp)) return false
        val ui = sceneRender as FilamentRenderer
        sceneTree.setSize(inputStamp, width, height, ui)
        val texture = sceneTree.cachedTexture!!.get() as Texture
        if (texture.getWidth(0) != width || texture.getHeight(0) != height) {
            error("out texture size is not correct,expected:${width},${height},actual:${texture.getWidth(0)},${texture.getHeight(0)}")
        }
        textureInput = TextureDrawParams(texture, false, selectSampler(), matrix, true)
        return true
    }
}
