/*
 * A MaterialLayer that registers a material initializer, which sets the size, the frameCount and
 * layerCount values and the isLayerOutput switch, all read when the initializer runs. It renders
 * its view standalone into renderTarget2.
 */
package app.render2

import com.elrirel.data.MySize
import app.util2.CancelToken

open class LayerRender(val isLayerOutput: Boolean, fullpath: String, sceneRenderImpl: Filament3DManager, width: Int, height: Int, name: String) : MaterialLayer(fullpath, sceneRenderImpl, width, height, name) {
    var frameCount: Int = 0
    var layerCount: Int = 0
    var size: MySize = MySize(width, height)

    init {
        setMaterialInitializer {
            val mymaterialInstance = materialInstance
            mymaterialInstance.setParameter("uiAndWorldSize", size.width.toFloat(), size.height.toFloat(), getWidth5(), getHeight5())
            materialInstance.setParameter("frameCounts", frameCount, layerCount)
            // The boolean is passed to the material as 1 or 0.
            it.setParameter("isLayerOutput", if(isLayerOutput) 1 else 0);


        }
    }

    override fun renderAsync(cancelToken: CancelToken): Boolean {
        // use closes the lease even if rendering throws. The method reports true whenever
        // rendering returns.
        getLayer().createLease(renderTarget2).use {
            (it as FilamentRenderer).renderer.renderStandaloneView(getView())
        }
        return true
    }
}
