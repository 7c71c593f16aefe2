/*
 * Runs a layer render whose material initializer writes scene size, frame counts, a layer-output
 * flag and, optionally, progress values into the material. The values are captured from the
 * constructor, so every run of the initializer applies the same numbers. Textures this layer
 * releases are destroyed through getLayer().
 */
package app.render

import app.render2.Filament3DManager
import app.render2.LayerRender
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture

class EffectRenderLayer(isLayerOutput: Boolean,fullpath: String, sceneRenderImpl: Filament3DManager, with: Int, height:Int, name: String, progress:Float, currentFrameNo:Int, totalFrameNumber:Int, totalTimeInSec:Float, effectVersion:Int, isProgressNeed:Boolean):LayerRender(
    isLayerOutput,fullpath,sceneRenderImpl,with,height,name)
{

    init {
        // `it` is the MaterialInstance handed to the initializer; it reaches applySceneParams as
        // the engine argument.
        super.setMaterialInitializer {
            applyParams(this, isLayerOutput, isProgressNeed, progress, totalTimeInSec, currentFrameNo, totalFrameNumber, it)
        }
    }

    override fun releaseTexture(texture: Texture) {
        getLayer().destroyTexture(texture)
    }
    companion object{

        fun applyParams(target: EffectRenderLayer, isLayerOutput:Boolean, isProgressNeed:Boolean, progress:Float, totalTime:Float, currentFrameNo:Int, totalFrameNumber:Int, engine:MaterialInstance) {
            applySceneParams(target,isLayerOutput,isProgressNeed,progress,totalTime,currentFrameNo,totalFrameNumber,engine);
        }

        fun applySceneParams(target:EffectRenderLayer, isLayerOutput:Boolean, isProgressNeed:Boolean, progress:Float, totalTime:Float, currentFrameNo:Int, totalFrameNumber:Int, engine:MaterialInstance) {
                // Writes four floats: the size in pixels followed by the getWidth5 and getHeight5
                // values.
                target.materialInstance.setParameter(
                    "uiAndWorldSize",
                    target.size.width.toFloat(),
                    target.size.height.toFloat(),
                    target.getWidth5(),
                    target.getHeight5()
                )
                target.materialInstance.setParameter("frameCounts", target.frameCount, target.layerCount)
                // Unlike the other parameters, this flag is set on the instance passed in rather
                // than on target.materialInstance, encoded as 1 for true and 0 for false.
                engine.setParameter("isLayerOutput", if (isLayerOutput) 1 else 0)
                // Only written when isProgressNeed is true, otherwise the material keeps its
                // existing value; e.g. progress 0.25 at frame 12 of 48 over 2 s writes (0.25, 2.0,
                // 12.0, 48.0).
                if (isProgressNeed) {
                    target.materialInstance.setParameter(
                        "progressAndTotalTime",
                        progress,
                        totalTime,
                        currentFrameNo.toFloat(),
                        totalFrameNumber.toFloat()
                    )
                }

        }
    }
}
