/*
 * Turns a CylinderModel's current parameter values into a native model handle, caching generated
 * geometry as a file whose name encodes the layer size and every parameter. t() loads that file if
 * it is readable, and otherwise asks NativeMethods to generate it first. y() reports whether the
 * path or the file's validity changed since the last check. Both methods clamp sector and stack
 * the same way, so they compute the same path.
 */
package app.glb

import app.animation.timeline.ViewportMapper
import app.util2.AppLogger
import com.airbnb.lottie.model.layer.NativeModel
import com.elrirel.natives.NativeMethods
import com.elrirel.utils.FileUtils

class CylinderNativeModel(model: CylinderModel) : NativeModel(model) {

    /**
     * Holds the path seen by the last y() call that asked for a rebuild; it starts empty, so the
     * first y() returns true.
     */
    private var lastBuiltPath: String = ""

    private fun getModel2(): CylinderModel {
        return w() as CylinderModel
    }

    /**
     * For a 1080x1920 layer with radii 100, height 200, 36 sectors, 1 stack and smooth on, the
     * file is cylinder2_1080_1920_100_100_200_36_1_1.aemod in the models directory.
     */
    private fun buildPath(topRadius: Int, bottomRadius: Int, height: Int, cylinderSector: Int,
                          cylinderStack: Int, isSmooth: Boolean): String {
        val size = w().n().getLayerSize()
        val modelname = "cylinder2_${size.width}_${size.height}_${topRadius}_${bottomRadius}_${height}_" +
                "${cylinderSector}_${cylinderStack}_${if (isSmooth) 1 else 0}.aemod"
        return FileUtils.combinePath(FileUtils.getModelsDir(), modelname)
    }

    override fun t(): Long? {
        // Radii and height are scaled to the layer's intrinsic size before the native
        // cylinder is built; the cached file name keeps the unscaled values.
        val topRadius = getModel2().getTopRadiusKeyframe()!!.getCurrentValue()
        val bottomRadius = getModel2().getBottomRadiusKeyframe()!!.getCurrentValue()
        val height = getModel2().getCylinderHeightKeyframe()!!.getCurrentValue()
        var cylinderSector = getModel2().getCylinderSectorKeyframe()!!.getCurrentValue()
        var cylinderStack = getModel2().getStack()
        // Sector and stack counts of 0 or less become 1 before the path is built, so such values
        // share the file of count 1.
        if (cylinderSector <= 0) {
            cylinderSector = 1
        }
        if (cylinderStack <= 0) {
            cylinderStack = 1
        }
        val isSmooth = getModel2().isSmooth()
        val path = buildPath(topRadius, bottomRadius, height, cylinderSector, cylinderStack, isSmooth)
        if (FileUtils.isReadableFile(path)) {
            // A result of -1 from modelCreate is returned as 0.
            return NativeMethods.modelCreate(path).takeIf { it != -1L } ?: 0L
        }
        val vp = ViewportMapper(w().n().getLayerSize())
        val topRadiusScaled = vp.scaleInt(topRadius)
        val bottomRadiusScaled = vp.scaleInt(bottomRadius)
        val heightScaled = vp.scaleInt(height)
        // A generation failure is logged with the unscaled values and returns null, unlike a load
        // failure, which returns 0.
        if (!NativeMethods.modelCreateCylinder(
                topRadiusScaled, bottomRadiusScaled, heightScaled, cylinderSector, cylinderStack, isSmooth, path)) {
            AppLogger.error(CylinderModelNames.getCylinderModelName(), "failed to create cylinder," +
                    "top:${topRadius},bottom:${bottomRadius},h:${height}," +
                    "sector:${cylinderSector},stack:${cylinderStack},smooth:${isSmooth}," +
                    "path:${path}")
            return null
        }
        return NativeMethods.modelCreate(path).takeIf { it != -1L } ?: 0L
    }

    override fun y(): Boolean {
        val topRadius = getModel2().getTopRadiusKeyframe()!!.getCurrentValue()
        val bottomRadius = getModel2().getBottomRadiusKeyframe()!!.getCurrentValue()
        val height = getModel2().getCylinderHeightKeyframe()!!.getCurrentValue()
        var cylinderSector = getModel2().getCylinderSectorKeyframe()!!.getCurrentValue()
        var cylinderStack = getModel2().getStack()
        if (cylinderSector <= 0) {
            cylinderSector = 1
        }
        if (cylinderStack <= 0) {
            cylinderStack = 1
        }
        val isSmooth = getModel2().isSmooth()
        val path = buildPath(topRadius, bottomRadius, height, cylinderSector, cylinderStack, isSmooth)
        var needRebuild = false
        if (path == lastBuiltPath) {
            // With the same path as last time, a rebuild is needed only if the file fails
            // validation; the file is then deleted so the next t() regenerates it instead of
            // loading it.
            if (!NativeMethods.modelIsModelFileValid(path)) {
                FileUtils.deleteFile(path)
                AppLogger.error(CylinderModelNames.getCylinderModelName(), "file crc check failed,path:${path}")
                needRebuild = true
            }
        } else {
            needRebuild = true
        }
        if (needRebuild) {
            AppLogger.error(CylinderModelNames.getCylinderModelName(), "need to rebuild native model," +
                    "old:${lastBuiltPath},cur:${path}")
            lastBuiltPath = path
        }
        return needRebuild
    }
}
