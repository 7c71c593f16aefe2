package app.render2

import com.elrirel.data.MySize
import app.util2.CancelToken

open class LayerRender(val isLayerOutput: Boolean, fullpath: String, sceneRenderImpl: Filament3DManager, width: Int, height: Int, name: String) : MaterialLayer(fullpath, sceneRenderImpl, width, height, name) {
    var frameCount: Int = 0
    var layerCount: Int = 0
    var size: MySize = MySize(width, height)

    init {
        setMaterialInitializer {
            val mymaterialInstance = getMaterialInstance()
            mymaterialInstance.setParameter("uiAndWorldSize", size.width, size.height, getWidth2(), getHeight2())
            getMaterialInstance().setParameter("frameCounts", frameCount, layerCount)
            it.setParameter("isLayerOutput", if(isLayerOutput) 1 else 0);


        }
    }

    override fun renderAsync(cancelToken: CancelToken): Boolean {
        getRenderQueue().submit(getRenderTarget2()).post {
            (it as FilamentRenderer).getRenderer().renderStandaloneView(view)
        }
        return true
    }
}
